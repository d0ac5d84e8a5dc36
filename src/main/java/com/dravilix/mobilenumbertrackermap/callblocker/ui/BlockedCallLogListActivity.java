/*
 * Shows the calls stored as blocked in CallLogDatabase in a ListView backed by
 * BlockedCallsAdapter. onCreate builds the database helper, a contact image loader and the adapter
 * once. Each onResume reloads the rows from the database, and onDestroy shuts the image loader
 * down. The ListView shows its empty view whenever the adapter has no rows.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dravilix.ads.AdSettings;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

public class BlockedCallLogListActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and queried again on every onResume.
     */
    private CallLogDatabase database;
    private BlockedCallsAdapter callLogAdapter;
    private ListView listView;
    private ContactImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_calllog_list);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setupToolbar();
        database = new CallLogDatabase(this);
        // The no-picture drawable is handed to the loader, which the adapter is built with.
        imageLoader = new ContactImageLoader(this, getResources().getDrawable(R.drawable.ic_contact_nopicture));
        callLogAdapter = new BlockedCallsAdapter(this, imageLoader, true);
        listView = (ListView) findViewById(R.id.recyclerview_blocked_call_log_list);
        // The ListView swaps in this view whenever the adapter holds no rows, such as after
        // clear().
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(callLogAdapter);
        if (AdSettings.isAdEnabled(getApplication())){
            AdSettings.showAd();
        }
    }

    @Override
    protected void onPause() {
        // Sets the exit animation pair, the reverse of the one set in onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The image loader created in onCreate is shut down with quit() before the activity is
        // torn down.
        imageLoader.quit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (AdSettings.isAdEnabled(getApplication())){
            AdSettings.showAd();
        }
        super.onBackPressed();
    }

    /**
     * The list is re-queried on every resume, so calls blocked while away show up and calls gone
     * meanwhile do not. The progress bar is hidden either way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = database.getBlockedCalls();
        // The adapter is filled only when the cursor exists and has a row, and emptied otherwise.
        // It receives the cursor already on its first row; the rows are copied, so it is closed.
        if (cursor == null || !cursor.moveToFirst()) {
            callLogAdapter.clear();
            findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);
        }else {
            callLogAdapter.populateFromCursor(cursor);
            findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);
        }
        if (cursor != null)
            cursor.close();
    }

    private void setupToolbar(){
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        // The toolbar shows a back arrow and the call_log title; the back arrow finishes the
        // screen.
        getSupportActionBar().setTitle(getResources().getString(R.string.call_log));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
