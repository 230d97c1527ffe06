/*
 * Declares a single callback that receives the clicked drawer position as an int.
 */
package com.torlalin.carbeep.interfaces;

public interface OnDrawerClickListener {
    public void onDrawerItemClick(int position);
}
