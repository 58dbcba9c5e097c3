/*
 * Receives the current zoom together with its maximum and minimum bounds.
 */
package com.syvitix.android.mediapicker.entries;

public interface IVZoomListener {
   void onZoomChanged(float zoom, float max, float min);
}
