/*
 * Shows the device's call log as a list. onCreate attaches a ContactAdapter that starts with no
 * cursor, then CallLogQueryHandler queries the call log on AsyncQueryHandler's worker thread and
 * hands the cursor to the adapter in onQueryComplete. For token 2 the same handler reads a
 * contact's phone rows, dials one number and closes the screen. A launch count stored through
 * LaunchCountStore decides whether an ad is preloaded and whether Back also opens MainActivity.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.adapter.ContactAdapter;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.callblocker.util.LaunchCountStore;

public class RecentCallLogScreen extends AppCompatActivity {

	private CallLogQueryHandler queryHandler;
	private CallLogListHolder listHolder;
	private Cursor cursor;
	private ContactImageLoader imageLoader;
	private ContactAdapter adapter;
	
	private int callCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recentcalllog);

		setupToolbar();
		
		queryHandler = new CallLogQueryHandler(getContentResolver());
		listHolder = new CallLogListHolder();
		cursor = null;
		imageLoader = new ContactImageLoader(getApplicationContext(), getResources().getDrawable(R.drawable.ic_contact_nopicture));
		// The adapter starts with a null cursor, so the list is empty until onQueryComplete with
		// token 1 swaps in the call-log cursor.
		adapter = new ContactAdapter(getApplicationContext(), null, imageLoader);

		listHolder.recyclerView.setAdapter(adapter);
		queryHandler.loadCallLog();
		
		NativeAdHelper.showEndAd(this, (LinearLayout) findViewById(R.id.adViewBottom));
		
		// The count is read before it is incremented. A stored value of 1 skips the preload and
		// saves 2; a stored value of 2 preloads and saves 3, so every later launch preloads as
		// well.
		callCount = LaunchCountStore.getLaunchCount(this);

    	if (callCount >= 2) {
    		AdSettings.loadAd(getApplication(), null);
    	}
	    LaunchCountStore.setLaunchCount(this, callCount + 1);
	}
	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.recent_call_log));
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onBackPressed() {
		// This reuses the count read in onCreate, so Back opens MainActivity under the same
		// threshold that triggers the ad preload.
		if (callCount >= 2) {             
    		startActivity(new Intent(RecentCallLogScreen.this, MainActivity.class));
    	}
		super.onBackPressed();
	}
	
	private class CallLogListHolder {

		public final RecyclerView recyclerView;

		public CallLogListHolder() {
			recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(RecentCallLogScreen.this);
			recyclerView.setLayoutManager(mLayoutManager);
		}
	}

	private class CallLogQueryHandler extends AsyncQueryHandler {
		

		public CallLogQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The token is the first argument given to startQuery; loadCallLog passes 1, which
			// routes the result to the adapter.
			switch (token) {

			case 1:
				// A null or closed cursor is ignored, and the list keeps whatever it showed
				// before.
				if (cursor != null && !cursor.isClosed()) {
					adapter.changeCursor(cursor);
				}
				break;

			// Phone numbers of a contact: dial the super-primary one, else the first
			case 2:
				if (cursor != null && !cursor.isClosed()) {

					// An empty result skips dialing. Otherwise the first row's number is the
					// fallback if no row is flagged super-primary.
					if (cursor.moveToFirst()) {
						String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

						do {
							if (cursor.getInt(cursor.getColumnIndex(Phone.IS_SUPER_PRIMARY)) == 1) {
								number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
								break;
							}
						} while (cursor.moveToNext());

						// Uri.encode escapes characters such as '#' so they stay part of the
						// number instead of being read as URI syntax.
						Uri uri = Uri.parse("tel:" + Uri.encode(number));
						// ACTION_CALL places the call directly, without the dialer's confirmation
						// step, and needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, uri);

						startActivity(intent);
						
						RecentCallLogScreen.this.finish();
					}

					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
				break;
			}
		}

		public void loadCallLog() {
			// The query uses the adapter's own projection so its column lookups match.
			// DEFAULT_SORT_ORDER lists the newest calls first.
			startQuery(1, null, CallLog.Calls.CONTENT_URI, ContactAdapter.PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		}
	}

	@Override
	protected void onDestroy() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		imageLoader.quit();
		super.onDestroy();
	}
}
