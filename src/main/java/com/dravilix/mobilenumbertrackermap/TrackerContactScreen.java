/*
 * Lists contacts grouped under keys drawn from the contacts themselves. onCreate starts a
 * ContactLookupTask with this activity as its ResultListener. onResultsReady hands the results to
 * showContacts, which either shows an empty-message view or runs LoadContactGroupsTask. That task
 * shows a spinner and, on a worker thread, extracts the keys, groups the contacts by them,
 * reorders the keys with sortByCount and flattens the result into header and entry rows. The main
 * thread then attaches the resulting CallLogAdapter. A loaded ad is shown on create, on Back and
 * on Up.
 */
package com.dravilix.mobilenumbertrackermap;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dravilix.mobilenumbertrackermap.adapter.CallLogAdapter;
import com.dravilix.mobilenumbertrackermap.calllog.CallGrouping;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.calllog.ContactLookupTask;
import com.dravilix.mobilenumbertrackermap.calllog.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackerContactScreen extends AppCompatActivity implements ResultListener {

	private RecyclerView recyclerView;
	private CallLogAdapter adapter;
	
	/**
	 * Set by onResultsReady before the grouping task starts and read only by that task's
	 * background work.
	 */
	private List<ContactInfo> contacts;
	private List<String> groupKeys;
	/**
	 * Filled by groupByName. sortByCount reads it to reorder groupKeys, and the row-building loop
	 * reads it to fetch each key's entries.
	 */
	private HashMap<String, List<ContactInfo>> groupedContacts;
	
	private ContactLookupTask loadTask;
	/**
	 * Any message sent here reruns the lookup with the same flags as onCreate. onDestroy drops
	 * pending messages with what 0.
	 */
	private Handler reloadHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            loadTask = new ContactLookupTask(TrackerContactScreen.this, TrackerContactScreen.this, true, true);
            loadTask.execute();
            return true;
        }

    });
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recyclerview);
		
		setupToolbar();
		
		recyclerView = (RecyclerView) this.findViewById(R.id.recyclerview_call_log_to_block);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		
		// The fourth flag is true here, where the call-log screen passes false. The same lookup
		// task therefore serves both screens.
		loadTask = new ContactLookupTask(TrackerContactScreen.this, TrackerContactScreen.this, true, true);
		loadTask.execute();
		
		if (AdSettings.isAdLoaded(getApplication())) {
    		AdSettings.showAd();
    	}
		
		NativeAdHelper.loadNativeAd((LinearLayout) findViewById(R.id.adViewBottom), TrackerContactScreen.this);
	}
	
	@Override
	public void onBackPressed() {
		if (AdSettings.isAdLoaded(getApplication())) {
    		AdSettings.showAd();
    	}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		reloadHandler.removeMessages(0);

        super.onDestroy();
	}
	
	public void showContacts(List<ContactInfo> contacts) {

        // A null or empty result hides the list and shows the empty-message view instead of
        // starting the grouping task.
        if (contacts == null || contacts.size() <= 0) {

            recyclerView.setVisibility(View.GONE);

            TextView textView_emptyMsg = (TextView) this.findViewById(R.id.textview_emptymsg);
            textView_emptyMsg.setVisibility(View.VISIBLE);
        } else {
        	this.contacts = contacts;
            // The empty String[] is passed as the varargs array itself, so the cast to String[] in
            // doInBackground holds.
            new LoadContactGroupsTask().execute(new String[0]);
        }
    }

	@Override
	public void onResultsReady(List<ContactInfo> contacts) {
		this.contacts = contacts;
		
		showContacts(this.contacts);
	}
	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setTitle(getResources().getString(R.string.view_by_location));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case android.R.id.home:
				if (AdSettings.isAdLoaded(getApplication())) {
		    		AdSettings.showAd();
		    	}
				
				// Up finishes the activity here, after the ad step, rather than going to a
				// declared parent.
				this.finish();
				break;
				
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A raw AsyncTask: parameters and result are untyped Objects, and the result is always null.
	 */
	private class LoadContactGroupsTask extends AsyncTask {

        private ProgressDialog progressDialog;


        @Override
        protected Object doInBackground(Object[] objects) {
            return buildGroups((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TrackerContactScreen.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            super.onPreExecute();
        }

        // Builds a header row per group key followed by that group's entries
        protected String buildGroups(String... keys) {
            // The keys argument is not read; the grouping works from the contacts field. For keys
            // A and B holding 1 and 3 contacts, the final order is whatever sortByCount returns,
            // and each header row of type 0 is followed by its type-1 entry rows.
            if (contacts != null) {

                groupKeys = CallGrouping.extractNames(contacts);

                if (groupKeys != null && groupKeys.size() > 0) {
                    
                    groupedContacts = CallGrouping.groupByName(groupKeys, contacts);
                    
                    // Sorting uses the grouped map, so it must come after groupByName. The
                    // sorted list replaces the field and sets the header order.
                    groupKeys = CallGrouping.sortByCount(groupKeys, groupedContacts);

                    List<CallLogAdapter.CallLogItem> mItemList = new ArrayList<CallLogAdapter.CallLogItem>();
                    final int count = groupKeys.size();
                    List<ContactInfo> callInfos;
                    String groupKey;

                    for (int x = 0; x < count; x++) {

                        groupKey = groupKeys.get(x);
                        mItemList.add(new CallLogAdapter.CallLogItem(0, groupKey, null));

                        // This relies on groupByName holding a list for every key that sortByCount
                        // returns; a missing key would throw here.
                        callInfos = groupedContacts.get(groupKey);
                        for (int i = 0; i < callInfos.size(); i++) {
                        	mItemList.add(new CallLogAdapter.CallLogItem(1, null, callInfos.get(i)));
                        }
                    }

                    adapter = new CallLogAdapter( TrackerContactScreen.this, mItemList);
                }
            }
            return null;
        }

        protected void showResult(String str) {
            // With no keys there is no adapter, so the list keeps its current state, but the
            // spinner is still dismissed.
            if (recyclerView != null) {
                if (adapter != null) {

                    recyclerView.setAdapter(adapter);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            super.onPostExecute(str);
        }
    }
}
