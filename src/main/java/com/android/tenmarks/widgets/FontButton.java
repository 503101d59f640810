package com.android.tenmarks.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button with the font attribute of FontTextView.
 */
public class FontButton extends Button {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.setFont(this, attrs);
    }
}
