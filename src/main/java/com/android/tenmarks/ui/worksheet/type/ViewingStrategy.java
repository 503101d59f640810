/*
 * Serializable hook that adjusts a given view; the implementations change child visibility.
 */
package com.android.tenmarks.ui.worksheet.type;

import android.view.View;

import java.io.Serializable;

public interface ViewingStrategy extends Serializable {
    void adjustView(View v);
}
