/*
 * Lists the blocked contacts held in CallLogDatabase in a RecyclerView and lets the user select
 * rows to delete, call or text them. onResume loads the cursor from database.getContacts into the
 * inner adapter. The adapter keeps the selected positions in a SparseBooleanArray and reports taps
 * and long presses back to this activity through OnItemClickListener. A long press starts
 * selection, later taps toggle rows while selectionMode is non-null, and toggleSelection switches
 * the header icons to match. Deleting, pressing back with a selection, or calling a contact with
 * no usable number clears the selection and restores the add icon.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.adapter.CursorRecyclerViewAdapter;
import com.dravilix.mobilenumbertrackermap.adapter.OnItemClickListener;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

import java.util.ArrayList;

public class BlockedNumberListActivity extends Activity implements
        View.OnClickListener, OnItemClickListener  {

    private RecyclerView blockedList;

    private Context context;

    private CallLogDatabase database;

    private BlockedNumberAdapter adapter;

    /**
     * Header icons whose visibility is always set as a group: with no selection only addButton
     * shows, with one selected row delete, call and message show, and with several only delete
     * shows.
     */
    private ImageView deleteButton, addButton, callButton, messageButton;

    /**
     * Null means no selection is in progress; it becomes "multiSelection" while at least one row
     * is selected, and only its null-ness is ever checked.
     */
    private String selectionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_number_list);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        deleteButton = (ImageView) findViewById(R.id.imageview_delete_blocked_contact);
        addButton = (ImageView) findViewById(R.id.imageview_add_block_contacts);
        callButton = (ImageView) findViewById(R.id.imageview_call_blocked_contact);
        messageButton = (ImageView) findViewById(R.id.imageview_message_blocked_contact);

        context = this;
        database = new CallLogDatabase(context);

        // The list, adapter and ads are set up only above GINGERBREAD_MR1; on older versions the
        // activity finishes with a toast and the adapter stays null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The adapter is created with no cursor and gets its data in onResume.
            adapter = new BlockedNumberAdapter(getBaseContext());
            blockedList = (RecyclerView) findViewById(R.id.recyclerview_blocked_call_log_list);
            blockedList.setLayoutManager(new LinearLayoutManager(this));
            blockedList.setAdapter(adapter);
            // Routes row taps and long presses from the view holders to onClick(View, int) and
            // onItemLongClick below.
            adapter.setListener(this);
            if(AdSettings.isAdEnabled(getApplication())) {
                AdSettings.showInterstitialAd();
            }
            NativeAdHelper.showEndAd((LinearLayout)findViewById(R.id.adViewBottom), this);
        } else {
            finish();
            Toast.makeText(this, R.string.unabel_to_load_Screen,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // The closing transition is applied only above HONEYCOMB.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {

    }

    public void onClickAddBlockContacts(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AddBlockContactActivity.class);
        startActivity(intent);
    }

    /**
     * Walks the selection from its highest position down, because SparseBooleanArray keys are
     * sorted ascending and each delete requeries the cursor; with positions 1 and 3 selected, row
     * 3 goes first so row 1 has not shifted when it is read. Column 1 of each row is the id passed
     * to deleteContact.
     */
    public void onClickDeleteBlockedContact(View view) {
        SparseBooleanArray selected = adapter.getSelectedPositions();
        Cursor cursor;
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                cursor = adapter.getCursorAt(selected.keyAt(i));
                String contactId = cursor.getString(1);
                database.deleteContact(contactId);
                adapter.refresh(contactId);
                addButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                messageButton.setVisibility(View.GONE);
            }
        }
        // The selection is dropped only after the loop, since its positions no longer match the
        // requeried cursor.
        adapter.clearSelection();
        selectionMode = null;

    }

    @Override
    public void onBackPressed() {
        // With rows selected, back only cancels the selection and resets the icons; with none, it
        // shows an interstitial when ads are enabled and then leaves the screen.
        if (adapter.getSelectedCount() > 0) {
            addButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            adapter.clearSelection();
            selectionMode = null;
        } else {
            if(AdSettings.isAdEnabled(getApplication())) {
                AdSettings.showInterstitialAd();
            }
            super.onBackPressed();
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Works only with exactly one selected row. Column 2 is used as the number only if it is all
     * digits or contains '+', so "Alice" is dropped and "+1 555 0100" is kept; otherwise the first
     * phone of the contact from queryPhoneNumbers is used.
     */
    public void onClickCallBlockedContact(View view) {
        SparseBooleanArray selected = adapter.getSelectedPositions();
        if (selected.size() != 1) {
            Toast.makeText(getBaseContext(),
                    R.string.unable_to_call, Toast.LENGTH_SHORT).show();
            return;
        }
        Cursor cursor = adapter.getCursorAt(selected.keyAt(0));
        String contactId = cursor.getString(1);

        String number = cursor.getString(2);
        number = number == null ? null : TextUtils.isDigitsOnly(number) || number.contains("+") ? number : null;

        if (TextUtils.isEmpty(number)) {
            ArrayList<String> phones = queryPhoneNumbers(contactId);
            number = (phones != null && phones.size() > 0) ? phones.get(0)
                    : null;
        }

        try {
            // A missing number, or the literal text "null", is treated as a contact that no longer
            // exists: it is removed from the blocked list and the selection and icons are reset.
            if (number != null && !number.equalsIgnoreCase("null")) {
                // ACTION_CALL places the call at once rather than opening the dialer, which needs
                // the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
            } else {
                database.deleteContact(contactId);
                adapter.refresh(contactId);
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                addButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                messageButton.setVisibility(View.GONE);
                selectionMode = null;
                Toast.makeText(getBaseContext(),R.string.contact_does_not_exist, Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), R.string.call_not_possible,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads every Phone row whose CONTACT_ID equals the given id and collects its NUMBER in cursor
     * order; a contact with no phones yields an empty list, which the callers treat as no number.
     */
    public ArrayList<String> queryPhoneNumbers(String contactId) {
        ContentResolver contentResolver = getContentResolver();
        ArrayList<String> phoneNum = new ArrayList<>();
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        while (cursor.moveToNext()) {
            String phone = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNum.add(phone);
        }
        cursor.close();
        return phoneNum;
    }

    /**
     * Resolves the number the same way as onClickCallBlockedContact, but unlike a call it still
     * opens the message screen when no number is found and never deletes the contact.
     */
    public void onClickMessageBlockedContact(View view) {
        SparseBooleanArray selected = adapter.getSelectedPositions();
        if (selected.size() != 1) {
            Toast.makeText(getBaseContext(),
                    R.string.unable_to_send_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        Cursor cursor = adapter.getCursorAt(selected.keyAt(0));
        String contactId = cursor.getString(1);

        String number = cursor.getString(2);
        number = number == null ? null : TextUtils.isDigitsOnly(number) || number.contains("+") ? number : null;

        if (TextUtils.isEmpty(number)) {
            ArrayList<String> phones = queryPhoneNumbers(contactId);
            number = (phones != null && phones.size() > 0) ? phones.get(0)
                    : null;
        }

        try {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            smsIntent.setType("vnd.android-dir/mms-sms");
            // With no number the message screen opens with no recipient rather than "null".
            smsIntent.setData(Uri.parse("sms:" + (number == null ? "" : number)));
            startActivity(smsIntent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(),
                    R.string.unable_to_send_msg_label,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips one row, then sets the icons from the new count: 1 selected shows delete, call and
     * message; 2 or more show only delete; 0 brings back only add.
     */
    private void toggleSelection(int position) {
        adapter.toggleItem(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems) {
            deleteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            if (adapter.getSelectedCount() <= 1) {
                callButton.setVisibility(View.VISIBLE);
                messageButton.setVisibility(View.VISIBLE);
            } else {
                callButton.setVisibility(View.GONE);
                messageButton.setVisibility(View.GONE);
            }
        } else {
            deleteButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so contacts added through AddBlockContactActivity
        // appear when the user comes back.
        super.onResume();
        // Only a non-empty cursor is swapped in, and the one it replaces is closed; an empty
        // result is closed and leaves the adapter's current cursor in place. The progress bar is
        // hidden either way.
        Cursor blockedNumberCursor = database.getContacts();
        if (blockedNumberCursor != null && blockedNumberCursor.moveToFirst()) {
            adapter.changeCursor(blockedNumberCursor);
            findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);

        } else {
            if (blockedNumberCursor != null)
                blockedNumberCursor.close();
            findViewById(R.id.ll_progress_bar).setVisibility(View.GONE);

        }

    }

    /**
     * A plain tap changes the selection only once a long press has started selection mode; outside
     * it, taps do nothing.
     */
    @Override
    public void onClick(View v, int position) {
        if (selectionMode != null) {
            toggleSelection(position);
            if (adapter.getSelectedCount() > 0)
                selectionMode = "multiSelection";
            else
                selectionMode = null;
        }

    }

    /**
     * A long press always toggles its row, so long-pressing the only selected row deselects it and
     * ends selection mode.
     */
    @Override
    public void onItemLongClick(View v, int position) {
        toggleSelection(position);
        if (adapter.getSelectedCount() > 0)
            selectionMode = "multiSelection";
        else
            selectionMode = null;

    }


    /**
     * Binds rows from the blocked-contacts cursor and keeps the selection keyed by row position;
     * the activity reads and clears that selection through the methods below.
     */
    private class BlockedNumberAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
        private OnItemClickListener listener;
        ImageLoader imageLoader = ImageLoader.getInstance();
        private SparseBooleanArray selectedPositions = new SparseBooleanArray();
        private LayoutInflater inflater;

        public BlockedNumberAdapter(Context context) {
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Requeries the current cursor and redraws every row; any exception from the requery is
         * swallowed and the list stays as it was.
         */
        public void refresh(String mobileNumber) {
            try {
                this.getCursor().requery();
                notifyDataSetChanged();
            } catch (Exception ex) {
            }
        }

        public void setListener(OnItemClickListener callback) {
            listener = callback;
        }

        /**
         * Positions not in the map read as false, so the first toggle selects a row and the second
         * deselects it.
         */
        public void toggleItem(int position) {
            setItemSelected(position, !selectedPositions.get(position));
        }

        public void clearSelection() {
            // A fresh map replaces the old one, so an array returned earlier by
            // getSelectedPositions keeps its old entries.
            selectedPositions = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /**
         * Deselected positions are deleted, not stored as false, so the map's size is exactly the
         * selected count that getSelectedCount returns.
         */
        public void setItemSelected(int position, boolean selected) {
            if (selected)
                selectedPositions.put(position, selected);
            else
                selectedPositions.delete(position);
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return selectedPositions.size();
        }

        public SparseBooleanArray getSelectedPositions() {
            // Returns the live map, not a copy; later toggles show up in it.
            return selectedPositions;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            try {
                // Rows bound while the cursor is missing or closed are left as they are.
                if (cursor == null || cursor.isClosed())
                    return;
                final BlockedNumberViewHolder holder = (BlockedNumberViewHolder) viewHolder;

                // Column 5, the thumbnail URI, is the key given to imageLoader.loadImage; column 2 is
                // shown as the row's text.
                String thumbUri = cursor.getString(5);
                String displayName = cursor.getString(2);

                holder.nameView.setText(displayName);

                // The placeholder goes in first so a recycled row never shows the previous
                // contact's photo while the new one loads.
                holder.photoView.setImageResource(R.drawable.ic_contact_nopicture);
                // A load finishing for the earlier entry of a recycled row is dropped.
                holder.photoView.setTag(thumbUri);

                imageLoader.loadImage(thumbUri,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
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
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                          FailReason failReason) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });

                // Highlight the selected item.
                if (selectedPositions.get(cursor.getPosition())) {
                    // The selection is looked up by the cursor's current row position.
                    holder.itemView.setBackgroundColor(0x9934b5e4);
                } else {
                    holder.itemView.setBackgroundColor(BlockedNumberListActivity.this.getResources()
                            .getColor(R.color.colorWhite));
                }
            } catch (Exception e) {
            }

        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            return super.swapCursor(cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(
                    R.layout.row_blocked_number_list, parent, false);
            BlockedNumberViewHolder holder = new BlockedNumberViewHolder(
                    convertView);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.textview_contact_name);
            holder.photoView = (ImageView) convertView
                    .findViewById(R.id.imageview_contact_image);
            // This overwrites the tag set in the BlockedNumberViewHolder constructor, so the row
            // view's tag ends up being the holder.
            convertView.setTag(holder);
            return holder;
        }

        private class BlockedNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnLongClickListener {

            TextView nameView;

            ImageView photoView;

            public BlockedNumberViewHolder(View view) {
                super(view);
                view.setTag(view);
                // The holder itself handles both gestures and forwards them to the adapter's
                // listener.
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition gives the row's current position; with no listener set,
                    // taps are ignored.
                    listener.onClick(view, getAdapterPosition());
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onItemLongClick(v, getAdapterPosition());
                // Returning true consumes the long press, so the same gesture does not also fire
                // onClick.
                return true;
            }
        }
    }
}
