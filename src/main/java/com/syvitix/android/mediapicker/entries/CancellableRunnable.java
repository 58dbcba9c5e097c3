package com.syvitix.android.mediapicker.entries;

public abstract class CancellableRunnable {
   private boolean isCanceled = false;
   private Runnable runnable;

   public void cancel() {
      this.isCanceled = true;
   }

   public boolean getIsCanceled() {
      return this.isCanceled;
   }

   public abstract void run();

   public Runnable toOnceRunnable() {
      if(this.runnable == null) {
         this.runnable = new Runnable() {
            public void run() {
               if(!CancellableRunnable.this.isCanceled) {
                  CancellableRunnable.this.isCanceled = true;
                  CancellableRunnable.this.run();
               }

            }
         };
      }

      return this.runnable;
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
