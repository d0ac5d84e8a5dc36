package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.callblocker.util.VersionCompat;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsHelper;

import java.util.Locale;

/**
 * This lists contacts with a non-empty visible name and a phone number, optionally narrowed by a
 * search query. Selections go to the hosting activity, which onAttach requires to implement
 * OnContactsInteractionListener.
 */
public class ContactsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnContactsInteractionListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onContactSelected(Uri contactUri, String id, String key, String name, String image);
    }

    private OnContactsInteractionListener listener;

    // Defines a tag for identifying log entries
    private static final String TAG = "ContactsListFragment";
    private static final String STATE_PREVIOUSLY_SELECTED_KEY = "com.dravilix.mobilenumbertrackermap.SELECTED_ITEM";


    /**
     * These indices are positions in the projection below, so reordering the projection means
     * updating them. Slots 4 and 5 (sort key and HAS_PHONE_NUMBER) have no constant here.
     */
    public interface ContactsQuery {
        // An identifier for the loader
        final static int QUERY_ID = 1;

        // Column indices in the projection
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
        /**
         * Before Honeycomb the projection puts _ID in this slot, so code reading it as a thumbnail
         * URI then gets a contact id.
         */
        final static int PHOTO_THUMBNAIL_DATA = 3;

        // A content URI for the Contacts table
        final static Uri contentUri = ContactsContract.Contacts.CONTENT_URI;

        /**
         * onCreateLoader appends the encoded query to this URI, and the provider matches contacts
         * against that query.
         */
        final static Uri contactFilterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        final static String sortOrder = VersionCompat.isHoneycombOrLater()
                ? ContactsContract.Contacts.SORT_KEY_PRIMARY
                : ContactsContract.Contacts.DISPLAY_NAME;

        /**
         * This excludes rows with an empty display name, contacts outside visible groups, and
         * contacts whose HAS_PHONE_NUMBER is '0'. It is applied on top of the filter URI as well.
         */
        @SuppressLint("InlinedApi")
        final static String selection =
                (VersionCompat.isHoneycombOrLater()
                        ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                        : ContactsContract.Contacts.DISPLAY_NAME)
                        + "<>''" + " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1"
                        + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " != '0'"
                ;

        // The query projection (columns to fetch from the provider)
        @SuppressLint("InlinedApi")
        final static String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                (VersionCompat.isHoneycombOrLater()
                        ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                        : ContactsContract.Contacts.DISPLAY_NAME),
                VersionCompat.isHoneycombOrLater()
                        ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                        : ContactsContract.Contacts._ID,
                sortOrder,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };
    }


    // Default, untouched version of the list Adapter
    private ContactsAdapter adapter;

    // The filter string as specified in the call to applyQuery()
    private String query;

    // The number of the previously selected list item
    private int selectedItem = 0;

    private View fragmentView;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw Loader type delivers the result as Object. The cast relies on onCreateLoader
        // creating only CursorLoaders.
        updateCursor(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always call the super method first
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Instantiates a ContactsAdapter for providing the view for list items
        adapter = new ContactsAdapter(getActivity());

        // If a Fragment is recreated and a saved state is available, re-stores the previous selected
        // list item
        if (savedInstanceState != null) {
            // Restore the query and selected item
            query = savedInstanceState.getString(SearchManager.QUERY);
            // This defaults to 0 when the key is absent.
            selectedItem = savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the fragment layout
        fragmentView = inflater.inflate(R.layout.contact_list_fragment, container, false);
        return fragmentView;
    }


    /**
     * Blank input is turned into null so that "" and null both mean the unfiltered list. The
     * loader restarts only when the effective query changes. For example, null to "" does nothing,
     * "ab" to "ab" does nothing, and "ab" to null restarts.
     */
    private void applyQuery(String newQuery) {

        if (TextUtils.isEmpty(newQuery)) {
            newQuery = null;
        }

        // If the previous and new query are null there is no need to do anything
        if ((query != null || newQuery != null) && (query == null || !query.equals(newQuery))) {
            // Sets the new query string
            query = newQuery;
            // Restarts the loader to force a refresh with the new query filter

            getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the adapter for the list
        setListAdapter(adapter);
        // Sets up the OnItemClickListener

        getListView().setOnItemClickListener(this);

        // Sets list scrolling listener
        getListView().setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });

        // Only starts the loader when no item was previously selected
        if (selectedItem != 0) {
        } else {

            // Initializes the loader manager

            getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here at attach time keeps listener non-null for every later click callback.
            listener = (OnContactsInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-queries the provider with the current query, discarding the previous
        // cursor.
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
        adapter.notifyDataSetChanged();
    }


    /**
     * The list position is used directly as the cursor row, so positions must map one-to-one to
     * cursor rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // get the cursor from the adapter
        Cursor cursor = adapter.getCursor();

        // Moves to the Cursor row corresponding to the ListView item that was clicked
        cursor.moveToPosition(position);
        // A lookup URI pairs the row id with the lookup key, so the contact can still be resolved
        // if its row id changes.
        Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
                cursor.getString(ContactsQuery.LOOKUP_KEY));

        listener.onContactSelected(uri, Long.toString(cursor.getLong(ContactsQuery.ID)),
                cursor.getString(ContactsQuery.LOOKUP_KEY), cursor.getString(ContactsQuery.DISPLAY_NAME),
                cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA));

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the query is not empty
        if (!TextUtils.isEmpty(query)) {
            // Saves the current query string to the Bundle.
            outState.putString(SearchManager.QUERY, query);
            // This is saved only alongside a non-empty query. Without a query, onCreate falls back
            // to 0.
            outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView().getCheckedItemPosition());
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final CursorLoader cursorLoader;
        if (id == ContactsQuery.QUERY_ID) {
            // With no query the whole Contacts table is read. Otherwise the query is encoded and
            // appended as one path segment of the filter URI, so spaces or '/' in it stay inside
            // that segment.
            Uri contentUri = (query == null) ? ContactsQuery.contentUri :
                    Uri.withAppendedPath(ContactsQuery.contactFilterUri, Uri.encode(query));

            // Returns a new CursorLoader for querying the Contacts table
            cursorLoader = new CursorLoader(getActivity(), contentUri, ContactsQuery.projection, ContactsQuery.selection, null,
                    ContactsQuery.sortOrder);
        } else {
            // Unknown ids return null. Only QUERY_ID is passed to initLoader and restartLoader
            // here.
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
            cursorLoader = null;
        }
        return cursorLoader;
    }


    /**
     * For a row whose name contains the query, the match is highlighted and the number is hidden.
     * Other rows start a background lookup that fills in the number.
     */
    private class ContactsAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        private TextAppearanceSpan highlightSpan;
        ImageLoader imageLoader = ImageLoader.getInstance();

        public ContactsAdapter(Context context) {
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
            // One span instance is shared by every highlighted row.
            highlightSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHiglight);
        }

        /**
         * Identifies the start of the search string in the display name column of a Cursor row.
         * E.g. If displayName was "Adam" and search query (query) was "da" this would
         * return 1.
         *
         * @param displayName The contact display name.
         * @return The starting position of the filter string in the name string.
         */
        private int indexOfQuery(String displayName) {
            // The match is case-insensitive, lowercasing both sides in the default locale. It
            // returns -1 when there is no query, so bindView takes the plain branch. For example,
            // "Adam" with "DA" gives 1, and the highlight then spans indices 1 to 3.
            return !TextUtils.isEmpty(query) ? displayName.toLowerCase(Locale.getDefault()).
                    indexOf(query.toLowerCase(Locale.getDefault())) : -1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflate the list item view
            final View itemView = inflater.inflate(R.layout.item_pick_contact_list, parent, false);

            // Returns the root of the list item view as the object for the view holder
            final ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) itemView.findViewById(R.id.textview_contact_name);
            holder.numberView = (TextView) itemView.findViewById(R.id.textview_contact_number);
            holder.photoView = (ImageView) itemView.findViewById(R.id.imageview_contact_image);
            // Stores the ListItemViewHolder instance as a tag in the root view
            itemView.setTag(holder);

            return itemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Identifies the ViewHolder for this view
            final ViewHolder holder = (ViewHolder) view.getTag();

            // Gets the display name from the cursor
            String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);
            // Checks for the position of the query string in the name
            final int startIndex = indexOfQuery(displayName);

            // A value of -1 covers both "no query" and "query not found in this name".
            if (startIndex == -1) {
                // The query string does not match the contact display name

                // Sets the display name as the item name
                holder.nameView.setText(displayName);

                try {
                    int contactId = cursor.getInt(ContactsQuery.ID);
                    // The contact id goes to the task as a string, and the number view is filled
                    // in when the task finishes.
                    new ContactInfoTask(holder.numberView, cursor.getPosition()).execute(Integer.toString(contactId));
                } catch (Exception e) {
                }

                // With a query active, the number line stays hidden even though the lookup was
                // still started.
                if (TextUtils.isEmpty(query))
                    holder.numberView.setVisibility(View.VISIBLE);
                else
                    holder.numberView.setVisibility(View.GONE);

            } else {
                // The query string matches the contact display name
                // Text view that shows the name
                final SpannableString highlightedName = new SpannableString(displayName);
                // Sets the span to highlight the query
                highlightedName.setSpan(highlightSpan, startIndex, startIndex + query.length(), 0);
                holder.nameView.setText(highlightedName);
                holder.numberView.setVisibility(View.GONE);
            }

            // The placeholder is set first so a recycled row does not keep the previous contact's
            // photo while this thumbnail loads. Failure and cancel callbacks leave it in place.
            holder.photoView.setImageResource(R.drawable.ic_contact_nopicture);
            // The tag names the thumbnail this row shows now; a load finishing for an earlier
            // contact of a recycled row is dropped.
            holder.photoView.setTag(cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA));
            imageLoader.loadImage(cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA), new ImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (!TextUtils.equals(imageUri, (String) holder.photoView.getTag()))
                        return;
                    if (loadedImage != null) {
                        holder.photoView.setImageResource(R.drawable.ic_contact_nopicture);
                        holder.photoView.setImageBitmap(loadedImage);
                    } else {
                        holder.photoView.setImageBitmap(null);
                        holder.photoView.setImageResource(R.drawable.ic_contact_nopicture);
                    }

                }

                @Override
                public void onLoadingStarted(String arg0, View arg1) {

                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {

                }

            });

            // The row id stores the row's cursor position for the click listener below. It is
            // rewritten on every bind, so a recycled view carries the position it was last bound
            // to.
            view.setId(cursor.getPosition());

            // The row handles its own clicks, moving the adapter's current cursor to the stored
            // position and reporting the same values as onItemClick.
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // get the cursor from the adapter
                    Cursor cursor = ContactsAdapter.this.getCursor();

                    // Moves to the Cursor row corresponding to the ListView item that was clicked
                    cursor.moveToPosition(v.getId());
                    Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
                            cursor.getString(ContactsQuery.LOOKUP_KEY));

                    listener.onContactSelected(uri, Long.toString(cursor.getLong(ContactsQuery.ID)),
                            cursor.getString(ContactsQuery.LOOKUP_KEY), cursor.getString(ContactsQuery.DISPLAY_NAME),
                            cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA));
                }
            });
            Log.i(TAG, Long.toString(cursor.getLong(ContactsQuery.ID)));

        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Swaps the cursor and returns the old cursor
            return super.swapCursor(cursor);
        }

        @Override
        public int getCount() {
            // This reports 0 before the first load and after onLoaderReset has swapped in null.
            return getCursor() == null ? 0 : super.getCount();
        }

        /**
         * A class that defines fields for each resource ID in the list item layout. This allows
         * ContactsAdapter.newView() to store the IDs for a view once, instead of looking them up
         * each time @link ContactsAdapter.bindView() is called.
         */
        private class ViewHolder {
            TextView nameView;
            TextView numberView;
            ImageView photoView;
        }
    }


    /**
     * Results from loaders other than QUERY_ID are ignored. The replaced cursor is not closed
     * here, because the CursorLoader owns it.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // Swaps the new cursor into the adapter
            adapter.swapCursor(data);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // If the loader is the one managed by this fragment
        if (loader.getId() == ContactsQuery.QUERY_ID) {
            // Sets the adapter's Cursor to null
            adapter.swapCursor(null);
        }
    }

    /**
     * Sets the query
     *
     * @param query A query string
     */
    public void setSearchQuery(String query) {

        applyQuery(query);
    }

    /**
     * This resolves a contact id to a phone number and its info off the UI thread, then writes the
     * number into the row's number view on the UI thread.
     */
    private class ContactInfoTask extends AsyncTask<String, Void, MobileInfo> {
        private TextView numberView;
        private int position;

        public ContactInfoTask(TextView numberView, int position) {
            this.numberView = numberView;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MobileInfo doInBackground(String... params) {
            return loadCallerInfo(params);
        }

        @Override
        protected void onPostExecute(MobileInfo result) {
            showCallerInfo(result);
        }

        /**
         * This returns null when the id is empty, the contact has no number, normalization yields
         * nothing, the lookup finds nothing, or anything throws. Numbers starting with "+" skip
         * normalizeNumber.
         */
        protected MobileInfo loadCallerInfo(String... params) {
            final String contactId = params[0];

            MobileInfo info = null;
            try {
                if (!TextUtils.isEmpty(contactId)) {
                    String phoneNumber = ContactsHelper.getPhoneNumberByContactId(getActivity(), contactId);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        if (!phoneNumber.startsWith("+"))
                            phoneNumber = ContactsHelper.normalizeNumber(phoneNumber);
                        if (!TextUtils.isEmpty(phoneNumber)) {

                            // Get info by phone number
                            info = ContactHelper.lookupInfoByNumber(phoneNumber, getActivity());

                            if (info != null) {
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    // The result is stamped with the exact number used for the
                                    // lookup.
                                    info.setNumber(phoneNumber);
                                } else {
                                    info = null;
                                }
                            }

                        }

                    }

                }

            } catch (Exception e) {

            }

            return info;

        }

        protected void showCallerInfo(MobileInfo result) {
            // A result without a tel circle shows the unknown text, the same as a failed lookup.
            if (result != null && result.getTelCircle() != null) {
                // The number is written only while the position is still below the adapter's
                // current count, for example when a new query has not yet shrunk the list.
                if (position < adapter.getCount()) {
                    numberView.setText(result.getNumber());
                    numberView.setTag(result);
                }
            } else {
                numberView.setText(R.string.unknown_text);
            }

            super.onPostExecute(result);
        }
    }

}
