/*
 * Geometry helpers for placing a popup next to a view. They give a view's on-screen bounds, the
 * height above the window's content area, and margins that fit a popup of a given size beside a
 * source rectangle.
 */
package com.android.tenmarks.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;

public class WindowUtils {

	public static Rect getDrawingBounds(View view) {
		if (view == null) {
			return null;
		}

		int location[] = new int[2];
		view.getLocationOnScreen(location);

		Rect toReturn = new Rect();
		toReturn.left = (int) (location[0] + 0.5f);
		toReturn.top = (int) (location[1] + 0.5f);
		toReturn.right = (int) (location[0] + view.getWidth() + 0.5f);
		toReturn.bottom = (int) (location[1] + view.getHeight() + 0.5f);
		return toReturn;
	}

	public static int getStatusBarHeight(Window window) {
		// The content view's top inside the window is taken as the status bar height.
		int top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		return top;
	}

	public static int[] getMargins(android.graphics.Rect source,
			Window window, int wh[]) {
		android.graphics.Rect windowFrame = new android.graphics.Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(windowFrame);
		int right = windowFrame.right - source.right;

		int margins[] = new int[4];

		int lx = windowFrame.right - wh[0] - right;

		// If the space right of the source is larger than source.right, the popup starts at
		// source.left. Otherwise it is right-aligned with the source: lx is source.right minus the
		// popup width, so right edge 900 and width 300 give 600, clamped at 0.
		if (windowFrame.right - source.right > source.right) {
			margins[0] = source.left;
		} else if (lx < 0) {
			margins[0] = 0;
		} else {
			margins[0] = lx;
		}

		// The popup goes below the source when there is more room below its top than above,
		// otherwise above it. Only margins 0 and 1 are filled.
		if (windowFrame.bottom - source.top > source.top) {
			margins[1] = source.bottom;
		} else {
			margins[1] = source.top - wh[1];
		}

		// Subtracted so the top margin is measured from the content area rather than from the
		// screen.
		margins[1] -= WindowUtils.getStatusBarHeight(window);

		return margins;
	}
}
