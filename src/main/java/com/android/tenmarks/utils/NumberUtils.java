package com.android.tenmarks.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.math.BigDecimal;

public class NumberUtils {

    /**
     * Rounds half up to decimalPlaces and drops the fraction when the result is whole: 87.456f
     * with 1 place gives "87.5%", 99.96f gives "100%". new BigDecimal(float) uses the exact binary
     * value, so 1.005f with 2 places rounds down to "1%".
     */
    public static String getFormattedPercentage(float value, int decimalPlaces) {
        float changed = new BigDecimal(value).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).floatValue();

        return changed == (int) changed ? String.format("%d", (int) changed)
                .concat("%") : changed + "%";
    }

    public static String getFormattedFloat(float value, int decimalPlaces) {
        // Whole values print without decimals: 3.0f gives "3", 2.5f with 2 places gives "2.50".
        // String.format uses the default locale, so the decimal separator can vary.
        if (value == (int) value) {
            return String.format("%d", (int) value);
        } else {
            final String format = "%." + decimalPlaces + "f";
            return String.format(format, value);
        }
    }


    /**
     * Bands are below 60, 60 up to 80, and 80 or more. NaN fails both comparisons and gets the top
     * band's color.
     */
    public static int getPercentageColor(float percentage) {
        return percentage < 60 ? Color.parseColor("#c34336")
                : (percentage >= 60 && percentage < 80) ? Color.parseColor("#efa644") : Color.parseColor("#659300");
    }

    /**
     * Same bands as getPercentageColor, with darker shades.
     */
    public static int getPercentageColorDarker(float percentage) {
        return percentage < 60 ? Color.parseColor("#890000")
                : (percentage >= 60 && percentage < 80) ? Color.parseColor("#eb9015") : Color.parseColor("#426000");
    }

    /*
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param dp A value in dp (density independent pixels) unit which we need to convert into pixels
	 *
	 * @param context Context to get resources and device specific display metrics
	 *
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
    public static float dpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: 16 dp at density 2.0 gives 32 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

}
