/*
 * Serves read-only lookups from a prebuilt SQLite file, NumberTrackerDB1, shipped in the app
 * assets. On first creation the constructor records the databases directory in
 * DefaultStrings.DATABASE_DIR_PATH and copies the asset there if no openable file exists;
 * getInstance then opens the file read-only into database, which every lookup reads. The lookups
 * map a US/Canada area code or an Indian mobile series to place, carrier and coordinates written
 * into a MobileInfo, and map a country code to a name. The helper callbacks create no tables,
 * since all of them come from the asset.
 */
package com.dravilix.mobilenumbertrackermap.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NumberTrackerDatabase extends SQLiteOpenHelper {

	private SQLiteDatabase database;
	private Context context;

	private static NumberTrackerDatabase instance;

	private NumberTrackerDatabase(Context context) {
		// Because onUpgrade only calls the empty onCreate, moving to a new version number leaves
		// the copied file as it is.
		super(context, "NumberTrackerDB1", null, 3);
		this.context = context;
		// Must be set before prepareDatabase and openDatabase, which build the file path from it.
		DefaultStrings.DATABASE_DIR_PATH = this.context.getDatabasePath("NumberTrackerDB1").getParent() + "/";
		try {
			// prepareDatabase reports a failed copy as an Error, which is not an Exception, so it
			// passes through this catch and out of the constructor.
			prepareDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static NumberTrackerDatabase getInstance(Context context) {
		if (instance == null) {
			Log.i("DatabaseHandler", "Database handler is null");
			instance = new NumberTrackerDatabase(context);
			// openDatabase sets the handle the lookups use; getReadableDatabase opens the helper's
			// own, separate handle.
			instance.openDatabase();
			instance.getReadableDatabase();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public void prepareDatabase() {
		if (!databaseExists()) {
			// Opening through the helper first creates the databases directory and an empty file,
			// which the copy then overwrites.
			this.getReadableDatabase();
			try {
				copyDatabaseFromAssets();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			// The file counts as present only if it opens read-only; a file that exists but cannot
			// be opened is treated as absent and overwritten.
			checkDB = SQLiteDatabase.openDatabase(DefaultStrings.DATABASE_DIR_PATH + "NumberTrackerDB1", null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null;
	}

	private void copyDatabaseFromAssets() throws IOException {
		String outFileName = DefaultStrings.DATABASE_DIR_PATH + "NumberTrackerDB1";
		// Both streams are closed on the error path too.
		try (InputStream myInput = context.getAssets().open("NumberTrackerDB1");
				OutputStream myOutput = new FileOutputStream(outFileName)) {
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read returns -1 at the end of the asset.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		}
	}

	public void openDatabase() {
		String myPath = DefaultStrings.DATABASE_DIR_PATH + "NumberTrackerDB1";
		// Until this has run, database is null, and the fill methods throw NullPointerException.
		database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public synchronized void close() {
		// Closes the read-only lookup handle as well as the helper's own.
		if (database != null)
			database.close();
		super.close();
	}

	/**
	 * Matches areaCode against the series column. It fills the given object and returns it unchanged
	 * when no row matches. A null state becomes the "na" string, and non-numeric coordinates throw
	 * NumberFormatException.
	 */
	public MobileInfo fillUsCanadaInfo(String areaCode, MobileInfo mobileInfo) {
		Cursor cursor = null;
		// Only the first row whose series equals the given text is used; for area code "212" the
		// row with series 212 supplies city, state, area and coordinates.
		cursor = database.query("us_canada_series", new String[] { "series", "city", "area", "state", "latitude",
				"longitude" }, "series=?", new String[] { areaCode }, null, null, null);

		String na;
		na = context.getString(R.string.na);

		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

			mobileInfo.setNumSeries(cursor.getInt(cursor.getColumnIndex("series")));
			String city = cursor.getString(cursor.getColumnIndex("city"));
			String state = cursor.getString(cursor.getColumnIndex("state"));
			String area = cursor.getString(cursor.getColumnIndex("area"));
			String lat = cursor.getString(cursor.getColumnIndex("latitude"));
			String lon = cursor.getString(cursor.getColumnIndex("longitude"));

			// A null state becomes the "na" string, but a null city or area is stored as null.
			if (state != null)
				mobileInfo.setTelCircle(state);
			else
				mobileInfo.setTelCircle(na);
			mobileInfo.setCity(city);
			mobileInfo.setMoreCities(area);

			// An empty or null coordinate leaves the value already in mobileInfo unchanged.
			if (!TextUtils.isEmpty(lat))
				mobileInfo.setLat(Double.parseDouble(lat));

			if (!TextUtils.isEmpty(lon))
				mobileInfo.setLon(Double.parseDouble(lon));

		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}

		return mobileInfo;
	}

	/**
	 * Looks up a mobile series in the India table: the area goes into the telecom circle and the
	 * provider into the carrier, with no "na" substitution. It returns the given object unchanged
	 * when no row matches, and non-numeric coordinates throw NumberFormatException.
	 */
	public MobileInfo fillIndiaInfo(String series, MobileInfo mobileInfo) {
		Cursor cursor = null;
		cursor = database.query("tbl_india_mobile_data", new String[] { "series", "area", "latitude", "longitude",
				"provider" }, "series=?", new String[] { series }, null, null, null);

		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

			mobileInfo.setNumSeries(cursor.getInt(cursor.getColumnIndex("series")));
			String lat = cursor.getString(cursor.getColumnIndex("latitude"));
			String lon = cursor.getString(cursor.getColumnIndex("longitude"));

			mobileInfo.setTelCircle(cursor.getString(cursor.getColumnIndex("area")));
			mobileInfo.setCarrier(cursor.getString(cursor.getColumnIndex("provider")));

			if (!TextUtils.isEmpty(lat))
				mobileInfo.setLat(Double.parseDouble(lat));

			if (!TextUtils.isEmpty(lon))
				mobileInfo.setLon(Double.parseDouble(lon));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}

		return mobileInfo;
	}

	/**
	 * Returns null when the lookup handle was never opened, no row matches, or the query throws.
	 */
	public String getCountryName(String countryCode) {

		String countryName = null;
		Cursor cursor = null;
		try {
			if (database != null) {

				cursor = database.query("CountryCodeName", new String[] { "countryname_dialcode" },
						"country_code=?", new String[] { countryCode }, null, null, null);

				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					countryName = cursor.getString(cursor.getColumnIndex("countryname_dialcode"));
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					cursor = null;
				}
			}

		} catch (Exception e) {
			// lookup failures yield no country name
		}

		return countryName;

	}

}
