/*
 * Supplies the middle-grade symbol and alphabet layouts, sized from the factory's width and
 * height, and like Grade_1_4 has no shifted symbol layout.
 */
package com.android.tenmarks.ui.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import com.android.tenmarks.R;

public class Grade_5_8 extends KeyboardTools.KeyboardFactory {
	public Grade_5_8( int width, int height){
		super( width, height);
	}
	
	@Override
	protected Keyboard initDefaultKeyboard( Context context) {
		return new LatinKeyboard( context, R.xml.grade_5_8_symbols, 0, getWidth(), getHeight());
	}

	@Override
	protected Keyboard initDefaultShifted( Context context) {
		// With null here, getDefaultShiftedKeyboard returns null for this level on every call.
		return null;
	}

	@Override
	protected Keyboard initAlphabetKeyboard( Context context) {
		return new LatinKeyboard( context, R.xml.grade_5_8_alphabets, 0, getWidth(), getHeight());
	}
}
