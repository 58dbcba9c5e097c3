/*
 * Receives a prepare-to-dismiss notification and a dismiss notification.
 */
package com.syvitix.android.mediapicker.entries;

public interface IVDismissListener {
   void onDismiss();

   void onPrepareDismiss();
}
