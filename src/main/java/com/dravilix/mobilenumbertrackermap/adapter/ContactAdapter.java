/*
 * Binds call-log cursor rows into RecyclerView items with the contact_item layout, showing the
 * cached name, relative last-call time, country-coded number, call-type overlay and contact photo.
 * The parent CursorRecyclerAdapter is given the "number" column, so a row whose number equals the
 * previous row's reports view type 1 and any other row reports type 0. onCreateViewHolder inflates
 * the same layout for both types. Each bind starts a ContactLocationTask that fills the location
 * text later, and asks ContactImageLoader for the photo through a callback guarded by the view
 * tag. Taps open TrackerSplashScreen or BlockedNumberListActivity with the number, name and
 * location as extras.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.TrackerSplashScreen;
import com.dravilix.mobilenumbertrackermap.callblocker.ui.BlockedNumberListActivity;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.calllog.Screen;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

public class ContactAdapter extends CursorRecyclerAdapter<ContactAdapter.ContactViewHolder> {
    /**
     * The bind step depends on this column order: it reads index 1 as number, 2 as cached name, 3
     * as date and 6 as type, so a cursor must be queried with these columns in this order.
     */
    public static final String[] PROJECTION = new String[] {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.NEW,
            CallLog.Calls.TYPE
    };


  Context context;
  private ContactImageLoader imageLoader;
  /**
   * Opened once in the constructor and used by the block-icon tap to test whether the number is
   * already blocked.
   */
  private CallLogDatabase blockedNumbers;
  /**
   * The call-type icons are loaded once in the constructor and shared by every row.
   */
  private final Drawable incomingIcon;
  private final Drawable outgoingIcon;
  private final Drawable missedIcon;
  private Resources resources;
  /**
   * Optional; while it is null, photo taps are not wired.
   */
  private OnItemClickListener listener;



  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
    // All binding runs inside a try whose catch drops any exception, so a failure leaves the row
    // bound only up to the step that threw.
    try {
      final ContactViewHolder holder = (ContactViewHolder) viewHolder;


      // A closed cursor can't be read, so the row is left unbound.
      if (holder == null || cursor == null || cursor.isClosed()) {
        return;
      }

      final String name = cursor.getString(2);
      holder.nameText.setText(TextUtils.isEmpty(name) ? "Unknown" : name);
      final long date = cursor.getLong(3);
      // A date of 0 reads "Not Contacted". Any other value shows relative to now through
      // DateUtils, such as "5 minutes ago".
      holder.lastDialedText.setText((date == 0) ? "Not Contacted" : DateUtils
              .getRelativeTimeSpanString(date));
      final String number = cursor.getString(1);
      // phone, the country-coded number, is what every later step uses: display, location lookup,
      // block checks, photo loading and intent extras.
      final String phone = ContactQueries.addCountryCode(number, context);
      // A result of "-1" or an empty result shows blank text.
      holder.infoText
              .setText(!TextUtils.equals(phone, "-1") && !TextUtils.isEmpty(phone) ? phone
                      : "");

      // showLocation sets this tag to the number its lookup returned. A reused holder whose last
      // lookup matched this phone therefore skips a second lookup.
      if (holder.locationText.getTag() != null
              && holder.locationText.getTag().equals(phone)) {
        // The view already shows the place that lookup found.
      } else {
        new ContactLocationTask(holder.locationText).execute(new String[]{!TextUtils.equals(phone, "-1")
                && !TextUtils.isEmpty(phone) ? phone : ""});
      }

      // Three checks run in order: a saved contact under the name (or "Unknown"), then one under
      // the phone, then the blocked-number table. Any match opens the blocked list. Only a number
      // that passes all three goes to the block-confirmation screen.
      holder.blockedIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          final String contactName = TextUtils.isEmpty(name) ? "Unknown" : name;
          CallLogDatabase callLogDatabase = new CallLogDatabase(context);
          boolean contactAlreadyExist = callLogDatabase.hasContactNamed(contactName);
          if (!contactAlreadyExist) {
            contactAlreadyExist = callLogDatabase.hasContactNamed(phone);

            if (!contactAlreadyExist) {
              boolean isNumberBlocked = blockedNumbers.isNumberBlocked(phone);
              if (!isNumberBlocked) {
                Intent intent = new Intent(context, TrackerSplashScreen.class);
                intent.putExtra("extra_outside_intent", Screen.BLOCKCONFIRMATION.toString());
                intent.putExtra("phoneNumber", phone);
                intent.putExtra("name", name);
                intent.putExtra("location", holder.locationText.getText());
                // NEW_TASK lets startActivity run from a context that isn't an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
              } else {
                context.startActivity(new Intent(context, BlockedNumberListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
              }
            } else {
              context.startActivity(new Intent(context, BlockedNumberListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
          } else {
            context.startActivity(new Intent(context, BlockedNumberListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }

        }
      });
      // The count text is always hidden here.
      holder.callCountText.setVisibility(View.GONE);
      // Only the incoming, outgoing and missed types set an overlay drawable.
      switch (cursor.getInt(6)) {
        case CallLog.Calls.INCOMING_TYPE:
          holder.overlayImage.setImageDrawable(incomingIcon);
          break;
        case CallLog.Calls.OUTGOING_TYPE:
          holder.overlayImage.setImageDrawable(outgoingIcon);
          break;
        case CallLog.Calls.MISSED_TYPE:
          holder.overlayImage.setImageDrawable(missedIcon);
          break;
      }
      holder.overlayImage.setVisibility(View.VISIBLE);
      // The photo is tagged with phone before the load, so the callback below can drop an image
      // meant for a number this holder no longer shows.
      holder.photoImage.setTag(phone);
      Drawable drawable= imageLoader.loadImage(phone, new ContactImageLoader.ImageCallback() {
        @Override
        public void onImageLoaded(Drawable drawable, String phone) {
          if (TextUtils.equals(phone, (String) holder.photoImage.getTag())) {
            holder.photoImage.setImageDrawable(drawable);
          }
        }
      });
      // The loader's return value is shown at once; the callback may replace it later.
      holder.photoImage.setImageDrawable(drawable);




      // With a listener set, a tap on the row's photo hands it this row's position.
      final int position = cursor.getPosition();
      if (listener != null) {
        holder.photoImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            listener.onClick(view, position);
          }
        });
      }

      // Opens the recordings list screen for this number, with "Unknown" used in place of an empty
      // name.
      holder.recordedCallIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          final String contactName = TextUtils.isEmpty(name) ? "Unknown" : name;
          Intent intent = new Intent(context, TrackerSplashScreen.class);
          intent.putExtra("extra_outside_intent",Screen.CONTACTRECORDINGLIST.toString());
          intent.putExtra("phoneNumber",phone);
          intent.putExtra("name",contactName);
          intent.putExtra("location",holder.locationText.getText());
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      });
      // A row tap opens caller detail. Unlike the other taps, it passes the raw name, which may be
      // empty.
      holder.root.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent=new Intent(context,TrackerSplashScreen.class);
          intent.putExtra("extra_outside_intent",Screen.CALLERDETAIL.toString());
          intent.putExtra("name", name);
          intent.putExtra("phoneNumber", phone);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          if(holder.locationText!=null){
            intent.putExtra("location",holder.locationText.getText());
          }
          context.startActivity(intent);
        }
      });

    } catch (Exception e) {
    }
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // viewType is ignored, so both grouping types use contact_item.
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);

    final ContactViewHolder holder = new ContactViewHolder(view);

    // This runs after the holder's constructor has tagged the view with itself, so the view's
    // final tag is the holder.
    view.setTag(holder);

    return holder;
  }

  public ContactAdapter(Context context, Cursor cursor, ContactImageLoader imageLoader) {
    // "number" is the grouping column that the parent compares between adjacent rows.
    super(context, cursor, "number");
    this.cursor = cursor;
    this.context = context;
    resources = context.getResources();
    this.imageLoader = imageLoader;
    incomingIcon = resources.getDrawable(R.drawable.ic_call_received);
    outgoingIcon = resources.getDrawable(R.drawable.ic_call_made);
    missedIcon = resources.getDrawable(R.drawable.ic_call_missed);
    blockedNumbers = new CallLogDatabase(this.context);
  }

  public void setListener(OnItemClickListener callback) {
    listener = callback;
  }



