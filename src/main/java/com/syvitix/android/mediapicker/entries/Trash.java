/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvitix.android.mediapicker.entries;

public class Trash {}
