/*
 * Shows details for the number in the intent's "number" extra after a missed call, plus a list of
 * earlier call log entries. initViews runs from onCreate and again from onNewIntent. It binds the
 * views and fills the header through queryMissedCalls. It then counts the run of that number's
 * missed calls at the top of the log with CallCountHandler.countCallsFrom, and asks
 * CallLogQueryHandler for the calls older than that run, whose async result becomes callLogCursor
 * and feeds ContactAdapter. lastCallDate carries the count's result to the list query, so the
 * count must finish first. A tap on a list row, the header or the call icon dials through
 * callNumber, which closes the screen, and a stored launch counter decides when ads load and
 * whether back also opens MainActivity.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.adapter.ContactAdapter;
import com.dravilix.mobilenumbertrackermap.adapter.OnItemClickListener;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedNumberListActivity;
import com.dravilix.mobilenumbertrackermap.callblocker.util.LaunchCountStore;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.calllog.Screen;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import java.util.Calendar;
import java.util.Locale;

public class MissedCallScreen extends AppCompatActivity implements OnItemClickListener {

    /**
     * Taken from the intent's "number" extra and reset on each initViews; the header, the count
     * and every dial action of the header and call icon read it.
     */
    private String phoneNumber = null;
    /**
     * Same columns in the same order as CALL_LOG_PROJECTION; the queries in this class use the
     * static copy.
     */
    public final String[] callLogColumns = new String[]{CallLog.Calls._ID,
            CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NEW,
            CallLog.Calls.TYPE};
    private ImageView contactImageView, blockedIcon;
    private TextView contactNameView, lastDialedView, locationView,
            contactInfoView;
    private CallLogQueryHandler callLogQueryHandler;
    private Cursor callLogCursor;
    private ContactImageLoader imageLoader;
    private ContactAdapter callLogAdapter;
    /**
     * Set once initViews has built callLogAdapter; onClick ignores taps before that.
     */
    private boolean adapterReady;
    private RecyclerHolder recyclerHolder;
    private CallCountHandler callCountHandler;
    /**
     * DATE of the oldest row in the leading run counted by countCallsFrom, as a string of epoch
     * milliseconds; queryCallLog lists only calls before it, and initViews clears it for each new
     * number.
     */
    private String lastCallDate;
    private LinearLayout missedCallLayout;
    /**
     * Launch count as stored before this launch, read in onCreate; at 2 or more an ad is loaded
     * and back also opens MainActivity.
     */
    private int callCount = 0;
    /**
     * Column order matters: index 1 is NUMBER, read in onClick, and index 3 is DATE, read in
     * queryMissedCalls.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[]{
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NEW,
            CallLog.Calls.TYPE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_missed_call);
        setupToolbar();

        // initViews finds its views by id, so the content view and toolbar must be set above
        // first.
        if (getIntent() != null) {
            initViews(getIntent());
        }

        // The value before this launch decides the ad, while the saved value counts this launch
        // too: a stored 2 loads an ad and saves 3.
        callCount = LaunchCountStore.getLaunchCount(this);
        if (callCount >= 2) {
            AdSettings.loadAd(getApplication(), null);
        }
        LaunchCountStore.setLaunchCount(this, callCount + 1);
    }

    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.txt_missedcall);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Queries all missed calls (type 3 is CallLog.Calls.MISSED_TYPE), newest first, and fills the
     * header only when at least one exists. The returned cursor is left open on its first row and
     * the caller must close it; with no rows the header keeps its layout values and the cursor,
     * possibly null, is returned as is.
     */
    public Cursor queryMissedCalls() {
        Cursor mCursor = null;
        String where = "type = 3";
        String sortOrder = CallLog.Calls.DATE + " DESC";
        mCursor = this.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION,
                where, null, sortOrder);

        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > 0
                && mCursor.moveToFirst()) {
            // The name comes from phoneNumber, not from the cursor row; only the date below is
            // read from the row.
            String contactName = ContactQueries.findContactName(this,
                    phoneNumber);
            contactNameView.setText(TextUtils.isEmpty(contactName) ? "Unknown"
                    : contactName);
            // Column 3 is DATE, the time of the newest missed call in the whole log; a value of 0
            // shows "Not Contacted".
            long dateMillis = mCursor.getLong(3);
            lastDialedView.setText((dateMillis == 0) ? "Not Contacted"
                    : (formatDate(dateMillis) + ", " + formatTime(dateMillis)));
            // A result of "-1" or an empty string counts as no number and is shown blank, here and
            // as the lookup argument below.
            String contactNumber = ContactQueries.addCountryCode(phoneNumber,
                    this);

            contactInfoView
                    .setText((TextUtils.equals(contactNumber, "-1")
                            || TextUtils.isEmpty(contactNumber)) ? ""
                            : contactNumber);
            // ContactLookupTask tags the view with the number it resolved, so a matching tag skips
            // a repeat lookup; a failed lookup sets no tag and is tried again next time.
            if (locationView.getTag() != null
                    && locationView.getTag().equals(contactNumber)) {
                // The view already shows the place that lookup found.
            } else {
                new ContactLookupTask(locationView)
                        .execute((TextUtils.equals(contactNumber, "-1") || TextUtils
                                .isEmpty(contactNumber)) ? "" : contactNumber);
            }

            // The listener is replaced on each call, so it acts on this call's name and number.
            blockedIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String name = TextUtils.isEmpty(contactName) ? "Unknown"
                            : contactName;
                    CallLogDatabase db = new CallLogDatabase(
                            MissedCallScreen.this);
                    // A contact counts as blocked if its name, or its number stored as a name, is
                    // in the database, or the number is marked blocked; an empty name is checked
                    // as the literal "Unknown".
                    if (db.hasContactNamed(name)
                            || db.hasContactNamed(contactNumber)
                            || db.isNumberBlocked(contactNumber)) {

                        Intent intent = new Intent(MissedCallScreen.this,
                                BlockedNumberListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else {
                        // Otherwise the splash screen is told through extra_outside_intent to go
                        // to block confirmation, with the number, the raw name and the shown
                        // location.
                        Intent intent = new Intent(MissedCallScreen.this,
                                TrackerSplashScreen.class);
                        intent.putExtra("extra_outside_intent",
                                Screen.BLOCKCONFIRMATION.toString());
                        intent.putExtra("phoneNumber", contactNumber);
                        intent.putExtra("name", contactName);
                        intent.putExtra("location", locationView.getText());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

            // The tag records which number the image view currently belongs to.
            contactImageView.setTag(contactNumber);
            Drawable drawable = imageLoader.loadImage(contactNumber,
                    new ContactImageLoader.ImageCallback() {
                        @Override
                        public void onImageLoaded(Drawable drawable,
                                                  String address) {
                            // A late callback for an older number no longer matches the tag and is
                            // dropped, so a slow load cannot overwrite a newer contact's picture.
                            if (TextUtils.equals(address,
                                    (String) contactImageView.getTag()))
                                contactImageView.setImageDrawable(drawable);
                        }
                    });
            // Whatever loadImage returns right away is shown until the callback delivers.
            contactImageView.setImageDrawable(drawable);

        }
        return mCursor;
    }

    /**
     * Joins unpadded day of month, short month name in the default locale and full year with
     * hyphens.
     */
    private String formatDate(long millis) {

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(millis);
        String strDate = mCalendar.get(Calendar.DAY_OF_MONTH)
                + "-"
                + mCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                Locale.getDefault()) + "-"
                + mCalendar.get(Calendar.YEAR);
        return strDate;
    }

    /**
     * Uses a 12-hour clock with unpadded hours and two-digit minutes: 14:05 gives "2 : 05 PM",
     * 12:30 gives "12 : 30 PM", 9:45 gives "9 : 45 AM", 0:10 gives "12 : 10 AM".
     */
    private String formatTime(long millis) {
        String strTime = "";
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(millis);
        int h = mCalendar.get(Calendar.HOUR_OF_DAY);
        int m = mCalendar.get(Calendar.MINUTE);

        // Within the 12 o'clock hour, the hour stays 12 and is marked PM.
        if (h == 12) {
            if (m > 9)
                strTime = h + " : " + m + " PM";
            else
                strTime = h + " : 0" + m + " PM";

        } else {
            String a = "";
            // Hours 13 to 23 become 1 to 11 PM; hour 12 was handled above.
            if (h > 12) {
                h -= 12;
                a = "PM";
            } else {
                a = "AM";
                // The midnight hour reads 12 AM.
                if (h == 0)
                    h = 12;
            }

            if (m < 10)
                strTime = h + " : 0" + m + " " + a;
            else
                strTime = h + " : " + m + " " + a;
        }
        return strTime;
    }

    /**
     * Handles clicks on the call log
     *
     * @param view clicked
     */
    public void onClickViewCallLogs(View view) {

        // No number is passed; the splash screen reads extra_outside_intent to route on to the
        // TIMELIST screen.
        Intent calllog = new Intent();
        calllog.putExtra("extra_outside_intent",
                Screen.TIMELIST.toString());
        calllog.setClass(MissedCallScreen.this, TrackerSplashScreen.class);
        startActivity(calllog);

    }

    /**
     * Resolves location data for one number off the main thread and writes it into the given
     * TextView; only number[0] is used.
     */
    private class ContactLookupTask extends AsyncTask<String, Void, MobileInfo> {
        private TextView mView;

        public ContactLookupTask(TextView view) {
            mView = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... number) {
            return lookupContact(number);
        }

        @Override
        protected void onPostExecute(MobileInfo info) {
            applyContact(info);
        }

        protected MobileInfo lookupContact(String... number) {
            return ContactHelper.lookupInfoByNumber(number[0],
                    MissedCallScreen.this);
        }

        /**
         * Shows the TelCircle value and tags the view with the resolved number, which
         * queryMissedCalls compares before starting another lookup; with null info or TelCircle
         * the view shows unknown1 and its tag stays as it was.
         */
        protected void applyContact(MobileInfo info) {
            if (info != null && info.getTelCircle() != null) {
                mView.setText(info.getTelCircle());
                mView.setTag(info.getNumber());
            } else {
                mView.setText(R.string.unknown1);
            }
            super.onPostExecute(info);
        }
    }

    /**
     * Handles async query results by token, and also holds countCallsFrom, which initViews calls
     * synchronously.
     */
    private class CallCountHandler extends AsyncQueryHandler {

        public CallCountHandler(ContentResolver cr) {
            super(cr);

        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            switch (token) {
                case 1:
                    // Token 1 hands the cursor to the activity, which manages it across its
                    // lifecycle.
                    if (cursor != null && !cursor.isClosed()) {
                        startManagingCursor(cursor);
                    }
                    break;

                case 2:
                    // Token 2 expects the phone rows of one contact: the first row's number is the
                    // default and a row with IS_SUPER_PRIMARY = 1 replaces it. Rows (A, 0), (B, 1)
                    // dial B; rows (A, 0), (B, 0) dial A; the screen then finishes.
                    if (cursor != null && !cursor.isClosed()) {
                        String contactNumber = null;
                        if (cursor.moveToFirst()) {
                            contactNumber = cursor.getString(cursor
                                    .getColumnIndex(Phone.DATA1));
                            do {
                                int isSuperPrimary = cursor.getInt(cursor
                                        .getColumnIndex(Phone.IS_SUPER_PRIMARY));
                                if (isSuperPrimary == 1) {
                                    contactNumber = cursor.getString(cursor
                                            .getColumnIndex(Phone.DATA1));
                                    break;
                                }
                            } while (cursor.moveToNext());
                            Uri call = Uri.parse("tel:" + Uri.encode(contactNumber));
                            Intent callIntent = new Intent(Intent.ACTION_CALL, call);
                            startActivity(callIntent);
                            finish();
                        }
                        // Closed whether or not a row was found.
                        cursor.close();
                    }
                    break;
            }
        }

        /**
         * Counts the missed calls from number at the head of a newest-first cursor, stopping at
         * the first row with another number or type. Rows A, A, B, A give 2 for A and set
         * lastCallDate to the second row's date, the oldest of the run; a null number, or a first
         * row from B, gives 0 and leaves lastCallDate alone. An open cursor is closed before
         * returning, so callers must not reuse it.
         */
        private int countCallsFrom(Cursor cursor, String number) {
            int len = 0;
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0
                    && cursor.moveToFirst()) {
                do {
                    String cursornumber = cursor.getString(cursor
                            .getColumnIndex(Calls.NUMBER));
                    String type = cursor.getString(cursor
                            .getColumnIndex(Calls.TYPE));
                    // Numbers must match as text apart from case, so the same line written in two
                    // formats, such as with and without a country code, ends the run.
                    if (number != null && number.equalsIgnoreCase(cursornumber)
                            && type.equalsIgnoreCase("3")) {
                        lastCallDate = cursor.getString(cursor
                                .getColumnIndex(Calls.DATE));
                        len++;

                    } else {
                        break;
                    }
                } while ((cursor != null && !cursor.isClosed()) && cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
            return len;
        }

    }

    @Override
    public void onClick(View view, int position) {
        Cursor cursor;
        if (adapterReady) {
            cursor = callLogAdapter.getCursorAt(position);
            if (cursor != null && !cursor.isClosed()) {
                String number = cursor.getString(1);
                if (!TextUtils.isEmpty(number)
                        && !TextUtils.equals("-1", number))
                    callNumber(number);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Dials the specified phone no.
     */
    private void callNumber(CharSequence no) {

        // ACTION_CALL needs the CALL_PHONE permission, and this screen finishes once the call
        // starts; an empty number only shows a toast. Uri.encode escapes characters such as + and
        // # for the tel: URI.
        if (TextUtils.isEmpty(no)) {
            Toast.makeText(this, R.string.contact_has_no_number,
                    Toast.LENGTH_SHORT).show();
        } else {
            Uri call = Uri.parse("tel:" + Uri.encode(no.toString()));
            Intent callIntent = new Intent(Intent.ACTION_CALL, call);
            startActivity(callIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the list cursor and stops the image loader; initViews does the same when a new
        // number replaces the old one.
        if (callLogCursor != null && !callLogCursor.isClosed()) {
            callLogCursor.close();
            callLogCursor = null;
        }
        if (imageLoader != null)
            imageLoader.quit();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reuses this instance, so initViews rebuilds the screen for the new number.
        super.onNewIntent(intent);
        if (intent != null) {
            initViews(intent);
        }
    }

    /**
     * Rebuilds the screen for the intent's number in a fixed order: views and handlers first, then
     * the old cursor and loader are released and a new adapter attached, then the header and count
     * are taken, and last the list query that reads lastCallDate.
     */
    private void initViews(Intent intent) {
        this.phoneNumber = intent.getStringExtra("number");
        contactNameView = (TextView) findViewById(R.id.txt_contactname);
        lastDialedView = (TextView) findViewById(R.id.txt_contactlast_dialed);
        contactInfoView = (TextView) findViewById(R.id.txt_contact_information);
        contactImageView = (ImageView) findViewById(R.id.img_contact_image);
        locationView = (TextView) findViewById(R.id.txt_contact_in_location);
        blockedIcon = (ImageView) findViewById(R.id.img_blocked_icon);

        missedCallLayout = (LinearLayout) findViewById(R.id.linear_missed_call);

        // The header row and the call icon both dial phoneNumber as it stands when clicked.
        missedCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                callNumber(phoneNumber);
            }
        });

        findViewById(R.id.imageCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber(phoneNumber);
            }
        });

        callCountHandler = new MissedCallScreen.CallCountHandler(getContentResolver());
        callLogQueryHandler = new CallLogQueryHandler(getContentResolver());
        recyclerHolder = new MissedCallScreen.RecyclerHolder();
        // The list of the previous number, if any, is done with; so is its run's date.
        if (callLogCursor != null && !callLogCursor.isClosed())
            callLogCursor.close();
        callLogCursor = null;
        lastCallDate = null;
        // The previous loader is stopped before a new one replaces it.
        if (imageLoader != null)
            imageLoader.quit();
        imageLoader = (new ContactImageLoader(getApplicationContext(),
                getResources().getDrawable(R.drawable.ic_contact_nopicture)));
        // The adapter starts with no cursor; CallLogQueryHandler supplies one when its query
        // returns.
        callLogAdapter = new ContactAdapter(getApplicationContext(), null,
                imageLoader);
        callLogAdapter.setListener(this);
        adapterReady = true;
        recyclerHolder.recyclerView.setAdapter(callLogAdapter);

        // queryMissedCalls fills the header and returns the missed-call cursor, which
        // countCallsFrom reads from the top and closes.
        Cursor cursor = queryMissedCalls();
        // This local shadows the launch-count field, so its value has no effect on onBackPressed;
        // a run of 3 gives 2.
        int callCount = 0;
        if (cursor != null) {
            callCount = callCountHandler.countCallsFrom(cursor, phoneNumber) - 1;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }
        // Must follow the count, because queryCallLog reads lastCallDate.
        callLogQueryHandler.queryCallLog();

        NativeAdHelper.showEndAd(this, (LinearLayout) findViewById(R.id.adViewBottom));
    }

    /**
     * Runs the list query on a background thread and gets its cursor back on the thread that made
     * the handler, the main thread here.
     */
    private class CallLogQueryHandler extends AsyncQueryHandler {

        public CallLogQueryHandler(ContentResolver cr) {
            super(cr);

        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            switch (token) {
                // Token 1 is the list query started by queryCallLog.
                case 1:
                    if (cursor != null && !cursor.isClosed()) {
                        // Kept so that onDestroy or the next number closes it.
                        callLogCursor = cursor;
                        callLogAdapter.changeCursor(cursor);
                    }
                    break;

                case 2:
                    // Token 2 follows the same rule as in CallCountHandler: the super-primary
                    // number if there is one, else the first row's, then dials and finishes.
                    if (cursor != null && !cursor.isClosed()) {
                        String contactNumber = null;
                        if (cursor.moveToFirst()) {
                            contactNumber = cursor.getString(cursor
                                    .getColumnIndex(Phone.DATA1));
                            do {
                                int isSuperPrimary = cursor.getInt(cursor
                                        .getColumnIndex(Phone.IS_SUPER_PRIMARY));
                                if (isSuperPrimary == 1) {
                                    contactNumber = cursor.getString(cursor
                                            .getColumnIndex(Phone.DATA1));
                                    break;
                                }
                            } while (cursor.moveToNext());
                            Uri call = Uri.parse("tel:" + Uri.encode(contactNumber));
                            Intent callIntent = new Intent(Intent.ACTION_CALL, call);
                            startActivity(callIntent);
                            finish();
                        }
                        cursor.close();
                    }
                    break;
            }
        }

        /**
         * Lists calls of every type older than the counted run, newest first. Without a
         * lastCallDate the cutoff is the current time, so the whole log is listed.
         */
        public void queryCallLog() {
            String currDate = "" + System.currentTimeMillis();
            if (!TextUtils.isEmpty(lastCallDate)) {
                currDate = lastCallDate;
            }
            this.startQuery(1, null,
                    CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, "date< ?",
                    new String[]{currDate}, Calls.DATE + " DESC");
        }

    }

    /**
     * Finds the RecyclerView and gives it a vertical LinearLayoutManager; initViews makes it
     * before attaching the adapter.
     */
    private class RecyclerHolder {
        public final RecyclerView recyclerView;

        public RecyclerHolder() {
            recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(
                    MissedCallScreen.this));

        }
    }

    @Override
    public void onBackPressed() {
        // Once the stored count read in onCreate is 2 or more, back also opens MainActivity before
        // this screen closes.
        if (callCount >= 2) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }
}
