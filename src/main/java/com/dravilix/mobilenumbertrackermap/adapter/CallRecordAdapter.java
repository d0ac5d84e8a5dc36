/*
 * Shows call records in a BaseAdapter list, one inflated row per record with its number, name,
 * date and time text, contact photo, call-direction icon and play button. Each getView call starts
 * a background lookup that later fills the row's location text from ContactHelper. The photo comes
 * from ContactLookup on the calling thread. Taps on the play button go to the RecordListener with
 * the record and its position.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.model2.CallRecord;
import com.dravilix.mobilenumbertrackermap.model2.RecordListener;
import com.dravilix.mobilenumbertrackermap.contacts.ContactLookup;

import java.util.ArrayList;

public class CallRecordAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is held by reference and read by position on every call, so changes to it
     * show once the adapter is told its data changed.
     */
    private ArrayList<CallRecord> items;
    private LayoutInflater inflater;
    private final RecordListener listener;
    public CallRecordAdapter(Context context, ArrayList<CallRecord> items,RecordListener listener) {
        this.context = context;
        this.items = items;
        inflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener= listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids don't tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A recycled row view is reused as is and only a null view is inflated, so every field
        // below must be set again on each call.
        if(view==null) {
            view = inflater.inflate(R.layout.layout_list_items, null);
        }
        TextView phone = (TextView) view.findViewById(R.id.user_phone);
        TextView name = (TextView) view.findViewById(R.id.user_name);
        TextView dateView = (TextView) view.findViewById(R.id.text_date);
        TextView timeView = (TextView) view.findViewById(R.id.text_time);
        ImageView image = (ImageView) view.findViewById(R.id.user_image);
        ImageView play= (ImageView) view.findViewById(R.id.imageView_play);
        TextView location = (TextView) view.findViewById(R.id.text_location);
        ImageView callType= (ImageView) view.findViewById(R.id.imageView_call_type);

        phone.setText(items.get(i).getNumber());
        if (TextUtils.isEmpty(items.get(i).getName())) {
            name.setText(R.string.unknown_text_1);
        } else {
            name.setText(items.get(i).getName());
        }
        // The time field shows the date text and the date field shows the time text.
        timeView.setText(items.get(i).getDateText());
        dateView.setText(items.get(i).getTimeText());

        // A number of "-1" or an empty number is sent as "". The String[] becomes the varargs
        // array itself, which is why doInBackground can cast it back to String[].
        new CallRecordLocationTask(location).execute(new String[]{!TextUtils.equals(items.get(i).getNumber(), "-1")
                && !TextUtils.isEmpty(items.get(i).getNumber()) ? items.get(i).getNumber() : ""});
        // The contact photo URI is resolved here on the UI thread. With no match, the row falls
        // back to the no-picture drawable.
        Uri uri = ContactLookup.findContactUri(context, items.get(i).getNumber());
        if (uri!= null) {
            image.setImageURI(uri);
        } else {
            image.setImageResource(R.drawable.ic_contact_nopicture);
        }
        // getCallType() is compared ignoring case: "OUTGOING" shows made, "MISSED" shows missed, and
        // anything else shows received. A null region throws.
        if(items.get(i).getCallType().equalsIgnoreCase("OUTGOING")) {
            callType.setImageResource(R.drawable.ic_call_made);
        }else if(items.get(i).getCallType().equalsIgnoreCase("MISSED")) {
            callType.setImageResource(R.drawable.ic_call_missed);
        }else{
            callType.setImageResource(R.drawable.ic_call_received);
        }
        // The listener captures this call's position i, so a reused view's button reports the
        // record it was last bound to.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.onRecordChanged(items.get(i),i);
                }
            }
        });







        return view;
    }


  /**
   * Runs one location lookup per bound row: doInBackground queries ContactHelper off the main
   * thread, and onPostExecute writes the result into the TextView the task was built with.
   */
  private class CallRecordLocationTask extends AsyncTask {
    private TextView textView;
    public CallRecordLocationTask( TextView textView) {
      this.textView = textView;
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      return lookupLocation((String[]) objects);
    }


    @Override
    protected void onPostExecute(Object o) {
      showLocation((MobileInfo)o);
    }

    protected MobileInfo lookupLocation(String... numbers) {
      return ContactHelper.lookupInfoByNumber(numbers[0], context);
    }

    protected void showLocation(MobileInfo info) {
      String location = "";
      if(info != null &&  info.getTelCircle()!= null) {
        // City and the getTelCircle() value join with ", ", so city X and circle Y give "X, Y". A
        // null city leaves only the circle.
        location += ((info.getCity() != null) ?  info.getCity()+", " : "") + info.getTelCircle();
        textView.setText(location);
        // The tag keeps the number that the lookup returned.
        textView.setTag(info.getNumber());
      }else{
        // A null result or a null circle shows the unknown1 string.
        textView.setText(R.string.unknown1);
      }
      super.onPostExecute(info);
    }

  }

}
