package com.android.tenmarks.widgets.keyboard;

import android.text.SpannableStringBuilder;
import android.util.Log;

/**
 * This class deals with the Android issues where on certain devices, certain
 * keys return blank (rather than, say, the backspace character to indicate a
 * need to delete more than one character).
 * 
 * Our setup is explained as follows: getSurroundingText() should return a
 * single character (say, "/"). From there, it can detect (whether based on
 * analyzing the offsets passed into deleteSurroundingText(), or simply from the
 * fact that the answer remained the same) that a deletion is required.
 * 
 * Therefore, its getEditable() should never return "".
 */

public class EditableAccommodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
    // NOTE: This could be any character maybe most unlikely to be typed.
    public static final CharSequence ONE_UNPROCESSED_CHARACTER = "/";

    /**
     * Package-private; only the input connection creates it.
     */
    EditableAccommodatingLatinIMETypeNullIssues(CharSequence source) {
        super(source);
    }

    // Keeps the content from becoming empty: a non-empty replacement becomes
    // the whole content, and a deletion leaves only the placeholder character.
    @Override
    public SpannableStringBuilder replace(int spannableStringStart, int spannableStringEnd,
            CharSequence replacementSequence, int replacementStart, int replacementEnd) {
        SpannableStringBuilder spannableStringBuilder = null;
        Log.d(">>issue", "replace");

        // A non-empty replacement discards everything and keeps only the new text.
        if (replacementEnd > replacementStart) {
            // Probably copy/paste
            super.replace(0, length(), "", 0, 0);
            spannableStringBuilder = super.replace(0, 0, replacementSequence, replacementStart,
                    replacementEnd);
        } else if (spannableStringEnd > spannableStringStart) {
            // Probably cut
            super.replace(0, length(), "", 0, 0);
            // After a deletion the placeholder is put back, so the content is never empty and the
            // next backspace still has a character to remove.
            spannableStringBuilder = super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
        } else {
            // An empty replacement over an empty range passes through unchanged.
            spannableStringBuilder = super.replace(spannableStringStart, spannableStringEnd,
                    replacementSequence, replacementStart, replacementEnd);
        }
        return spannableStringBuilder;
    }
}
