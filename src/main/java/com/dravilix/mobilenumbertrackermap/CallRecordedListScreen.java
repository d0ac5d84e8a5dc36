/*
 * Lists stored call recordings from VoiceRecordDatabase in a ListView backed by the shared
 * CallRecordRegistry.records list. A row tap, or an onRecordChanged callback from the adapter,
 * sets selectedIndex and opens a detail dialog for that record. A LookupTask fills in the dialog's
 * location text in the background. The dialog's play, delete and close buttons all route through
 * onClick. Play and delete read the record at selectedIndex and dismiss detailDialog, so a dialog
 * must have been built by populateDialog first.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.adapter.CallRecordAdapter;
import com.dravilix.mobilenumbertrackermap.database.VoiceRecordDatabase;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;
import com.dravilix.mobilenumbertrackermap.model2.CallRecordRegistry;
import com.dravilix.mobilenumbertrackermap.model2.RecordListener;

import java.io.File;

public class CallRecordedListScreen extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RecordListener {

    /**
     * Built anew by each populateDialog call. onClick, playSelected and deleteSelected dismiss
     * whichever dialog was built most recently.
     */
    private Dialog detailDialog;

    private ListView listView;

    private TextView emptyMessageView;

    private VoiceRecordDatabase dbHelper;

    /**
     * Position in CallRecordRegistry.records of the record whose dialog is open. Set by
     * onItemClick and onRecordChanged, and read by the play and delete paths.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_recorded_list);
            Toolbar tb = findViewById(R.id.actionbar);
            setSupportActionBar(tb);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            listView = (ListView) findViewById(R.id.listView1);
            dbHelper = VoiceRecordDatabase.getInstance(this);
            listView.setOnItemClickListener(CallRecordedListScreen.this);
            // Clearing empties the old list object before the field is pointed at the fresh
            // database result, so anything still holding the old list sees it empty.
            CallRecordRegistry.records.clear();
            CallRecordRegistry.records = dbHelper.getAllRecords();
            emptyMessageView = (TextView) findViewById(R.id.textView_msg);
            if (CallRecordRegistry.records.isEmpty())
                emptyMessageView.setVisibility(View.VISIBLE);
            else
                emptyMessageView.setVisibility(View.GONE);

            // This activity is passed in as the adapter's RecordListener, so row callbacks reach
            // onRecordChanged and open the same dialog as a row tap.
            CallRecordAdapter adapter = new CallRecordAdapter(getApplicationContext(), CallRecordRegistry.records, CallRecordedListScreen.this);
            listView.setAdapter(adapter);
            if (AdSettings.isAdEnabled(getApplication()))
                AdSettings.showAd();

            //Show Native AD
            LinearLayout adContainer = findViewById(R.id.adViewBottom);
            NativeAdHelper.showNextAd(adContainer, CallRecordedListScreen.this);

    }


    /**
     * Builds a fresh dialog for the record at index, wires its three buttons to this activity's
     * onClick, and starts a location lookup. index must be valid for CallRecordRegistry.records.
     */
    private void populateDialog(int index){
        detailDialog = new Dialog(CallRecordedListScreen.this);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.context_layout);
        detailDialog.setCancelable(true);
        CallRecord record = CallRecordRegistry.records.get(index);

        TextView txtPhone = detailDialog.findViewById(R.id.user_phone);
        TextView txtName = detailDialog.findViewById(R.id.user_name);
        TextView dateView = detailDialog.findViewById(R.id.text_date);
        TextView timeView = detailDialog.findViewById(R.id.text_time);
        ImageView playButton = detailDialog.findViewById(R.id.imageview_play);
        ImageView removeButton = detailDialog.findViewById(R.id.imageview_delete);
        ImageView closeButton = detailDialog.findViewById(R.id.imageview_close);


        ImageView callType = detailDialog.findViewById(R.id.imageView_call_type);

        final TextView loc = detailDialog.findViewById(R.id.text_location);
        // num stays empty when the stored number is null, empty or the literal "-1", and the
        // lookup receives that value. The phone text view below still shows the raw number.
        String num = "";
        if (!TextUtils.equals(record.getNumber(), "-1"))
            if (!TextUtils.isEmpty(record.getNumber()))
                num = record.getNumber();

        // All three buttons share one listener, and onClick tells them apart by view id.
        removeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        //Get Info of current Mobile Number
        LookupTask task = new LookupTask(loc);
        // The task writes into loc later on the main thread, usually after this method has
        // returned and the dialog is already showing.
        task.execute(num);

        txtPhone.setText(record.getNumber());
        if(TextUtils.isEmpty(record.getName()))
            txtName.setText(R.string.unknown_text_1);
        else
            txtName.setText(record.getName());

        dateView.setText(record.getDateText());
        timeView.setText(record.getTimeText());

        // Only "OUTGOING" and "MISSED" (any case) get their own icons. Every other call type
        // shows the received-call icon.
        if(record.getCallType().equalsIgnoreCase("OUTGOING"))
            callType.setImageResource(R.drawable.ic_call_made);
        else if(record.getCallType().equalsIgnoreCase("MISSED"))
            callType.setImageResource(R.drawable.ic_call_missed);
        else
            callType.setImageResource(R.drawable.ic_call_received);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:

                break;
        }
        // The home case still reaches super after onBackPressed has run.
        return super.onOptionsItemSelected(item);
    }








    @Override
    public void onBackPressed() {
        // The ad call runs before super, so it happens before the activity finishes.
        if (AdSettings.isAdEnabled(getApplication()))
            AdSettings.showAd();

        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        showDetailDialog();
    }

    /**
     * Runs ContactHelper.lookupInfoByNumber off the main thread with its first argument, then
     * writes the telecom circle into the TextView given to the constructor.
     */
    private class LookupTask extends
            AsyncTask<String, Void, MobileInfo> {
        private TextView loc;

        public LookupTask(TextView loc) {
            this.loc = loc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... params) {
            return lookupNumber(params);
        }

        @Override
        protected void onPostExecute(MobileInfo result) {
            showLookupResult(result);
        }

        protected MobileInfo lookupNumber(String... params) {
            return ContactHelper.lookupInfoByNumber(params[0],
                    getBaseContext());

        }

        protected void showLookupResult(MobileInfo mobileInfo) {

            // A null result or a missing location shows the unknown text. The tag is set only on
            // success.
            if (mobileInfo != null && mobileInfo.getTelCircle() != null) {

                loc.setText(mobileInfo.getTelCircle());
                loc.setTag(mobileInfo.getNumber());
            } else {
                loc.setText(R.string.unknown1);
            }
            super.onPostExecute(mobileInfo);
        }

    }

    /**
     * Starts RecordedCallsPlayScreen with the CallRecord at selectedIndex stored under the "path"
     * extra key.
     */
    private void openPlayer(String path){
        Intent intent = new Intent(CallRecordedListScreen.this, RecordedCallsPlayScreen.class);
        intent.putExtra("path", CallRecordRegistry.records.get(selectedIndex));
        startActivity(intent);
    }

    /**
     * Deletes the file at the record's getFilePath(). The toast appears only if that file
     * existed. The database row is removed in reloadList either way.
     */
    private void deleteSelected(){
        CallRecord rec = CallRecordRegistry.records.get(selectedIndex);
        File f = new File(rec.getFilePath());
        if(f.exists()){
            f.delete();
            Toast.makeText(CallRecordedListScreen.this, R.string.file_deleted, Toast.LENGTH_SHORT).show();
        }
        // reloadList runs whether or not the file existed, so the database row is removed even
        // when the recording file is already gone.
        reloadList();
        if (CallRecordRegistry.records.isEmpty())
            emptyMessageView.setVisibility(View.VISIBLE);
        else
            emptyMessageView.setVisibility(View.GONE);
        detailDialog.dismiss();
    }

    /**
     * Deletes the selected row from "voiceRecordTable" by its id, reloads every record and swaps
     * in a new adapter. selectedIndex must still point at the record being deleted when this runs.
     */
    private void reloadList(){
        // The row's getId() value is the database id. It is read from the current
        // adapter before a new adapter replaces it.
        String whereClause = " id = " + ((CallRecord) listView.getAdapter().getItem(selectedIndex)).getId();
        dbHelper.deleteRecords("voiceRecordTable", whereClause, null );
        // This is the same clear-then-reassign sequence as in onCreate.
        CallRecordRegistry.records.clear();
        CallRecordRegistry.records = dbHelper.getAllRecords();
        CallRecordAdapter adapter = new CallRecordAdapter(getApplicationContext(), CallRecordRegistry.records, CallRecordedListScreen.this);
        listView.setAdapter(adapter);
    }

    /**
     * Opens the player only when the recording file exists, and otherwise shows a toast. The
     * dialog is dismissed in both cases.
     */
    private void playSelected(){
        CallRecord rec = CallRecordRegistry.records.get(selectedIndex);
        File f = new File(rec.getFilePath());
        if(f.exists())
            openPlayer(rec.getFilePath());
        else
            Toast.makeText(CallRecordedListScreen.this, R.string.sorry_file_not_present, Toast.LENGTH_SHORT).show();
        detailDialog.dismiss();
    }

    private void showDetailDialog(){
        // populateDialog must run first, because it replaces detailDialog with the dialog that is
        // then shown.
        populateDialog(selectedIndex);
        detailDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the three dialog buttons register this listener. Any other id falls through and
        // does nothing.
        switch (v.getId()){
            case R.id.imageview_close:
                detailDialog.dismiss();
                break;

            case R.id.imageview_play:
                playSelected();
                break;

            case R.id.imageview_delete:
                deleteSelected();
                break;

        }
    }

    @Override
    public void onRecordChanged(CallRecord record, int position) {
        selectedIndex = position;
        showDetailDialog();
    }
}
