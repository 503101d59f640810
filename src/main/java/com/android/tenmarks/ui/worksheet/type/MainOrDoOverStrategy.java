/*
 * Viewing strategy that makes the hint, video, scratch pad, save-for-later and submit views
 * visible under the given view, skipping any id that is not found. It does not touch btn_hints or
 * btn_videos, so those keep whatever visibility they already had.
 */
package com.android.tenmarks.ui.worksheet.type;

import android.view.View;

import com.android.tenmarks.R;

public class MainOrDoOverStrategy implements ViewingStrategy {
    @Override
    public void adjustView(View v) {
        View view = v.findViewById(R.id.viewHints);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = v.findViewById(R.id.viewVideos);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = v.findViewById(R.id.viewScratchPad);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = v.findViewById(R.id.saveDoLater);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = v.findViewById(R.id.submit);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
