package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A cursor adapter that reports view type 1 for a row whose value in the
 * grouping column equals the value of the previous row, and 0 otherwise.
 */
public abstract class CursorRecyclerAdapter<V extends RecyclerView.ViewHolder> extends
		CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

	/**
	 * The name of the column to use for matching the associated data. If it
	 * is not null, it is used instead of {@link #defaultColumnIndex}.
	 */
	private String columnName;

	/**
	 * 0, by default. Index of the column to check for associated data
	 * grouping, used when {@link #columnName} is null.
	 */
	private int defaultColumnIndex = 0;

	/**
	 * A {@link CursorRecyclerAdapter} that supports sectioning data if
	 * needed, by grouping items under the supplied column name
	 * 
	 * @param columnName
	 *            The name of the column to use as a section identifier.
	 */

	public CursorRecyclerAdapter(Context context, Cursor cursor, String columnName) {

		super(context, cursor);
		this.columnName = columnName;
	}

	/**
	 * Moves the shared cursor to position, so anything reading the cursor afterwards sees that
	 * row. A null or closed cursor gives type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(position);

			boolean isSame = isSameAsPrevious(cursor);
			type = (isSame) ? 1 : 0;
		}
		return type;
	}

	public boolean isSameAsPrevious(Cursor cursor) {
		boolean isSame = false;

		// Any exception raised while reading the cursor ends up as false.
		try {
			if (cursor == null && cursor.isClosed()) {
				return isSame;
			}

			/**
			 * The first item in cursor should return false. Otherwise, if
			 * there's a null string at position 0 in the cursor, if(null ==
			 * null) //returns true.
			 */
			if (cursor.isFirst()) {
				return isSame;
			}

			// columnName takes precedence when set. A name missing from the cursor gives -1, and
			// the row then counts as different.
			int indexToCheck = defaultColumnIndex;
			if (columnName != null) {
				indexToCheck = cursor.getColumnIndex(columnName);
			}

			if (indexToCheck != -1) {
				// Steps back and then forward, so the cursor ends on the row it started on.
				cursor.moveToPrevious();

				String ref = cursor.getString(indexToCheck);

				cursor.moveToNext();
				String newValue = cursor.getString(indexToCheck);

				// A null previous value never matches, so consecutive null rows are not grouped.
				if (ref != null && ref.equals(newValue)) {
					isSame = true;
				}
			}
		} catch (Exception e) {
			// Swallow
		}
		return isSame;
	}

}
