/* Host stand-in, not app code: replaces the device's contacts and call-log providers (authorities
 * com.android.contacts and call_log) under Robolectric with a small in-memory SQLite store, one
 * number per contact. Never named in the app's manifest; the start and tests register it with
 * Robolectric.setupContentProvider(DeviceProvider.class, DeviceProvider.AUTHORITIES) and may seed it
 * with loadSample(context, "stubs/sample-device-data.txt"). Rows are added through ContentResolver:
 * Calls.CONTENT_URI takes the Calls columns; Contacts.CONTENT_URI takes DISPLAY_NAME, "number" and
 * PHOTO_URI (its image is read in once and served as the contact's photo). */
package devicestub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceProvider extends ContentProvider {
    public static final String AUTHORITIES = "com.android.contacts;call_log";
    private static final String C = "com.android.contacts";
    private static final int CALLS = 1, CONTACTS = 2, FILTER = 4, LOOKUP = 5,
            PHONE_LOOKUP = 6, PHONES = 7, DATA = 8, PHOTO = 9, DISPLAY_PHOTO = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("call_log", "calls", CALLS);
        MATCHER.addURI(C, "contacts", CONTACTS);
        MATCHER.addURI(C, "contacts/filter", FILTER);
        MATCHER.addURI(C, "contacts/filter/*", FILTER);
        MATCHER.addURI(C, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(C, "contacts/lookup/*/#", LOOKUP);
        MATCHER.addURI(C, "phone_lookup", PHONE_LOOKUP);
        MATCHER.addURI(C, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(C, "data/phones", PHONES);
        MATCHER.addURI(C, "data", DATA);
        MATCHER.addURI(C, "contacts/#/photo", PHOTO);
        MATCHER.addURI(C, "contacts/#/display_photo", DISPLAY_PHOTO);
    }
    // Column names are the device's: Contacts, PhoneLookup, Data/Phone (data1 number, data2 type
    // 2 = mobile), Photo (data15) and Calls (name, numbertype, numberlabel = the CACHED_ ones).
    private static final String[] SCHEMA = {
        "CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT,"
            + " photo_uri TEXT, photo BLOB)",
        "CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
            + " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 0, name TEXT,"
            + " numbertype INTEGER, numberlabel TEXT)",
        "CREATE VIEW contacts_view AS SELECT _id, _id AS contact_id, display_name,"
            + " display_name AS sort_key, 'stub' || _id AS lookup, photo_uri, photo_uri AS photo_thumb_uri,"
            + " CASE WHEN photo IS NULL THEN NULL ELSE _id END AS photo_id, number,"
            + " CAST(CASE WHEN IFNULL(number, '') = '' THEN 0 ELSE 1 END AS INTEGER) AS has_phone_number,"
            + " 1 AS in_visible_group FROM contacts",
        "CREATE VIEW phone_lookup_view AS SELECT *, 2 AS type, NULL AS label, number AS normalized_number"
            + " FROM contacts_view WHERE has_phone_number = 1",
        "CREATE VIEW data_view AS SELECT _id * 2 AS _id, _id AS contact_id, _id AS raw_contact_id,"
            + " 'vnd.android.cursor.item/phone_v2' AS mimetype, number AS data1, 2 AS data2, NULL AS data3,"
            + " NULL AS data15, display_name, photo_uri, photo_thumb_uri, photo_id, lookup,"
            + " has_phone_number, in_visible_group FROM contacts_view WHERE has_phone_number = 1"
            + " UNION ALL SELECT _id * 2 + 1, _id, _id, 'vnd.android.cursor.item/photo', NULL, NULL, NULL,"
            + " (SELECT photo FROM contacts p WHERE p._id = c._id), display_name, photo_uri, photo_thumb_uri,"
            + " photo_id, lookup, has_phone_number, in_visible_group FROM contacts_view c WHERE photo_id IS NOT NULL",
    };
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }
            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> segs = uri.getPathSegments();
        String table = "contacts_view", where = null;
        List<String> whereArgs = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CALLS: table = "calls"; break;
            case CONTACTS: break;
            case FILTER: // the device's name match: the name or one of its words starts with the text
                String q = (segs.size() > 2 ? segs.get(2) : "").replaceAll("([\\\\%_])", "\\\\$1");
                where = "display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\'";
                whereArgs.add(q + "%");
                whereArgs.add("% " + q + "%");
                break;
            case LOOKUP: where = "lookup = ?"; whereArgs.add(segs.get(2)); break;
            case PHONE_LOOKUP:
                table = "phone_lookup_view";
                String number = segs.size() > 1 ? segs.get(1) : "";
                StringBuilder in = new StringBuilder();
                try (Cursor c = helper.getReadableDatabase().query(table, new String[] {"_id", "number"},
                        null, null, null, null, null)) {
                    while (c.moveToNext()) {
                        if (number.isEmpty() || !PhoneNumberUtils.compare(c.getString(1), number)) continue;
                        in.append(in.length() == 0 ? "?" : ",?");
                        whereArgs.add(c.getString(0));
                    }
                }
                where = "_id IN (" + in + ")";
                break;
            // Each contact yields at most one phone row here, typed 2 (mobile) with no label,
            // while a device's data table holds any number of phones per contact, each with its
            // own type and label.
            case PHONES: table = "data_view"; where = "mimetype = ?"; whereArgs.add(Phone.CONTENT_ITEM_TYPE); break;
            case DATA: table = "data_view"; break;
            case PHOTO:
                table = "data_view";
                where = "contact_id = ? AND mimetype = ?";
                whereArgs.add(segs.get(1));
                whereArgs.add(Photo.CONTENT_ITEM_TYPE);
                break;
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            if (args != null) for (String a : args) whereArgs.add(a);
        }
        Cursor c = helper.getReadableDatabase().query(table, projection, where,
                whereArgs.toArray(new String[0]), null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), root(uri));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String photo = row.getAsString(Contacts.PHOTO_URI);
        if (photo != null && table(uri).equals("contacts")) {
            try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(photo))) {
                row.put("photo", in.readAllBytes());
            } catch (IOException | RuntimeException e) {
                row.put(Contacts.PHOTO_URI, (String) null); // no readable image: no photo, as on a device
            }
        }
        // Contacts.CONTENT_URI takes rows directly here; the device's contacts provider refuses
        // inserts at that URI and builds contacts from raw contacts instead.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, row);
        getContext().getContentResolver().notifyChange(root(uri), null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Throws for every URI, while the device's call-log provider deletes matching calls.
        throw new UnsupportedOperationException("the app deletes nothing here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Throws for every URI, while the device's providers update matching rows.
        throw new UnsupportedOperationException("the app updates nothing here");
    }

    @Override
    public String getType(Uri uri) {
        int m = MATCHER.match(uri);
        // Gives null for the contacts and calls URIs, where the device's providers return
        // directory MIME types such as Calls.CONTENT_TYPE.
        return m == PHOTO || m == DISPLAY_PHOTO ? "image/*" : null;
    }

    /** contacts/<id>/photo and contacts/<id>/display_photo open the contact's image, as on a device. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int m = MATCHER.match(uri);
        if (m == PHOTO || m == DISPLAY_PHOTO) {
            String id = uri.getPathSegments().get(1);
            try (Cursor c = helper.getReadableDatabase().query("contacts", new String[] {"photo"},
                    "_id = ? AND photo IS NOT NULL", new String[] {id}, null, null, null)) {
                if (c.moveToFirst()) {
                    File f = new File(getContext().getCacheDir(), "contact-photo-" + id);
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(c.getBlob(0));
                    } catch (IOException e) {
                        throw new FileNotFoundException(e.toString());
                    }
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException("No photo at " + uri);
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS: return "calls";
            case CONTACTS: return "contacts";
            default: throw new UnsupportedOperationException("Unsupported URI " + uri);
        }
    }

    private static Uri root(Uri uri) {
        return Uri.parse("content://" + uri.getAuthority());
    }

    /**
     * Adds the sample file's rows through ContentResolver. Lines: "contact|name|number|#rrggbb or -"
     * (a photo of that colour is written into the files dir, "-" for none) and
     * "call|number|-Nd HH:MM|type|seconds" (N days back; a time of today not yet reached is moved
     * into the part of today that has passed). Calls get the cached name of the matching contact,
     * as the device's dialer stores it; missed calls are marked new.
     */
    public static void loadSample(Context context, String path) throws IOException {
        ContentResolver cr = context.getContentResolver();
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            ContentValues v = new ContentValues();
            if (f[0].equals("contact")) {
                v.put(Contacts.DISPLAY_NAME, f[1]);
                v.put(PhoneLookup.NUMBER, f[2]);
                if (!f[3].equals("-")) v.put(Contacts.PHOTO_URI, writePhoto(context, f[2], f[3]));
                cr.insert(Contacts.CONTENT_URI, v);
            } else if (f[0].equals("call")) {
                String[] when = f[2].split("[ d:]+");
                Calendar day = Calendar.getInstance();
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                long midnight = day.getTimeInMillis();
                day.add(Calendar.DATE, Integer.parseInt(when[0]));
                long date = day.getTimeInMillis()
                        + (Integer.parseInt(when[1]) * 60L + Integer.parseInt(when[2])) * 60000L;
                if (date > now) date = midnight + (date - midnight) * (now - midnight) / 86400000L;
                int type = Integer.parseInt(f[3]);
                v.put(Calls.NUMBER, f[1]);
                v.put(Calls.DATE, date);
                v.put(Calls.TYPE, type);
                v.put(Calls.DURATION, Integer.parseInt(f[4]));
                v.put(Calls.NEW, type == Calls.MISSED_TYPE ? 1 : 0);
                try (Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(f[1])),
                        new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        v.put(Calls.CACHED_NAME, c.getString(0));
                        v.put(Calls.CACHED_NUMBER_TYPE, c.getInt(1));
                    }
                }
                cr.insert(Calls.CONTENT_URI, v);
            }
        }
    }

    /** A plain PNG of one solid colour in the files dir; returns its file URI. */
    private static String writePhoto(Context context, String number, String colour) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.decode(colour));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        File file = new File(context.getFilesDir(), "contact-" + number.replaceAll("\\D", "") + ".png");
        javax.imageio.ImageIO.write(img, "png", file);
        return Uri.fromFile(file).toString();
    }
}
