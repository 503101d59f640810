/*
 * Picks a praise message by score percentage and fills in the logged-in user's first name with
 * String.format. A score of 80 or more gives great job, 60 up to below 80 gives good try, and
 * anything else, including negatives and NaN, gives nice try; for example, 79.9 gives good try.
 * The overload looks the string up through ResourceUtils with a Spanish flag.
 */
package com.android.tenmarks.utils;

import android.content.Context;

import com.android.tenmarks.R;

public class AppreciationUtils {
    public static String getAppreciationLabel(Context context, float percentage) {
        String label = null;
        if (percentage >= 80f) {
            label = context.getString(R.string.summary_label_great_job);
        } else if (percentage >= 60 && percentage < 80) {
            label = context.getString(R.string.summary_label_good_try);
        } else {
            label = context.getString(R.string.summary_label_nice_try);
        }

        return String.format(label, LoginUtils.getFirstName());
    }

    public static String getAppreciationLabel(Context context, float percentage,
            boolean inSpanish) {
        String label = null;
        if (percentage >= 80f) {
            label = ResourceUtils.getResourceString(context, inSpanish, R.string.summary_label_great_job);
        } else if (percentage >= 60 && percentage < 80) {
            label = ResourceUtils.getResourceString(context, inSpanish, R.string.summary_label_good_try);
        } else {
            label = ResourceUtils.getResourceString(context, inSpanish, R.string.summary_label_nice_try);
        }

        return String.format(label, LoginUtils.getFirstName());
    }
}
