/*
 * Wraps an abstract run() as a Runnable that checks a cancel flag when it executes, not when it is
 * scheduled. toRunnable and toOnceRunnable each create their wrapper lazily and return that same
 * instance on every later call.
 */
package com.syvitix.android.mediapicker.entries;

public abstract class CancellableRunnable {
   private boolean isCanceled = false;
   private Runnable runnable;
   private Runnable onceRunnable;

   public void cancel() {
      this.isCanceled = true;
   }

   public boolean getIsCanceled() {
      return this.isCanceled;
   }

   public abstract void run();

   /**
    * Sets isCanceled before calling run. After one execution, both this wrapper and the one from
    * toRunnable skip, and getIsCanceled reports true.
    */
   public Runnable toOnceRunnable() {
      if(this.onceRunnable == null) {
         this.onceRunnable = new Runnable() {
            public void run() {
               if(!CancellableRunnable.this.isCanceled) {
                  CancellableRunnable.this.isCanceled = true;
                  CancellableRunnable.this.run();
               }

            }
         };
      }

      return this.onceRunnable;
   }

   public Runnable toRunnable() {
      if(this.runnable == null) {
         this.runnable = new Runnable() {
            public void run() {
               if(!CancellableRunnable.this.isCanceled) {
                  CancellableRunnable.this.run();
               }

            }
         };
      }

      return this.runnable;
   }
}
