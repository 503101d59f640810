/*
 * Viewing strategy that hides the hint and video panels and their two buttons, and shows the
 * scratch pad, save-for-later and submit views, all searched under the given view. Every lookup is
 * null-checked, so a layout that lacks one of these ids just skips that id.
 */
package com.android.tenmarks.ui.worksheet.type;

import android.view.View;

import com.android.tenmarks.R;

public class AssessmentStrategy implements ViewingStrategy {
    private static final long serialVersionUID = -8804411360169794726L;

    @Override
    public void adjustView(View v) {
        View view = v.findViewById(R.id.viewHints);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = v.findViewById(R.id.viewVideos);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = v.findViewById(R.id.btn_hints);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = v.findViewById(R.id.btn_videos);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Visibility is set explicitly in both directions, so the result does not depend on what
        // the layout or an earlier adjustment left behind.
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
