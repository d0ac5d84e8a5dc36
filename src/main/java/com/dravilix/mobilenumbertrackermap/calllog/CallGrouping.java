/*
 * Reads the device call log through the ContentResolver, turns each row into a ContactInfo, and
 * groups those entries for display. getCallLogs fills each entry's tag with the region that
 * ContactHelper finds for the country-coded number. extractNames then collects the distinct tags,
 * groupByName buckets entries by them, and sortByCount orders the bucket keys by size. For time
 * grouping, getTimeWiseOptions supplies labels whose list position picks the range in
 * groupByTimeRange, which parses the call date stored in each entry's type field. Every method is
 * static and they share no state.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.dravilix.mobilenumbertrackermap.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CallGrouping {
/**
 * Returns the call log newest first, optionally limited to the last seven days, or null when the
 * query yields no open cursor. ContactInfo fields carry call data: number holds the cached number
 * label, label the cached number type, type the call date in milliseconds, region the duration,
 * carrier the new flag, address the country-coded number, organization the call type, email the
 * row id and tag the looked-up region.
 */
@SuppressLint("InlinedApi")
public static List<ContactInfo> getCallLogs(final Context context, boolean isDateFilter) {
    List<ContactInfo> calllogs = new ArrayList<ContactInfo>();
    ContentResolver cResolver = context.getContentResolver();
    Cursor mCursor = null;
    if (isDateFilter) {
        // Only calls from the last seven days
        Calendar calendar = Calendar.getInstance();
        // Subtracting WEEK_IN_MILLIS gives a rolling cutoff counted from the current moment, not
        // from midnight, and it is passed to the query as a selection argument string.
        calendar.setTimeInMillis(calendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS);
        mCursor = cResolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.DATE + ">=?",
                new String[]{"" + calendar.getTimeInMillis()}, CallLog.Calls.DATE + " desc");
    } else {
        mCursor = cResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " desc");
    }
    if (mCursor != null && !mCursor.isClosed()) {
        // Column indexes are resolved once, outside the row loop; getColumnIndex returns -1 for a
        // column the provider does not have.
        int _ID = mCursor.getColumnIndex(CallLog.Calls._ID);
        int NAME = mCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int NUMBERLABEL = mCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
        int NUMBERTYPE = mCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
        int DATE = mCursor.getColumnIndex(CallLog.Calls.DATE);
        int DURATION = mCursor.getColumnIndex(CallLog.Calls.DURATION);
        int NEW = mCursor.getColumnIndex(CallLog.Calls.NEW);
        int CACHED_NUMBER = mCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int TYPE = mCursor.getColumnIndex(CallLog.Calls.TYPE);
        while (mCursor.moveToNext()) {
            ContactInfo calllog = new ContactInfo();
            String _id = mCursor.getString(_ID);
            String name = mCursor.getString(NAME);
            String numberlabel = mCursor.getString(NUMBERLABEL);
            String numbertype = mCursor.getString(NUMBERTYPE);
            String date = mCursor.getString(DATE);
            String duration = mCursor.getString(DURATION);
            String isNew = mCursor.getString(NEW);
            String number = mCursor.getString(CACHED_NUMBER);
            String type = mCursor.getString(TYPE);
            calllog.setNumber(numberlabel);
            String contactname = name;
            // A blank cached name, or one equal to the unknown string resource, falls back to a
            // PhoneLookup query on the raw number, and that query yields an empty string when
            // nothing matches.
            if (TextUtils.isEmpty(name) || name.equals(context.getString(R.string.unknown))) {
                contactname = getContactName(number, context);
            }
            calllog.setNumber(numberlabel);
            calllog.setLabel(numbertype);
            calllog.setType(date);
            calllog.setRegion(duration);
            calllog.setCarrier(isNew);
            // The country code is added only to non-null numbers.
            if (number != null) {
                number = ContactQueries.addCountryCode(number, context);
            }
            calllog.setAddress(number);
            calllog.setOrganization(type);
            calllog.setEmail(_id);
            // Null or whitespace-only names, including the empty result of getContactName, become
            // the unKnown string resource.
            if (contactname != null) {
                if (contactname.trim().equals("")) {
                    contactname = context.getString(R.string.unKnown);
                }
            } else {
                contactname = context.getString(R.string.unKnown);
            }
            calllog.setName(contactname);
            // addCountryCode runs again on the stored address before the lookup. A null or blank
            // telecom circle leaves the literal Unknown as the tag, and that tag is what
            // groupByName and extractNames later read.
            MobileInfo info = ContactHelper.lookupContactInfo(context, ContactQueries.addCountryCode(calllog.getAddress(), context));
            String region = "Unknown";
            if (info.getTelCircle() != null && !info.getTelCircle().trim().equals("")) {
                region = info.getTelCircle();
            }
            calllog.setTag(region);
            calllogs.add(calllog);
        }
        // The cursor is closed once every row has been read, before the list is returned.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
    } else {
        return null;
    }
    return calllogs;
}

