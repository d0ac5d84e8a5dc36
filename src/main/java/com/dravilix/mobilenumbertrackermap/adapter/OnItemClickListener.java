/*
 * Callback for a tap or long press on a list row at a position.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.view.View;

public interface OnItemClickListener {

	public void onClick(View view, int position);

	public void onItemLongClick(View view, int position);

}
