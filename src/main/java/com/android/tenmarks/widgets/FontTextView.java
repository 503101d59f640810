package com.android.tenmarks.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.tenmarks.utils.FontUtils;

/**
 * A TextView whose typeface is the asset font named by its plain XML attribute
 * font="proxima_nova_bold.ttf" (no namespace), if set.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(this, attrs);
    }

    static void setFont(TextView view, AttributeSet attrs) {
        String font = attrs.getAttributeValue(null, "font");
        if (font != null) {
            view.setTypeface(FontUtils.getFonts(view.getContext(), font));
        }
    }
}
