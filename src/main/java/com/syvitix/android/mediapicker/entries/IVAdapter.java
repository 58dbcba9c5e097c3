/*
 * Supplies image entries by position, along with a count and a per-position availability check.
 */
package com.syvitix.android.mediapicker.entries;

public abstract class IVAdapter {
   public abstract int getCount();

   public abstract ImageEntry getItemAt(int position);

   public abstract boolean isPositionAvailable(int position);
}
