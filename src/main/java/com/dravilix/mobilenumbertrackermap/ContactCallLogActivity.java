/*
 * Shows the system call-log entries for one phone number in a RecyclerView, grouped into time
 * ranges. onCreate reads the "phoneNumber" extra, strips its spaces and starts CallLogLoadTask.
 * That task queries the call log in the background and returns the list through
 * ResultListener.onResultsReady. showCallLogs then either shows the empty message or starts
 * GroupLoadTask. GroupLoadTask buckets the calls with CallGrouping, flattens headers and calls
 * into adapter items, and attaches the adapter on the main thread. The tasks pass data through the
 * activity fields callLogs, groupKeys, groupedCalls and adapter.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.adapter.ContactCallLogAdapter;
import com.dravilix.mobilenumbertrackermap.calllog.CallGrouping;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.calllog.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactCallLogActivity extends AppCompatActivity implements ResultListener {

    /**
     * Set by onResultsReady and read in the background by GroupLoadTask. CallLogLoadTask has its
     * own field of the same name, which shadows this one inside that class.
     */
    private List<ContactInfo> callLogs;
    /**
     * Holds the extra with all spaces removed. It stays null when the intent has no extras, and it
     * is the number passed to queryCallLog.
     */
    private String phoneNumber;
    private List<String> groupKeys;
    /**
     * Maps each string in groupKeys to the calls that fall in that time range.
     */
    private HashMap<String, List<ContactInfo>> groupedCalls;
    private CallLogLoadTask loadTask;
    /**
     * Built on the background thread and attached only in onGroupingFinished. It stays null when
     * there are no logs or no group keys, and the RecyclerView is then left without an adapter.
     */
    private ContactCallLogAdapter adapter;
    private RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_call_log);
        setupToolbar();

        recyclerView = findViewById(R.id.recyclerview_call_log_to_block);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        if (getIntent() != null && getIntent().getExtras() != null){
            phoneNumber = getIntent().getExtras().getString("phoneNumber");
            phoneNumber = phoneNumber.replaceAll(" ", "");
        }
        // This activity serves as both the progress dialog's context and the listener that
        // receives the results.
        loadTask = new CallLogLoadTask(this, this, true, false);
        loadTask.execute();



        if (AdSettings.isAdEnabled(getApplication()))
            AdSettings.showAd();

        //Show Native AD
        LinearLayout adContainer = findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(adContainer, ContactCallLogActivity.this);

    }


    @Override
    public void onBackPressed() {
        if (AdSettings.isAdEnabled(getApplication()))
            AdSettings.showAd();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void showCallLogs(List<ContactInfo> logs){
        // For a null or empty list the RecyclerView is hidden and the empty message is shown, and
        // no grouping runs.
        if(logs != null && logs.size() > 0){
            this.callLogs = logs;
            GroupLoadTask task = new GroupLoadTask();
            task.execute();

        }else{
            recyclerView.setVisibility(View.GONE);
            TextView textView = findViewById(R.id.textview_emptymsg);
            textView.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onResultsReady(List<ContactInfo> callLogs) {
        this.callLogs = callLogs;

        showCallLogs(callLogs);

    }

    /**
     * Groups callLogs off the main thread with a spinner showing, then attaches the resulting
     * adapter and hides the spinner.
     */
    private class GroupLoadTask extends AsyncTask<String, Void, String>{

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // show progress dialog
            progressDialog = new ProgressDialog(ContactCallLogActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            return groupCalls(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onGroupingFinished(s);
        }

        /**
         * group calls in background
         */
        protected String groupCalls(String... strings){

            // This reads the activity's callLogs field, which onResultsReady set before this task
            // started.
            if(callLogs != null){

                // get timewise grouping
                groupKeys = CallGrouping.getTimeWiseOptions(ContactCallLogActivity.this);

                // When CallGrouping returns no keys, adapter is never built and onGroupingFinished
                // only dismisses the spinner.
                if(groupKeys != null && groupKeys.size() > 0){

                    // group
                    groupedCalls = CallGrouping.groupByTimeRange(groupKeys, callLogs);

                    List<ContactCallLogAdapter.ListItem> groups = new ArrayList<>();

                    // The flat list keeps the order of groupKeys. Each header item (type 0,
                    // title only) is followed by its calls (type 1, call only). A group with no
                    // calls still gets its header.
                    for(int i=0; i<groupKeys.size(); i++){
                        String group = groupKeys.get(i);
                        ContactCallLogAdapter.ListItem header = new ContactCallLogAdapter.ListItem(0, group, null);
                        groups.add(header);

                        // add its inside calls
                        List<ContactInfo> insideCalls = groupedCalls.get(group);
                        // Expects groupByTimeRange to map every key to a list. Example: keys A and
                        // B with two and zero calls give [header A, call, call, header B].
                        for(int j=0; j<insideCalls.size(); j++){
                            groups.add(new ContactCallLogAdapter.ListItem(1, null, insideCalls.get(j)));
                        }
                    }
                    adapter = new ContactCallLogAdapter(ContactCallLogActivity.this, groups);
                }
            }
            // The result is always null, and onGroupingFinished receives it unchanged.
            return null;
        }

        /**
         * task post body
         */
        protected void onGroupingFinished(String s){

            // show list now
            if(recyclerView != null && adapter != null){
                recyclerView.setAdapter(adapter);
            }
            // hide progressdialog
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            super.onPostExecute(s);
        }

    }

    /**
     * Queries the call log for phoneNumber in the background. It then returns the list through
     * callback on the main thread, optionally with a non-cancelable spinner showing.
     */
    public class CallLogLoadTask extends AsyncTask<String, Void, String>{

        private List<ContactInfo> callLogs;

        private boolean showProgress;
        private Context context;
        private ResultListener callback;
        private ProgressDialog progressDialog;

        public CallLogLoadTask(Context context, ResultListener callback, boolean showProgress, boolean showOverlay) {
            this.context = context;
            this.callback = callback;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is shown only when showProgress is set and a context exists. Any exception
            // while showing it is printed and ignored, so the query still runs.
            if(showProgress && context != null){
                try{
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... args) {
            return queryInBackground(args);
        }

        @Override
        protected void onPostExecute(String s) {
            onQueryFinished(s);
        }

        /**
         * execute in background
         */
        protected String queryInBackground(String... args){

            try{
                // Any exception leaves callLogs null, and showCallLogs then treats that null as an
                // empty result.
                callLogs = queryCallLog(phoneNumber);

            }catch(Exception e){
                e.printStackTrace();

            }
            return null;
        }

        protected void onQueryFinished(String result){

            try{
                if(showProgress && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            }catch(Exception e){}
            finally{
                // Clearing the field in finally drops the reference even if dismiss throws.
                progressDialog = null;
            }
            // This runs from onPostExecute on the main thread, so the listener can update views
            // directly.
            callback.onResultsReady(callLogs);
        }

    }

    /**
     * query call log for a number
     */
    private List<ContactInfo> queryCallLog(String number){

        List<ContactInfo> callLogs = new ArrayList<ContactInfo>();

        // Matches rows whose number equals either the number as passed or the form that
        // ContactQueries.removeCountryCode returns for it.
        String inClause = CallLog.Calls.NUMBER + " = ? OR " + CallLog.Calls.NUMBER + " = ?";
        String[] inArgs = new String[]{String.valueOf(number), String.valueOf(ContactQueries.removeCountryCode(number, ContactCallLogActivity.this))};

        // Newest calls come first.
        String sortOrder = CallLog.Calls.DATE + " desc";

        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, inClause, inArgs, sortOrder);
        // Returning null here leads showCallLogs to the empty-message path.
        if(cursor == null || cursor.isClosed())
            return null;


        String where1 =  CallLog.Calls.NUMBER + " = ?";
        String where2 = CallLog.Calls.NUMBER + " = ?";
        String where3 = CallLog.Calls.NUMBER + " = ?";
        String[] whereArgs = new String[]{String.valueOf(number)};

        // results of these queries are not used; rows are read from the first cursor. Each is
        // closed at once.
        try (Cursor unused1 = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where1, whereArgs, sortOrder);
             Cursor unused2 = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where2, whereArgs, sortOrder);
             Cursor unused3 = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where3, whereArgs, sortOrder)) {
        }


        // Column positions are looked up once, before the loop, and reused for every row.
        int idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
        int nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int numberLabelIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
        int numberTypeIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
        int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
        int newIndex = cursor.getColumnIndex(CallLog.Calls.NEW);
        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);


        while (cursor.moveToNext()){

            ContactInfo callLog = new ContactInfo();

            String logId = cursor.getString(idIndex);
            String name = cursor.getString(nameIndex);
            String label = cursor.getString(numberLabelIndex);
            String type = cursor.getString(numberTypeIndex);
            String date = cursor.getString(dateIndex);
            String duration = cursor.getString(durationIndex);
            String isNew = cursor.getString(newIndex);
            String logNumber = cursor.getString(numberIndex);
            String callType = cursor.getString(typeIndex);

            callLog.setNumber(label);
            callLog.setLabel(type);
            callLog.setType(date);
            callLog.setRegion(duration);
            callLog.setCarrier(isNew);
            // A non-null number gets a country code from ContactQueries.addCountryCode before it
            // is stored through setAddress.
            if(logNumber != null)
                logNumber = ContactQueries.addCountryCode(logNumber, ContactCallLogActivity.this);
            callLog.setAddress(logNumber);
            callLog.setOrganization(callType);
            callLog.setEmail(logId);

            // A null or blank cached name is replaced by the unKnown string, so every entry
            // carries a display name.
            if(name != null){
                if(name.trim().isEmpty())
                    name = getString(R.string.unKnown);
            }else
                name = getString(R.string.unKnown);

            ///set display name to call log
            callLog.setName(name);
            callLogs.add(callLog);
        }

        // The cursor is closed here, after all rows have been read.
        if(cursor != null && !cursor.isClosed())
            cursor.close();

        return callLogs;

    }

    /**
     * setup toolbar
     */
    private void setupToolbar(){
        // Uses the layout's toolbar as the action bar, with a back arrow and the call_log title.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.call_log));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity directly, which skips onBackPressed and its ad call.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
