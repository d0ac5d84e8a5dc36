/*
 * Fetches calls through ContactLookupTask in the background and gets them back in onResultsReady,
 * with this activity as the listener. onResultsReady flattens the calls into header and call rows
 * for BlockListAdapter, or shows the empty message instead. The recycler view has to be set up
 * before the task starts, because the callback writes to it.
 */
package com.dravilix.mobilenumbertrackermap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dravilix.mobilenumbertrackermap.adapter.BlockListAdapter;
import com.dravilix.mobilenumbertrackermap.calllog.CallGrouping;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.calllog.ContactLookupTask;
import com.dravilix.mobilenumbertrackermap.calllog.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Call-log picker for the block list: calls under time-range headers. Tapping a call hands its
 * name and number back to the caller through BlockListAdapter, which sets the result and finishes.
 */
public class CallLogToBlockActivity extends AppCompatActivity implements ResultListener {

	/**
	 * Assigned in onCreate before the lookup starts, so onResultsReady never sees it unset.
	 */
	private RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracker_calllog);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.call_log));

		recyclerView = (RecyclerView) findViewById(R.id.recyclerview_call_log_to_block);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// Results arrive in onResultsReady.
		new ContactLookupTask(this, this, true, false).execute();
	}

	@Override
	public void onResultsReady(List<ContactInfo> calls) {
		// Null and empty results are handled the same way.
		if (calls == null || calls.size() <= 0) {
			recyclerView.setVisibility(View.GONE);
			findViewById(R.id.textview_emptymsg).setVisibility(View.VISIBLE);
			return;
		}
		// A header row (type 0) per time range, followed by its calls (type 1).
		List<String> groupKeys = CallGrouping.getTimeWiseOptions(this);
		// Every key needs a non-null list in the map, or the inner loop throws
		// NullPointerException.
		HashMap<String, List<ContactInfo>> groupedCalls = CallGrouping.groupByTimeRange(groupKeys, calls);
		List<BlockListAdapter.BlockListItem> items = new ArrayList<BlockListAdapter.BlockListItem>();
		for (String groupKey : groupKeys) {
			// Headers keep the order of groupKeys, and a group with no calls still gets its
			// header. For example, groups of 2 and 0 calls give header, call, call, header: 4
			// items.
			items.add(new BlockListAdapter.BlockListItem(0, groupKey, null));
			for (ContactInfo call : groupedCalls.get(groupKey)) {
				items.add(new BlockListAdapter.BlockListItem(1, null, call));
			}
		}
		recyclerView.setAdapter(new BlockListAdapter(this, items));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes the activity, and the item still goes on to super for its return value.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
