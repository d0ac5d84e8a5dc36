package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Base {@link RecyclerView.Adapter} class to use with a {@link Cursor}.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    /**
     * True only while a cursor was set that was present and, via swapCursor, open.
     */
    protected boolean dataValid;
    protected int idColumnIndex;
    protected Cursor cursor;

    public CursorRecyclerViewAdapter(Context context, Cursor c) {
        setCursor(c);
    }

    public CursorRecyclerViewAdapter(Context context, Cursor cursor, boolean autoRequery) {
        setCursor(cursor);
    }

    /**
     * The cursor must have an "_id" column; getColumnIndexOrThrow throws IllegalArgumentException
     * otherwise. Stable ids are enabled, so item ids come from that column.
     */
    void setCursor(Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        this.dataValid = cursorPresent;
        this.idColumnIndex = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;

        setHasStableIds(true);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // Nothing is bound for a closed cursor or a position the cursor cannot move to.
        if (dataValid && cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(position)) {
                onBindViewHolder(holder, cursor);
            }
        }
    }

    public abstract void onBindViewHolder(VH vh, Cursor cursor);


    /**
     * Returns the cursor.
     */
    public Cursor getCursor() {
        return cursor;
    }


    /**
     * Moves the shared cursor and returns that same object. Any later move, such as a bind,
     * changes its position.
     */
    public Cursor getCursorAt(int index) {
        if (cursor != null && !cursor.isClosed())
            cursor.moveToPosition(index);
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null && !cursor.isClosed()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (hasStableIds() && dataValid && cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(idColumnIndex);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Change the underlying cursor to a new open cursor. If there is an existing cursor it will be
     * closed.
     */
    public void changeCursor(Cursor cursor) {
        // Null or closed cursors are ignored, so swapCursor(null) is the way to empty the adapter.
        if (cursor == null || cursor.isClosed())
            return;
        final Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor is <em>not</em>
     * closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor keeps changeCursor from closing a cursor still in
        // use.
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        // The rows shown so far, counted while the old cursor still backs the adapter.
        int oldCount = getItemCount();

        this.cursor = newCursor;
        if (newCursor != null && !newCursor.isClosed()) {
            this.idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
            this.dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            this.idColumnIndex = -1;
            this.dataValid = false;
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldCount);
        }

        return oldCursor;
    }


}
