/*
 * Supplies the algebra level's three keyboard layouts for KeyboardTools.KeyboardFactory, each
 * built at the factory's stored width and height. It is the only level here with a real shifted
 * symbol layout, so shift on its symbols keyboard swaps between two distinct layouts.
 */
package com.android.tenmarks.ui.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import com.android.tenmarks.R;

public class Algebra_1 extends KeyboardTools.KeyboardFactory {
	public Algebra_1( int width, int height){
		super( width, height);
	}
	
	@Override
	protected Keyboard initDefaultKeyboard( Context context) {
		return new LatinKeyboard( context, R.xml.algebra_1_symbols, 0, getWidth(), getHeight());
		
	}

	@Override
	protected Keyboard initDefaultShifted( Context context) {
		
		return new LatinKeyboard( context, R.xml.algebra_1_symbols_shifted, 0, getWidth(), getHeight());
		
	}

	@Override
	protected Keyboard initAlphabetKeyboard( Context context) {
		// The letter layout reuses the same XML resource as Grade_5_8, so both levels show
		// identical alphabet keys.
		return new LatinKeyboard( context, R.xml.grade_5_8_alphabets, 0, getWidth(), getHeight());
	}
	
}
