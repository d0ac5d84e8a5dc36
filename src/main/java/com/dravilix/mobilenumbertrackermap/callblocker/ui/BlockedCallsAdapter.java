/*
 * Shows call log entries as a list of blocked calls. populateFromCursor turns each cursor row into
 * a CallLogEntry and adds it to the adapter. getView reuses or inflates a row, keeps its child
 * views in a holder stored as the row's tag, and bindRow then fills them. Contact photos come from
 * the shared ContactImageLoader. Each photo view is tagged with its number, so a late load shows
 * only on a row that still holds that number.
 */
package com.dravilix.mobilenumbertrackermap.callblocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;
import com.dravilix.mobilenumbertrackermap.model.CallLogEntry;

public class BlockedCallsAdapter extends ArrayAdapter<CallLogEntry> {

    /**
     * Gives contact photos keyed by phone number and is used for every row bound here.
     */
    private ContactImageLoader photoLoader;
    private Context context;
    private Resources resources;


    public BlockedCallsAdapter(Context context, ContactImageLoader photoLoader, boolean usePhotos) {
        super(context, 0);

        this.context = context;
        // Resources are fetched once and reused for the strings and colors each bind needs.
        this.resources = this.context.getResources();
        this.photoLoader = photoLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Only a newly inflated row gets a holder; a recycled convertView already has one in its
        // tag, which bindRow casts back.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.list_row_blocked_call_log, null);
            BlockedCallViewHolder holder = new BlockedCallViewHolder(row);
            row.setTag(holder);
        }

        bindRow(position, row);

        return row;
    }

    public void populateFromCursor(Cursor cursor) {
        // An empty cursor returns before clear(), so the entries already shown stay; otherwise the
        // list is replaced by the cursor's rows in order.
        if (cursor.moveToFirst()) {
            clear();
            do {
                CallLogEntry e = CallLogDatabase.readCallLogEntry(cursor);
                add(e);
            } while (cursor.moveToNext());
        }
    }

    private void bindRow(int position, View row) {
        final BlockedCallViewHolder holder = (BlockedCallViewHolder) row.getTag();

        CallLogEntry entry = getItem(position);

        // A new listener is set on each bind, so a recycled row never keeps an old one; it ignores
        // the entry and always opens the blocked-number list.
        holder.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, BlockedNumberListActivity.class));
            }
        });
        // A null or empty name shows the unknown string instead of a blank row.
        holder.nameView.setText((entry.name == null || "".equals(entry.name)) ? resources.getString(R.string.unknown) : entry.name);

        // A date of 0 means no call time is known; any other value is shown relative to now, such
        // as "10 minutes ago".
        if (entry.date == 0) holder.lastCallTimeView.setText(resources.getString(R.string.not_contacted));
        else
            holder.lastCallTimeView.setText(DateUtils.getRelativeTimeSpanString(entry.date));


        holder.numberView.setText(entry.number);

        // A count of 3 shows as "(3)".
        holder.callCountView.setText("(" + entry.count + ")");
        holder.callCountView.setTextColor(colorForType(entry.type));


		/**
         * Show Contact's Image
		 */
        holder.photoView.setTag(entry.number);

        // The callback applies a loaded image only if the photo view's tag still equals that
        // number, so a recycled row never shows an earlier contact's photo.
        Drawable photo = photoLoader.loadImage(entry.number, new ContactImageLoader.ImageCallback() {
            public void onImageLoaded(Drawable imageDrawable, String imageUrl) {
                if (imageUrl != null && imageUrl.equals(holder.photoView.getTag())) {
                    holder.photoView.setImageDrawable(imageDrawable);
                }
            }
        });

        // The drawable returned now is shown at once; the callback may replace it later.
        holder.photoView.setImageDrawable(photo);

    }

    /**
     * Outgoing, incoming and missed calls map to the same primary color; any other type returns 0.
     */
    private int colorForType(int type) {
        int color = 0;
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE:
                color = resources.getColor(R.color.colorPrimary);
                break;
            case CallLog.Calls.INCOMING_TYPE:
                color = resources.getColor(R.color.colorPrimary);
                break;
            case CallLog.Calls.MISSED_TYPE:
                color = resources.getColor(R.color.colorPrimary);
                break;
        }
        return color;
    }

    /**
     * Holds the row's child views, looked up once at inflation, so binding needs no findViewById
     * calls.
     */
    private class BlockedCallViewHolder {
        public final TextView lastCallTimeView;
        public final TextView nameView;
        public final TextView numberView;
        public final TextView callCountView;
        public final ImageView photoView;
        public final ImageView blockButton;


        public BlockedCallViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.textview_contact_name);
            lastCallTimeView = (TextView) view.findViewById(R.id.textview_number_last_call_time);
            numberView = (TextView) view.findViewById(R.id.textview_contact_number);
            callCountView = (TextView) view.findViewById(R.id.textview_call_count);
            photoView = (ImageView) view.findViewById(R.id.imageview_contact_image);
            blockButton = (ImageView) view.findViewById(R.id.button_block_number);
        }
    }
}
