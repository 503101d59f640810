/*
 * Supplies the lowest-grade symbol and alphabet layouts, sized from the factory's width and
 * height, with no shifted symbol layout.
 */
package com.android.tenmarks.ui.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import com.android.tenmarks.R;

public class Grade_1_4 extends KeyboardTools.KeyboardFactory {
	public Grade_1_4( int width, int height){
		super( width, height);
	}

	@Override
	protected Keyboard initDefaultKeyboard( Context context) {
		return new LatinKeyboard( context, R.xml.grade_1_4_symbols, 0, getWidth(), getHeight());
	}

	@Override
	protected Keyboard initDefaultShifted( Context context) {
		// A null result is never cached by getDefaultShiftedKeyboard, so this method runs again on
		// every request and that getter always yields null for this level.
		return null;
	}

	@Override
	protected Keyboard initAlphabetKeyboard( Context context) {
		return new LatinKeyboard( context, R.xml.grade_1_4_alphabets, 0, getWidth(), getHeight());
	}

}
