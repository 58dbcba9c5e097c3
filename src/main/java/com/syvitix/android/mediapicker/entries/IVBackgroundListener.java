/*
 * Receives one float value each time a background value is updated.
 */
package com.syvitix.android.mediapicker.entries;

public interface IVBackgroundListener {
   void onUpdated(float value);
}
