/*
 * RecyclerView adapter that shows ContactInfo items as rows with name, number, photo and location,
 * plus a map icon. When an item has no cached place, LookupTask resolves its phone number from the
 * contact id held in the email field. It then looks up the place through ContactHelper and writes
 * the number, place text and coordinates back into the item, so later binds skip the lookup.
 * numberView's tag marks which item a recycled row currently shows; a finished lookup for any
 * other item is dropped. Row clicks open NumberDetailScreen and map clicks open
 * FullScreenMapActivity. Starred items render as empty, unclickable rows.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.FullScreenMapActivity;
import com.dravilix.mobilenumbertrackermap.NumberDetailScreen;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String lastCity;
    private String lastPhoneNumber;
    private Uri lastImageUri;
    private List<ContactInfo> items;
    /**
     * Used to start the detail and map screens and as the context for contact and location
     * queries.
     */
    private final Activity activity;

    public ContactListAdapter(Activity activity, List<ContactInfo> items,
                              ContactImageLoader imageLoader) {
        super();
        this.items = items;
        this.activity = activity;
    }


    @Override
    public int getItemViewType(int position) {

        // Only one row layout exists, so every position uses type 0.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // based on the view type, we need to check upon the layout and view holder to be returned
        View view;


        LayoutInflater vi = (LayoutInflater) viewGroup.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        switch (type) {
            case 0:
                view = vi.inflate(R.layout.contact_list_item, viewGroup, false);
                break;
            default:
                view = vi.inflate(R.layout.contact_list_item, viewGroup, false);
        }
        // The holder keeps no references; views are looked up again on every bind.
        return new RecyclerView.ViewHolder(view) {
        };


    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        View itemLayoutView = holder.itemView;
        TextView textViewContactName = (TextView) itemLayoutView.
                findViewById(R.id.textview_contact_name);
        final TextView numberView = (TextView) itemLayoutView.
                findViewById(R.id.textview_contact_number);
        final TextView locationView = (TextView) itemLayoutView.
                findViewById(R.id.textview_contact_location);
        final ImageView contactImageView = (ImageView) itemLayoutView.findViewById(R.id.imageview_contact_image);

        final ImageView mapView = (ImageView) itemLayoutView.findViewById(R.id.imageView_map_view);
        // Marks the item this row view shows now, so a lookup started for an earlier item leaves
        // the view alone.
        numberView.setTag(items.get(position));

        // Starred items hide every view in the row and get no map or lookup handling.
        if (items.get(position) != null && items.get(position).isStarred()) {


            // ad entries hide all contact views
            contactImageView.setVisibility(View.GONE);
            textViewContactName.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
            numberView.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);

        } else {
            // The number view is not made visible here; it shows only once a number is known,
            // either from the item or from the lookup.
            mapView.setVisibility(View.VISIBLE);
            contactImageView.setVisibility(View.VISIBLE);
            textViewContactName.setVisibility(View.VISIBLE);
            locationView.setVisibility(View.VISIBLE);
            if (items.get(position).getName() != null)
                textViewContactName.setText(items.get(position).getName());
            if (items.get(position).getAddress() != null) {
                lastPhoneNumber = items.get(position).getAddress();
                //showing the number inside the list.
                numberView.setText(items.get(position).getAddress());
                numberView.setVisibility(View.VISIBLE);
            } else {
                // No number yet: none of an earlier row's either.
                numberView.setText("");
            }
            if (items.get(position).getPhotoUri() != null) {
                contactImageView.setImageURI(items.get(position).getPhotoUri());
            } else {
                contactImageView.setImageResource(R.drawable.icons15_4);
            }
            // setImageURI can leave no drawable when the URI cannot be loaded, so the default icon
            // is set again.
            if (contactImageView.getDrawable() == null) {
                contactImageView.setImageResource(R.drawable.icons15_4);
            }
            // The placeholder stays until the cached place below or the finished lookup replaces
            // it.
            locationView.setText(R.string.loading_dialoge);

            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, FullScreenMapActivity.class);


                    // Stored coordinates are used when both are present. Otherwise the map icon's
                    // tag, set by applyLookupResult, supplies them. If neither exists, the map
                    // opens with no extras.
                    if (items == null || items.get(position) == null || items.get(position).getLatitude() == null || items.get(position).getLongitude() == null) {
                        //no stored coordinates: use the lookup result kept as the view's tag
                        MobileInfo info = (MobileInfo) v.getTag();

                        if (info != null) {
                            intent.putExtra("latitude", info.getLat());
                            intent.putExtra("longitude", info.getLon());
                            intent.putExtra("city", info.getCity());
                        }
                    } else {
                        intent.putExtra("latitude", items.get(position).getLatitude());
                        intent.putExtra("longitude", items.get(position).getLongitude());
                        intent.putExtra("city", items.get(position).getTag());
                    }


                    activity.startActivity(intent);
                }
            });


            // A non-null tag means the lookup already ran for this item. Otherwise the item's
            // contact id (kept in email) is passed to the task.
            if (items.get(position).getTag() != null) {
                locationView.setText(items.get(position).getTag());

            } else {

                // Each bind without a cached place starts a new lookup, so a row scrolled back
                // into view before its earlier lookup finished runs it again.
                LookupTask lookupTask = new LookupTask(locationView, numberView, position, mapView);
                lookupTask.execute(new String[]{items.get(position).getEmail()});


            }


        }
        // The click sends only this item's own number and place; without a place the detail
        // screen looks it up.
        itemLayoutView.setOnClickListener(new View.OnClickListener() {
            // Lives as long as this listener, which each bind replaces; a missing name on click
            // keeps the value from an earlier click on the same binding.
            private String contactName;

            @Override
            public void onClick(View v) {
                if (items.get(position) != null && items.get(position).isStarred()) {
                    // ad entries are not clickable
                } else {
                    lastPhoneNumber = items.get(position).getAddress();
                    // Numbers already starting with "+" are passed on as they are; others are
                    // normalized first.
                    if (lastPhoneNumber != null && !lastPhoneNumber.startsWith("+"))
                        lastPhoneNumber = ContactsHelper.normalizeNumber(lastPhoneNumber);
                    if (items.get(position).getName() != null) {
                        contactName = items.get(position).getName();
                    }

                    if (items.get(position).getPhotoUri() != null) {
                        lastImageUri = items.get(position).getPhotoUri();
                    }
                    // Null when no lookup has finished yet; the detail screen then looks the place
                    // up itself.
                    lastCity = items.get(position).getTag();
                    if (items.get(position).getTag() != null) {

                        locationView.setText(items.get(position).getTag());
                    } else {

                        // The lookup runs asynchronously; the intent below carries no place.
                        LookupTask lookupTask = new LookupTask(locationView, numberView, position, mapView);
                        lookupTask.execute(new String[]{items.get(position).getEmail()});


                    }


                    // Only numbers of 10 or more characters open the detail screen; a null or
                    // shorter number opens nothing, though a lookup may still have been started
                    // above.
                    if (lastPhoneNumber != null && lastPhoneNumber.length() >= 10) {

                        Intent intent = new Intent(activity, NumberDetailScreen.class);
                        intent.putExtra("textviewContactName", contactName);
                        intent.putExtra("phoneNumber", lastPhoneNumber);
                        intent.putExtra("contactLocation", lastCity);

                        activity.startActivity(intent);
                    }
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        // The list must not be null; its size is the row count, including starred entries.
        return items.size();
    }

    public void setItems(ArrayList<ContactInfo> items) {
        // Only swaps the list reference; no notify call is made here.
        this.items = items;
    }

    /**
     * doInBackground runs the contact and location queries off the main thread; onPostExecute
     * applies the result on the main thread, where touching the views is allowed.
     */
    private class LookupTask extends AsyncTask {

        private TextView locationView;
        private int position;
        private TextView numberView;
        private ImageView imageView;


        @Override
        protected Object doInBackground(Object[] params) {
            return lookupNumber((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyLookupResult((MobileInfo) o);
        }

        public LookupTask(TextView locationView, TextView numberView, int position, ImageView imageView) {
            super();
            this.locationView = locationView;
            this.position = position;
            this.numberView = numberView;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * value[0] is the contact id. The number found for it is normalized unless it starts with
         * "+", and the lookup result carries that number back for the row.
         */
        protected MobileInfo lookupNumber(String... value) {

            //getting the number from the phone contact
            String number = ContactsHelper.getPhoneNumberByContactId(activity, value[0]);

            if (number != null && !number.startsWith("+"))
                number = ContactsHelper.normalizeNumber(number);
            MobileInfo info = ContactHelper.lookupInfoByNumber(number, activity);
            info.setNumber(number);

            return info;

        }

        /**
         * Runs on the main thread once the lookup finishes.
         */
        protected void applyLookupResult(MobileInfo info) {
            // A row view rebound to another item meanwhile is left alone; this item is looked up
            // again when it is next shown.
            if (position >= items.size() || numberView.getTag() != items.get(position))
                return;
            // The row keeps and shows its own number, whether or not a place was found. The size
            // check guards against the list having shrunk, for example through setItems, while
            // the task ran.
            if (info != null && position < items.size()) {
                items.get(position).setAddress(info.getNumber());
                if (info.getNumber() != null) {
                    numberView.setText(info.getNumber());
                    numberView.setVisibility(View.VISIBLE);
                }
            }
            if (info != null && info.getTelCircle() != null) {

                if (position < items.size()) {
                    // The list shows "City, Circle" with a space after the comma, and this text
                    // becomes the item's cached place.
                    String txt = (info.getCity() != null ? info.getCity() + ", " : "");
                    txt += info.getTelCircle();
                    items.get(position).setTag(txt);
                    locationView.setText(txt);
                    // Stored on the location view; the map icon's click handler reads the icon's
                    // own tag, set below.
                    locationView.setTag(info);
                    items.get(position).setLatitude(info.getLat());
                    items.get(position).setLongitude(info.getLon());

                }
            } else {
                // Shown when no circle was found; the item's tag stays null, so the next bind
                // looks it up again.
                locationView.setText(R.string.unknown_text);

            }
            //presence of the info indicates we have a map view
            if (info != null)
                imageView.setTag(info);

            // Passes the result to AsyncTask's own onPostExecute after the views are updated.
            super.onPostExecute(info);
        }
    }

}