/**
 * Looks up a display name through ContactsContract.PhoneLookup and takes the first match; returns
 * an empty string, not null, when there is no match or the query returns no cursor.
 */
public static String getContactName(final String phoneNumber, Context context) {
    // Uri.encode escapes characters such as + or # so the whole number forms a single path
    // segment.
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
    String contactName = "";
    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0);
        }
        cursor.close();
        cursor = null;
    }
    return contactName;
}

/**
 * Builds the same field mapping as getCallLogs, but keeps the cached name with no PhoneLookup
 * fallback and sets no tag. It logs each number before and after the country code is added.
 */
@SuppressLint("InlinedApi")
public static List<ContactInfo> getCallLogsWithLogging(Context context, boolean isDateFilter) {
    List<ContactInfo> calllogs = new ArrayList<ContactInfo>();
    ContentResolver cResolver = context.getContentResolver();
    Cursor mCursor = null;
    if (isDateFilter) {
        // Only calls from the last seven days
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS);
        mCursor = cResolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.DATE + ">=?",
                new String[]{"" + calendar.getTimeInMillis()}, CallLog.Calls.DATE + " desc");
    } else {
        mCursor = cResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " desc");
    }
    if (mCursor != null && !mCursor.isClosed()) {
        int _ID = mCursor.getColumnIndex(CallLog.Calls._ID);
        int NAME = mCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int NUMBERLABEL = mCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
        int NUMBERTYPE = mCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
        int DATE = mCursor.getColumnIndex(CallLog.Calls.DATE);
        int DURATION = mCursor.getColumnIndex(CallLog.Calls.DURATION);
        int NEW = mCursor.getColumnIndex(CallLog.Calls.NEW);
        int CACHED_NUMBER = mCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int TYPE = mCursor.getColumnIndex(CallLog.Calls.TYPE);
        while (mCursor.moveToNext()) {
            ContactInfo calllog = new ContactInfo();
            String _id = mCursor.getString(_ID);
            String name = mCursor.getString(NAME);
            String numberlabel = mCursor.getString(NUMBERLABEL);
            String numbertype = mCursor.getString(NUMBERTYPE);
            String date = mCursor.getString(DATE);
            String duration = mCursor.getString(DURATION);
            String isNew = mCursor.getString(NEW);
            String number = mCursor.getString(CACHED_NUMBER);
            String type = mCursor.getString(TYPE);
            calllog.setNumber(numberlabel);
            calllog.setLabel(numbertype);
            calllog.setType(date);
            calllog.setRegion(duration);
            calllog.setCarrier(isNew);
            Log.e("check", "BlockerUtils before number " + number);
            if (number != null) {
                number = ContactQueries.addCountryCode(number, context);
            }
            calllog.setAddress(number);
            Log.e("check", "BlockerUtils after number " + calllog.getAddress());
            calllog.setOrganization(type);
            calllog.setEmail(_id);
            String contactname = name;
            if (contactname != null) {
                if (contactname.trim().equals("")) {
                    contactname = context.getString(R.string.unKnown);
                }
            } else {
                contactname = context.getString(R.string.unKnown);
            }
            calllog.setName(contactname);
            calllogs.add(calllog);
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
    } else {
        return null;
    }
    return calllogs;
}

/**
 * Buckets entries by an exact, case-sensitive match of their tag against each key. A null tag
 * counts as the empty string, and null keys get no bucket. Each key scans the whole list, so the
 * work is keys times entries, and a key repeated in names replaces its bucket with an equal one.
 */
public static HashMap<String, List<ContactInfo>> groupByName(List<String> names, List<ContactInfo> calllogs) {
    final HashMap<String, List<ContactInfo>> mHashMap = new HashMap<String, List<ContactInfo>>();

    for (int index = 0; index < names.size(); index++) {
        List<ContactInfo> filteredCalllogs = new ArrayList<ContactInfo>();
        String key = names.get(index);

        if (key == null) {
            continue;
        }

        for (ContactInfo calllog : calllogs) {
            String contactname = calllog.getTag() != null ? calllog.getTag() : "";
            if (key.equals(contactname)) {
                filteredCalllogs.add(calllog);
            }
        }
        mHashMap.put(key, filteredCalllogs);
    }

    return mHashMap;
}