/**
 * Finds each child view once per inflated row, so binding only has to set values.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {
  public final View root;
  public final TextView nameText;
  public final TextView lastDialedText;
  public final TextView infoText;
  public final TextView callCountText;
  public final ImageView photoImage;
  public final ImageView overlayImage;
  public final TextView locationText;
  public final ImageView blockedIcon;
  public final ImageView recordedCallIcon;

  public ContactViewHolder(View itemViewLayout) {
    super(itemViewLayout);
    root = itemViewLayout;
    nameText = (TextView) itemViewLayout.findViewById(R.id.txt_contactname);
    lastDialedText = (TextView) itemViewLayout.findViewById(R.id.txt_contactlast_dialed);
    infoText = (TextView) itemViewLayout.findViewById(R.id.txt_contact_information);
    callCountText = (TextView) itemViewLayout.findViewById(R.id.ContactCallCount);
    photoImage = (ImageView) itemViewLayout.findViewById(R.id.img_contact_image);
    overlayImage = (ImageView) itemViewLayout.findViewById(R.id.ContactOverlayImage);
    locationText = (TextView) itemViewLayout.findViewById(R.id.txt_contact_in_location);
    blockedIcon = (ImageView) itemViewLayout.findViewById(R.id.img_blocked_icon);
    recordedCallIcon = (ImageView) itemViewLayout.findViewById(R.id.imageRecordedCall);
    itemViewLayout.setTag(itemViewLayout);
  }
}

/**
 * Fills a row's location text in the background: a ContactHelper query off the main thread, then
 * the text and tag are set in onPostExecute.
 */
private class ContactLocationTask extends AsyncTask {
  private TextView locationView;
  public ContactLocationTask(TextView locationView) {
    this.locationView = locationView;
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
    showLocation((MobileInfo) o);
  }

  protected MobileInfo lookupLocation(String... numbers) {
    return ContactHelper.lookupInfoByNumber(numbers[0], context);
  }

  protected void showLocation(MobileInfo info) {
    String location = "";
    if(info != null &&  info.getTelCircle()!= null) {
      // City and circle join with a bare comma, so city X and circle Y give "X,Y". With a null
      // city only the circle shows.
      location += ((info.getCity() != null) ?  info.getCity() + "," : "") + info.getTelCircle();
      locationView.setText(location);
      // onBindViewHolder compares this tag with phone to skip a repeat lookup.
      locationView.setTag(info.getNumber());
    }else{
      locationView.setText(R.string.unknown1);
    }
    super.onPostExecute(info);
  }

}
}
