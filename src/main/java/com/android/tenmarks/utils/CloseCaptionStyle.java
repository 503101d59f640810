/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.tenmarks.utils;

public class CloseCaptionStyle {
}
