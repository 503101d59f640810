/*
 * Acts as a key-background drawable that delegates all drawing, state, alpha, colour filter,
 * bounds and invalidation to one selector drawable loaded from resources in the constructor.
 * Because states pass straight through, pressed and normal looks come from the selector.
 */
package com.android.tenmarks.ui.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.android.tenmarks.R;

public class KeysDrawable extends Drawable {
	
	private Drawable mPrimaryKeysDrawable;
	private Drawable mMetaKeysDrawable;
	private Drawable mDefaultKeysDrawable;
	
	public KeysDrawable(Context context){
		mDefaultKeysDrawable = context.getResources().getDrawable(R.drawable.selector_keyboard_default);
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		mDefaultKeysDrawable.draw(canvas);
	}

	@Override
	public boolean isStateful() {
		return mDefaultKeysDrawable.isStateful();
	}

	/**
	 * Returns whether the inner selector's appearance changed, which tells the framework whether a
	 * redraw is needed.
	 */
	@Override
	protected boolean onStateChange(int[] state) {
		return mDefaultKeysDrawable.setState(state);
	}

	@Override
	public void setAlpha(int alpha) {
		mDefaultKeysDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDefaultKeysDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Opacity is reported as unknown rather than taken from the inner drawable.
		return PixelFormat.UNKNOWN;
	}
	
	/**
	 * Both setBounds forms forward to the inner drawable so it draws in the area assigned to this
	 * wrapper.
	 */
	@Override
	public void setBounds(Rect bounds) {
		mDefaultKeysDrawable.setBounds(bounds);
	}
	
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		mDefaultKeysDrawable.setBounds(left, top, right, bottom);
	}
	
	/**
	 * Invalidation goes to the inner drawable instead of this wrapper's own callback.
	 */
	@Override
	public void invalidateSelf() {
		mDefaultKeysDrawable.invalidateSelf();
	}

}
