/*
 * A checked exception type that adds nothing to Exception.
 */
package com.android.tenmarks.utils;

public class FatalParsingException extends Exception {
}
