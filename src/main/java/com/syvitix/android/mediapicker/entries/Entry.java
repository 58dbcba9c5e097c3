/*
 * A volatile field makes a value set on one thread visible to get() on another.
 */
package com.syvitix.android.mediapicker.entries;

/**
 * A value handed between threads.
 */
public class Entry<T> {
   private volatile T value;

   public Entry() {
   }

   public T get() {
      return this.value;
   }

   public void set(T value) {
      this.value = value;
   }
}
