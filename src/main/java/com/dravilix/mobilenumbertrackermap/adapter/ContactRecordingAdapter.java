/*
 * Binds a list of CallRecord items to rows that show a date and a time, each with a delete icon.
 * The adapter keeps the caller's list as given. Pressing delete passes the row position to the
 * CallLogDeleteListener and then redraws the list, so the listener is the one that must change
 * that list.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;

import java.util.ArrayList;

public class ContactRecordingAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<CallRecord> calls;
	private CallLogDeleteListener listener;

	public ContactRecordingAdapter(Context context, ArrayList<CallRecord> calls, CallLogDeleteListener listener) {
		this.context = context;
		this.calls = calls;
		// The inflater is fetched once here and reused for every new row.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}


	@Override
	public int getCount() {

		return calls.size();
	}

	@Override
	public Object getItem(int arg0) {

		return calls.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so row ids can't tell items apart.
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A recycled row keeps its views. Only a null view is inflated fresh, and it gets no
		// parent.
		if (view == null) {
			view = inflater.inflate(R.layout.layout_list_items_call_log, null);
		}

		TextView dateView = (TextView) view.findViewById(R.id.text_date);
		TextView timeView = (TextView) view.findViewById(R.id.text_time);
		ImageView imageViewDelete = (ImageView) view.findViewById(R.id.imageview_delete);
		// The listener is replaced on every bind, so a recycled row reports its current position
		// rather than the one it was built for.
		imageViewDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				listener.onItemSelected(position);
				// The list redraws only after the listener has run, so any removal it made shows
				// at once.
				notifyDataSetChanged();
			}
		});
		dateView.setText(calls.get(position).getDateText());
		timeView.setText(calls.get(position).getTimeText());
		return view;

	}

}
