/*
 * Callback that reports a chosen list item by its position.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

public interface CallLogDeleteListener {
    void onItemSelected(int position);
}
