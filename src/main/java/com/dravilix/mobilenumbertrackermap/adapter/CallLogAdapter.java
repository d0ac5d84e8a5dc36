/*
 * Shows call-log entries in a RecyclerView as rows grouped under collapsible headers; each entry's
 * location is found in the background, and a row can open a map or a detail screen. A single flat
 * list holds headers (type 0) and entries (type 1), and that type field drives getItemViewType,
 * onCreateViewHolder and onBindViewHolder. Collapsing a header moves its following entries into
 * the header's children list, and expanding puts them back, editing the list in place with
 * matching notify calls. Binding an entry starts ContactLookupTask, which fills the row's location
 * text and tags the map icon with the MobileInfo its click handler reads. Tapping the row sends
 * the name, number and location to NumberDetailScreen.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog.Calls;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravilix.mobilenumbertrackermap.FullScreenMapActivity;
import com.dravilix.mobilenumbertrackermap.NumberDetailScreen;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the call log list, grouped under collapsible headers.
 */

public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The flat list on screen, stored without copying and edited in place; entries hidden by a
     * collapse exist only in their header's children.
     */
    private List<CallLogItem> items;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;

    /**
     * Written by row clicks and by PhotoUriLoader results, for whichever row acted last.
     */
    private Uri photoUri;

    /**
     * Shared by all row click listeners. Each click sets location in one branch or the other,
     * while phoneNumber and contactName keep an earlier click's value when this contact's address
     * or name is null.
     */
    private String phoneNumber;
    private String contactName;
    private String location;

    /**
     * Initialize the adapter
     *
     * @param context A context
     */
    public CallLogAdapter(final Context context, final List<CallLogItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Any viewType other than 0 or 1 returns null, so every item's type must be 0 or 1.
        RecyclerView.ViewHolder vh = null;

        switch (viewType) {
            case 0: {
                LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                final View view = layoutInflater.inflate(R.layout.adapter_list_header, parent, false);
                vh = new HeaderViewHolder(view);
                break;
            }
            case 1: {
                LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                final View view = layoutInflater.inflate(R.layout.adapter_calllog_item, parent, false);
                vh = new RecyclerView.ViewHolder(view) {
                };
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final CallLogItem item = items.get(position);

        switch (item.type) {
            case 0: {
                final HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
                headerHolder.item = item;
                headerHolder.titleView.setText(item.label);
                // A null children list means the header is expanded; a non-null list, even an
                // empty one, means it is collapsed.
                if (item.children == null) {
                    headerHolder.toggleButton.setImageResource(R.drawable.ic_expand_less);
                } else {
                    headerHolder.toggleButton.setImageResource(R.drawable.ic_expand_more);
                }
                headerHolder.headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.children == null) {
                            headerHolder.toggleButton.setImageResource(R.drawable.ic_expand_more);
                            item.children = new ArrayList<>();
                            // The index is found at click time because other headers' collapses
                            // shift this header; indexOf relies on equals, which CallLogItem
                            // leaves as identity.
                            int index = items.indexOf(headerHolder.item);
                            int count = 0;
                            // Removes entries up to the next header or the end. Example: with [H0,
                            // A, B, H1, C] and H0 clicked, A and B move into children, leaving
                            // [H0, H1, C], and the removed range is (1, 2).
                            while (items.size() > index + 1 && items.get(index + 1).type == 1) {
                                item.children.add(items.remove(index + 1));
                                count++;
                            }
                            notifyItemRangeRemoved(index + 1, count);
                        } else {
                            headerHolder.toggleButton.setImageResource(R.drawable.ic_expand_less);
                            int index = items.indexOf(headerHolder.item);
                            int start = index + 1;
                            int count = 0;
                            // Each child goes after the one inserted before it, so the original
                            // order returns; with children [A, B] under H0 at index 0, the
                            // inserted range is (1, 2).
                            for (CallLogItem i : item.children) {
                                items.add(index + 1, i);
                                count++;
                                index += 1;
                            }
                            notifyItemRangeInserted(start, count);
                            // Cleared only after the entries are back in the list, marking the
                            // header as expanded for the next click.
                            item.children = null;
                        }
                    }
                });
                break;
            }
            case 1: {

                final ContactInfo contactInfo = item.contactInfo;
                View view = viewHolder.itemView;
                TextView textView_ContactName = ((TextView) view.findViewById(R.id.user_name));
                ImageView userPhoto = (ImageView) view.findViewById(R.id.user_image);
                TextView textViewCallTime = ((TextView) view.findViewById(R.id.text_time));
                TextView textViewCallDate = ((TextView) view.findViewById(R.id.text_date));
                TextView textViewPhoneNumber = ((TextView) view.findViewById(R.id.user_phone));
                ImageView imageViewCallType = ((ImageView) view.findViewById(R.id.imageView_call_type));

                final TextView textViewPhoneSubscriberInfo = ((TextView) view.findViewById(R.id.text_location));

                final ImageView imageViewMapView = (ImageView) view.findViewById(R.id.imageView_map_view);

                // A null contactInfo leaves the recycled row's views and listeners as an earlier
                // binding set them.
                if (contactInfo != null) {
                    // Look up the location details of the contact number.
                    textViewPhoneSubscriberInfo.setVisibility(View.VISIBLE);
                    // ContactLookupTask sets this tag only when it found a telecom circle, and
                    // sets it to the MobileInfo number. A match with this address therefore skips
                    // starting a new task.
                    if (textViewPhoneSubscriberInfo.getTag() != null && textViewPhoneSubscriberInfo.getTag().equals(contactInfo.getAddress())) {
                        // The view already shows the place that lookup found.
                    } else {
                        String phoneNo = contactInfo.getAddress();
                        String phone = "";
                        // An address of -1 or an empty address is replaced by an empty string, and
                        // the lookup still runs with that string.
                        if (!TextUtils.equals(phoneNo, "-1") && !TextUtils.isEmpty(phoneNo)) {
                            phone = phoneNo;
                        }
                        // A recycled row's map icon forgets the earlier row's place until this
                        // lookup returns.
                        imageViewMapView.setTag(null);
                        new ContactLookupTask(textViewPhoneSubscriberInfo, imageViewMapView).execute(phone);
                    }
                    String name = contactInfo.getName();
                    if (TextUtils.isEmpty(name)) {
                        name = context.getString(R.string.unKnown);
                    }
                    textView_ContactName.setText(name);

                    // The getType() string is read as epoch milliseconds; a non-numeric value
                    // throws NumberFormatException while binding.
                    long callDate = Long.parseLong(contactInfo.getType());
                    textViewCallDate.setText(formatDate(callDate));
                    textViewCallTime.setText(formatTime(callDate));

                    // A cached Uri loads the photo. Otherwise the row shows a placeholder, and
                    // PhotoUriLoader may store a Uri that shows when this row is bound again.
                    if (contactInfo.getPhotoUri() != null) {
                        imageLoader.displayImage(contactInfo.getPhotoUri().toString(), userPhoto);
                    } else {
                        userPhoto.setImageResource(R.drawable.ic_contact_nopicture);
                        /**
                         * If contact picture is not available then try to get picture again*/
                        new PhotoUriLoader(context, contactInfo).execute();
                    }
                    textViewPhoneNumber.setText(contactInfo.getAddress());
                    // getOrganization() holds the call type as a number; anything other than
                    // incoming or outgoing gets the missed-call icon.
                    int callType = Integer.parseInt(contactInfo.getOrganization());
                    if (callType == Calls.INCOMING_TYPE) {
                        imageViewCallType.setImageResource(R.drawable.ic_call_received);
                    } else if (callType == Calls.OUTGOING_TYPE) {
                        imageViewCallType.setImageResource(R.drawable.ic_call_made);
                    } else {
                        imageViewCallType.setImageResource(R.drawable.ic_call_missed);
                    }

                    imageViewMapView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is set only when ContactLookupTask returns a MobileInfo. A
                            // tap before that happens, or after a null result, does nothing.
                            if (v.getTag() != null) {
                                MobileInfo mobileInfo = (MobileInfo) (v.getTag());
                                Intent intent = new Intent(context, FullScreenMapActivity.class);
                                intent.putExtra("latitude", mobileInfo.getLat());
                                intent.putExtra("longitude", mobileInfo.getLon());
                                intent.putExtra("city", mobileInfo.getCity());
                                context.startActivity(intent);
                            }
                        }
                    });
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (contactInfo.getAddress() != null) {
                                phoneNumber = contactInfo.getAddress();
                            }

                            // A number starting with + is kept as it is; any other number is
                            // normalized by ContactsHelper before the length check below.
                            if (phoneNumber != null && !phoneNumber.startsWith("+")) {
                                phoneNumber = ContactsHelper.normalizeNumber(phoneNumber);
                            }

                            if (contactInfo.getName() != null) {
                                contactName = contactInfo.getName();
                            }

                            if (contactInfo.getPhotoUri() != null) {
                                photoUri = contactInfo.getPhotoUri();
                            } else {
                                /**
                                 * If contact picture is not available then try to get picture again*/
                                new PhotoUriLoader(context, contactInfo).execute();
                            }
                            // A non-null getTag() on the ContactInfo is used as the location.
                            // Otherwise the location view's current text is used, possibly
                            // Unknown, and the new lookup updates only the view, not the location
                            // sent by this click.
                            if (contactInfo.getTag() != null) {
                                location = contactInfo.getTag();
                            } else {
                                // The row's own place, as its location view shows it.
                                location = textViewPhoneSubscriberInfo.getText().toString();
                                String phoneNo = contactInfo.getAddress();
                                String phone = "";
                                if (!TextUtils.equals(phoneNo, "-1") && !TextUtils.isEmpty(phoneNo)) {
                                    phone = phoneNo;
                                }
                                new ContactLookupTask(textViewPhoneSubscriberInfo, imageViewMapView).execute(phone);
                            }

                            // A number shorter than ten characters after normalization opens
                            // nothing.
                            if (phoneNumber != null && phoneNumber.length() >= 10) {
                                Intent intent = new Intent(context, NumberDetailScreen.class);
                                intent.putExtra("textviewContactName", contactName);
                                intent.putExtra("phoneNumber", phoneNumber);
                                intent.putExtra("contactLocation", location);
                                context.startActivity(intent);

                            }
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type serves as the view type, so it must match a case in onCreateViewHolder.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Formats as day-month-year with an unpadded day and the short month name in the default
     * locale and default time zone.
     */
    private String formatDate(long milliSeconds) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSeconds);

        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);
        String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

        return dayOfMonth + "-" + month + "-" + year;
    }

    /**
     * Builds H:MM:SS on a 24-hour clock, padding only minutes and seconds; for example, hour 9,
     * minute 5 and second 7 give 9:05:07.
     */
    private String formatTime(long milliSeconds) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSeconds);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        String time = hour + ":";
        if (minute < 10) {
            time += ("0" + minute);
        } else {
            time += minute;
        }
        if (second < 10) {
            time += ":" + ("0" + second);
        } else {
            time += ":" + second;
        }

        return time;
    }

    /**
     * Looks up a contact Uri for the entry's address off the main thread; arguments passed to
     * execute are ignored.
     */
    private class PhotoUriLoader extends AsyncTask<String, Void, Uri> {

        Context context;
        ContactInfo contactInfo;

        public PhotoUriLoader(Context context, ContactInfo contactInfo) {
            super();
            this.context = context;
            this.contactInfo = contactInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Uri doInBackground(String... params) {
            return loadUri(params);
        }

        protected Uri loadUri(String... params) {
            return ContactsHelper.lookupContactUri(context, contactInfo.getAddress());
        }

        @Override
        protected void onPostExecute(Uri uri) {
            onUriLoaded(uri);
        }

        /**
         * On the main thread, a non-null Uri is stored both on the ContactInfo, for the next bind
         * of that row, and in the adapter-wide photoUri field. No notify call is made.
         */
        protected void onUriLoaded(Uri uri) {
            if (uri != null) {
                contactInfo.setPhotoUri(uri);
                photoUri = uri;
            }
            super.onPostExecute(uri);
        }

    }

    /**
     * Resolves a number to a MobileInfo off the main thread through
     * ContactHelper.lookupInfoByNumber, using the adapter's context, then writes the result into
     * the text and map views it was given.
     */
    private class ContactLookupTask extends AsyncTask<String, Void, MobileInfo> {

        private TextView locationView;
        private ImageView imageView;

        public ContactLookupTask(TextView locationView, ImageView imageView) {
            super();
            this.locationView = locationView;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... params) {
            return lookupContact(params);
        }

        protected MobileInfo lookupContact(String... params) {
            // Only params[0] is read, so execute needs at least one argument; both callers pass
            // exactly one.
            return ContactHelper.lookupInfoByNumber(params[0], context);
        }

        @Override
        protected void onPostExecute(MobileInfo mobileInfo) {
            showContact(mobileInfo);
        }

        protected void showContact(MobileInfo mobileInfo) {
            // The text is "city,circle" with no space, or just the circle when the city is null,
            // so city X and circle Y give X,Y. Without a MobileInfo or a circle the text reads
            // Unknown and the tag is left as it was.
            if (mobileInfo != null && mobileInfo.getTelCircle() != null) {
                String location;
                location = mobileInfo.getCity() != null ? mobileInfo.getCity() + "," : "";
                location += mobileInfo.getTelCircle();
                locationView.setText(location);
                locationView.setTag(mobileInfo.getNumber());
            } else {
                locationView.setText("Unknown");
            }

            // The map icon is tagged whenever a MobileInfo came back, even one without a circle,
            // so the map can open for a row whose text reads Unknown.
            if (mobileInfo != null) {
                imageView.setTag(mobileInfo);
            }
            super.onPostExecute(mobileInfo);
        }
    }

    /**
     * One element of the flat list: headers (type 0) use label and children, while entries (type
     * 1) use contactInfo.
     */
    public static class CallLogItem {

        public String label;

        public int type;

        /**
         * Non-null only while a header is collapsed, holding the entries taken out of the flat
         * list, in order.
         */
        public List<CallLogItem> children;
        public ContactInfo contactInfo;

        public CallLogItem() {
        }

        public CallLogItem(int type, String label, ContactInfo contactInfo) {
            this.type = type;
            this.label = label;
            this.contactInfo = contactInfo;
        }

    }

    /**
     * Holds a header's views and the item last bound to it, which the click listener uses to find
     * the header's current position in the list.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public View headerView;
        public ImageView toggleButton;
        public TextView titleView;

        public CallLogItem item;

        public HeaderViewHolder(View v) {
            super(v);
            headerView = v;
            titleView = ((TextView)headerView.findViewById(R.id.header_title));
            toggleButton = ((ImageView)headerView.findViewById(R.id.btn_expand_toggle));
        }

    }

}
