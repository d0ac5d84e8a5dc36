/*
 * Shows call-log entries in a RecyclerView as rows grouped under collapsible headers, and returns
 * the tapped entry's number and name to the hosting Activity as its result before finishing it.
 * One flat list holds both kinds of item: type 0 is a header and type 1 an entry, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder all switch on that same field. A header
 * collapses by moving the entries after it out of the flat list into its own children list, and it
 * expands by putting them back. The list is edited in place, and the matching notify calls keep
 * RecyclerView in step. Rows without a photo start a background lookup that stores a photo Uri on
 * the shared ContactInfo for later binds.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BlockListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The flat list on screen, in display order. It is the caller's own list, stored without
     * copying and edited in place, so entries removed by a collapse exist only in that header's
     * children until it expands again.
     */
    private List<BlockListItem> items;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private final Activity activity;

    /**
     * Shared by every row's click listener and overwritten on each click; a click on a row whose
     * address or name is null keeps the value an earlier click stored.
     */
    private String phoneNumber;
    private String contactName;

    /**
     * Initialize the adapter
     *
     * @param activity A context
     */
    public BlockListAdapter(final Activity activity, final List<BlockListItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // A viewType other than 0 or 1 matches neither case and returns null, so every item's type
        // must be 0 or 1.
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case 0: {
                LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService
                        (Activity.LAYOUT_INFLATER_SERVICE);
                final View view = layoutInflater.inflate(R.layout.adapter_list_header, parent, false);
                vh = new BlockListHeaderViewHolder(view);
                break;
            }
            case 1: {
                LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService
                        (Activity.LAYOUT_INFLATER_SERVICE);
                final View view = layoutInflater.inflate(R.layout.item_call_log_to_block, parent, false);
                vh = new RecyclerView.ViewHolder(view) {
                };
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final BlockListItem item = items.get(position);

        switch (item.type) {
            case 0: {
                final BlockListHeaderViewHolder headerHolder = (BlockListHeaderViewHolder) viewHolder;
                headerHolder.item = item;
                headerHolder.titleView.setText(item.label);
                // A null children list means the header is expanded and its entries sit in the
                // flat list; a non-null list, even an empty one, means it is collapsed.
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
                            // The position is looked up at click time rather than taken from the
                            // bound position, because collapsing or expanding an earlier header
                            // shifts this one. indexOf matches by equals, which BlockListItem
                            // leaves as identity.
                            int index = items.indexOf(headerHolder.item);
                            int count = 0;
                            // Takes entries up to the next header or the end of the list. Example:
                            // with [H0, A, B, H1, C] and H0 clicked, index is 0, A and B move into
                            // children, [H0, H1, C] remains, and 2 items are reported removed from
                            // position 1.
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
                            // Inserting at a growing index keeps the children in their stored
                            // order: with children [A, B] under H0 at index 0, A goes to 1 and B
                            // to 2, and the inserted range is (1, 2).
                            for (BlockListItem i : item.children) {
                                items.add(index + 1, i);
                                count++;
                                index += 1;
                            }
                            notifyItemRangeInserted(start, count);
                            // Reset to null only after the entries are back in the list, so the
                            // next click sees the header as expanded.
                            item.children = null;
                        }
                    }
                });
                break;
            }
            case 1: {

                final ContactInfo contactInfo = item.contactInfo;
                View view = viewHolder.itemView;
                TextView textView_ContactName = ((TextView) view.findViewById(R.id.textview_contact_name));
                ImageView userPhoto = (ImageView) view.findViewById(R.id.imageview_contact_image);
                TextView textViewCallTime = ((TextView) view.findViewById(R.id.textview_call_time));
                TextView textViewCallDate = ((TextView) view.findViewById(R.id.textview_call_date));
                TextView textViewPhoneNumber = ((TextView) view.findViewById(R.id.textview_phone_number));
                ImageView imageViewCallType = ((ImageView) view.findViewById(R.id.imageview_call_type));

                // A null contactInfo leaves the recycled row's views and click listener as the
                // earlier binding set them.
                if (contactInfo != null) {

                    String name = contactInfo.getName();
                    if (TextUtils.isEmpty(name)) {
                        name = activity.getString(R.string.unKnown);
                    }
                    textView_ContactName.setText(name);

                    // The getType() string is read as epoch milliseconds; a non-numeric value
                    // throws NumberFormatException during binding.
                    long callDate = Long.parseLong(contactInfo.getType());
                    textViewCallDate.setText(formatDate(callDate));
                    textViewCallTime.setText(formatTime(callDate));

                    // A cached Uri loads the photo. Otherwise the row gets a placeholder, and the
                    // background task may store a Uri that shows the next time this row is bound.
                    if (contactInfo.getPhotoUri() != null) {
                        imageLoader.displayImage(contactInfo.getPhotoUri().toString(), userPhoto);
                    } else {
                        userPhoto.setImageResource(R.drawable.ic_contact_nopicture);
                        /**
                         * If contact picture is not available then try to get picture again*/
                        new BlockListPhotoLoader(activity, contactInfo).execute();
                    }
                    textViewPhoneNumber.setText(contactInfo.getAddress());
                    // getOrganization() holds the call type as a number; every value other than
                    // incoming or outgoing gets the missed-call icon.
                    int callType = Integer.parseInt(contactInfo.getOrganization());
                    if (callType == Calls.INCOMING_TYPE) {
                        imageViewCallType.setImageResource(R.drawable.ic_call_received);
                    } else if (callType == Calls.OUTGOING_TYPE) {
                        imageViewCallType.setImageResource(R.drawable.ic_call_made);
                    } else {
                        imageViewCallType.setImageResource(R.drawable.ic_call_missed);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (contactInfo.getAddress() != null) {
                                phoneNumber = contactInfo.getAddress();
                            }

                            // Numbers that already start with + are kept as they are; other
                            // numbers go through ContactsHelper.normalizeNumber before the length
                            // check.
                            if (phoneNumber != null && !phoneNumber.startsWith("+")) {
                                phoneNumber = ContactsHelper.normalizeNumber(phoneNumber);
                            }

                            if (contactInfo.getName() != null) {
                                contactName = contactInfo.getName();
                            }

                            if (contactInfo.getPhotoUri() == null) {
                                /**
                                 * If contact picture is not available then try to get picture again*/
                                new BlockListPhotoLoader(activity, contactInfo).execute();
                            }

                            // A number shorter than ten characters after normalization finishes
                            // the Activity with RESULT_CANCELED and no extras.
                            if (phoneNumber != null && phoneNumber.length() >= 10) {
                                Intent intent = new Intent();

                                Bundle extras = new Bundle();
                                // The name extra falls back to the number when the name is empty
                                // or null, or when it equals the unknown-label string compared
                                // without case. The caller therefore gets a non-empty display name
                                // whenever it gets RESULT_OK.
                                if (!TextUtils.isEmpty(contactName) && !contactName.equalsIgnoreCase(activity.getString(R.string.unKnown))) {
                                    extras.putString("name", contactName);
                                } else {
                                    extras.putString("name", phoneNumber);
                                }
                                extras.putString("number", phoneNumber);
                                intent.putExtras(extras);
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();

                            } else {
                                activity.setResult(Activity.RESULT_CANCELED);
                                activity.finish();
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
        // The item's own type serves as the view type, tying the items to the cases in
        // onCreateViewHolder.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Formats as day-month-year with an unpadded day and the short month name in the default
     * locale, in the device's default time zone.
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
     * Builds H:MM:SS on a 24-hour clock with only the minutes and seconds zero-padded; for
     * example, hour 9, minute 5 and second 7 give 9:05:07.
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
     * Looks up a contact Uri for the entry's address off the main thread and stores it as the
     * photo Uri on the shared ContactInfo. Arguments passed to execute are ignored.
     */
    private class BlockListPhotoLoader extends AsyncTask<String, Void, Uri> {

        Context context;
        ContactInfo contactInfo;

        public BlockListPhotoLoader(Context context, ContactInfo contactInfo) {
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
         * Runs on the main thread. A null result leaves the ContactInfo unchanged, and no notify
         * call follows, so the row keeps its placeholder until it is bound again.
         */
        protected void onUriLoaded(Uri uri) {
            if (uri != null) {
                contactInfo.setPhotoUri(uri);
            }
            super.onPostExecute(uri);
        }

    }

    /**
     * One element of the flat list: headers (type 0) use label and children, while entries (type
     * 1) use contactInfo.
     */
    public static class BlockListItem {

        public String label;
        public int type;
        /**
         * Non-null only while a header is collapsed, and then holds the entries removed from the
         * flat list, in their order.
         */
        public List<BlockListItem> children;
        public ContactInfo contactInfo;

        public BlockListItem() {
        }

        public BlockListItem(int type, String label, ContactInfo contactInfo) {
            this.type = type;
            this.label = label;
            this.contactInfo = contactInfo;
        }
    }

    /**
     * Holds a header's views and the item last bound to it, which the click listener uses to find
     * the header's current position.
     */
    private static class BlockListHeaderViewHolder extends RecyclerView.ViewHolder {

        public View headerView;
        public ImageView toggleButton;
        public TextView titleView;

        public BlockListItem item;

        public BlockListHeaderViewHolder(View v) {
            super(v);
            headerView = v;
            titleView = ((TextView)headerView.findViewById(R.id.header_title));
            toggleButton = ((ImageView)headerView.findViewById(R.id.btn_expand_toggle));
        }
    }
}