/**
 * The range is chosen by each option's position in the list, not by its text, so options must
 * follow the order of array_time_wise; positions past 3 keep the span from zero to now.
 */
public static HashMap<String, List<ContactInfo>> groupByTimeRange(List<String> options, List<ContactInfo> calllogs) {
    final HashMap<String, List<ContactInfo>> mHashMap = new HashMap<String, List<ContactInfo>>();

    for (int index = 0; index < options.size(); index++) {
        List<ContactInfo> filteredCalllogs = new ArrayList<ContactInfo>();
        String key = options.get(index);
        long startTime = 0;
        // endTime is read fresh for each option, so each range ends at the moment of its own pass.
        long endTime = System.currentTimeMillis();

        // 0: today, 1: yesterday, 2: last 7 days, 3: last 30 days
        switch (index) {
            case 0:
                startTime = getDayStartMillis(0);
                break;
            case 1:
                // At 15:00 today, for example, yesterday covers entries between 00:00 yesterday
                // and 00:00 today.
                startTime = getDayStartMillis(1);
                endTime = getDayStartMillis(0);
                break;
            case 2:
                startTime = getDayStartMillis(7);
                break;
            case 3:
                startTime = getDayStartMillis(30);
                break;
            default:
                break;
        }

        if (key == null) {
            continue;
        }

        for (ContactInfo calllog : calllogs) {
            // Both bounds are strict, so a call stamped exactly at a midnight boundary falls
            // outside that range. The type field must hold the date as a decimal millisecond
            // string, or parseLong throws NumberFormatException.
            if (Long.parseLong(calllog.getType()) > startTime && Long.parseLong(calllog.getType()) < endTime) {
                filteredCalllogs.add(calllog);
            }
        }
        mHashMap.put(key, filteredCalllogs);
    }

    return mHashMap;
}

// Midnight of the day numberofdays days before today
public static long getDayStartMillis(int numberofdays) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // The time is zeroed before the day shift, so the result is always a midnight. Calendar.add
    // carries across month and year boundaries; for example, 30 days back from 10 March lands in
    // February.
    calendar.add(Calendar.DATE, -numberofdays);
    return calendar.getTimeInMillis();
}

/**
 * Returns each distinct non-null tag once, in first-seen order, which for getCallLogs output
 * follows the newest call first. A null or empty input gives an empty list, and each entry is
 * checked with a linear contains over the names gathered so far.
 */
public static List<String> extractNames(List<ContactInfo> calllogs) {
    List<String> names = new ArrayList<String>();
    if (calllogs != null && calllogs.size() > 0) {
        for (ContactInfo calllog : calllogs) {
            String contactname = calllog.getTag();
            if (contactname != null && !names.contains(contactname)) {
                names.add(contactname);
            }
        }
    }

    return names;
}

/**
 * Copies the array_time_wise resource in resource order; groupByTimeRange reads that order as
 * today, yesterday, last seven days and last thirty days.
 */
public static List<String> getTimeWiseOptions(Context context) {
    List<String> options = new ArrayList<String>();
    String[] timeWiseOptions = context.getResources().getStringArray(R.array.array_time_wise);
    for (int index = 0; index < timeWiseOptions.length; index++) {
        options.add(timeWiseOptions[index]);
    }

    return options;
}

/**
 * Reorders options in place from largest to smallest bucket and returns the same list; if either
 * argument is null, options comes back unchanged. Each option must be a key of calllogs, since get
 * returns null for a missing key. For example, sizes A=2, B=5, C=3 become B, A, C after the first
 * outer pass and B, C, A after the second.
 */
public static List<String> sortByCount(List<String> options, HashMap<String, List<ContactInfo>> calllogs) {
    if (options != null && calllogs != null) {
        String temp = "";

        for (int outer = 0; outer < options.size(); outer++) {
            for (int inner = outer; inner < options.size(); inner++) {

                if (calllogs.get(options.get(outer)).size() < calllogs.get(options.get(inner)).size()) {
                    temp = options.get(outer);
                    options.set(outer, options.get(inner));
                    options.set(inner, temp);
                }
            }
        }
    }

    return options;
}
}
