/*
 * Picks and caches one keyboard factory per grade level and size, and holds the switching logic
 * the key listener calls for shift and mode-change keys. getKeyboardFactory maps a level to one of
 * three concrete factories and reuses the instance for repeat requests. Each factory lazily builds
 * its layouts on first request and keeps them, so handleShift and handleModeChange can recognise
 * the current layout by reference identity. Both handlers carry the IME options of the outgoing
 * layout onto the incoming one.
 */
package com.android.tenmarks.ui.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import java.util.HashMap;
import java.util.Map;

public class KeyboardTools{
  
	private static final int GRADE_1_4	 = 1;
	private static final int GRADE_5_8	 = GRADE_1_4 + 1;
	private static final int ALGEBRA	 = GRADE_5_8 + 1;
	
	/**
	 * Shared static cache, keyed by the hash of the level:width:height string, so factories and
	 * their built keyboards live as long as the class.
	 */
	private static final Map<Integer, KeyboardFactory> mKeyboard = new HashMap<Integer, KeyboardFactory>();
	
	
	public static KeyboardFactory getKeyboardFactory( int level, int width, int height) {
		// Identical triples such as level 5 at 720 by 300 always build the same string "5:720:300"
		// and so the same key.
		int key = (level+":"+width+":"+height).hashCode();
		KeyboardFactory loader = mKeyboard.get( key);
		if( loader == null) {
			loader = initiateKeyboardFactory( level, width, height);
			mKeyboard.put( key, loader);
		}
		return loader;
	}
	
	private static KeyboardFactory initiateKeyboardFactory (int level, int width, int height){
		// Levels below 4 and level 13 use the basic keyboard, 4..7 the middle one, the rest algebra
		int internalLevel = ( level >= 4 && level != 13) ?
								((level < 8) ? GRADE_5_8 : ALGEBRA) : GRADE_1_4;
		// Worked cases: level 3 gives GRADE_1_4, level 13 gives GRADE_1_4, level 6 gives
		// GRADE_5_8, level 8 or 20 gives ALGEBRA, and zero or negative levels give GRADE_1_4.
		switch(internalLevel) {
		case GRADE_1_4 : return new Grade_1_4( width, height);
		case GRADE_5_8 : return new Grade_5_8( width, height);
		default : return new Algebra_1( width, height);
		}
	}
	
	/**
	 * Subclasses only supply the three layouts; this base caches them in the protected fields on
	 * first use and owns the shift and mode toggling between them.
	 */
	public static abstract class KeyboardFactory{
  
		protected Keyboard mDefaultKeyboard;
		protected Keyboard mDefaultShiftedKeyboard;
		protected Keyboard mAlphabetKeyboard;
		private final int mWidth;
		private final int mHeight;
	  
		protected KeyboardFactory( int width, int height) {
			mWidth = width;
			mHeight = height;
		}
		abstract protected Keyboard initDefaultKeyboard(Context context);
		abstract protected Keyboard initDefaultShifted(Context context);
		abstract protected Keyboard initAlphabetKeyboard(Context context);
	    /**
	     * Builds the layout once and returns the same object later; that stable identity is what
	     * the == checks in the handlers rely on.
	     */
	    public Keyboard getDefaultKeyboard(Context context){
	    	if (mDefaultKeyboard == null) {
	    		mDefaultKeyboard = initDefaultKeyboard(context);
	    	}
	    	return mDefaultKeyboard;
	    }
	    
	    public Keyboard getDefaultShiftedKeyboard(Context context){
	    	if (mDefaultShiftedKeyboard == null) {
	    		mDefaultShiftedKeyboard = initDefaultShifted(context);
	    	}
	    	return mDefaultShiftedKeyboard;
	    }
	  
	    public Keyboard getAlphabetKeyboard(Context context){
	    	if (mAlphabetKeyboard == null) {
	    		mAlphabetKeyboard = initAlphabetKeyboard(context);
			}
			return mAlphabetKeyboard;
	    }
	    
	    public int getHeight() {
	    	return mHeight;
	    }
	    
	    public int getWidth() {
	    	return mWidth;
	    }
	    
	    /**
	     * On the alphabet layout shift only flips the view's shift flag; on the symbol layouts it
	     * swaps between the plain and shifted keyboard objects.
	     */
	    public void handleShift(KeyboardView inputView) {
	    	if ( inputView == null) {
				return;
			}
		    
		    LatinKeyboard currentKeyboard = (LatinKeyboard) inputView.getKeyboard();

		    if (currentKeyboard == null) {  
		    	return;
		    }

		    // Options and resources are read before any swap so they can be reapplied to whichever
		    // layout ends up shown.
		    int options = currentKeyboard.getOptions();
		    Resources res = currentKeyboard.getResources();
		    
	    	// Comparison is by reference, so a keyboard not built by this factory matches no
	    	// branch and stays on screen unchanged.
	    	if (mAlphabetKeyboard == currentKeyboard) {
	    		inputView.setShifted(!inputView.isShifted());
	    	} else if (currentKeyboard == mDefaultKeyboard) {
	    		mDefaultKeyboard.setShifted(true);
	    		inputView.setKeyboard(getDefaultShiftedKeyboard(inputView.getContext()));
	    		mDefaultShiftedKeyboard.setShifted(true);
	    	} else if (currentKeyboard == mDefaultShiftedKeyboard) {
	    		mDefaultShiftedKeyboard.setShifted(false);
	    		inputView.setKeyboard(getDefaultKeyboard(inputView.getContext()));
	    		mDefaultKeyboard.setShifted(false);
	    	}
	    	// The view is re-read because the branches above may have replaced its keyboard.
	    	currentKeyboard = (LatinKeyboard) inputView.getKeyboard();
	    	int newKeyBoardOptions = currentKeyboard.getOptions();
	    	// Options are copied only when they differ, and keys are redrawn only then, to keep
	    	// the action key consistent after a swap.
	    	if(newKeyBoardOptions != options){
	    		currentKeyboard.setImeOptions(res, options);
	    		inputView.invalidateAllKeys();
	    	}
	    }
	    
		/**
		 * Switches from either symbol layout to the alphabet, and from the alphabet or any other
		 * keyboard back to the plain symbol layout.
		 */
		public void handleModeChange(KeyboardView inputView) {
			if ( inputView == null) {
				return;
			}
			Keyboard currentKeyboard = inputView.getKeyboard();
			LatinKeyboard latinKeyboard = (LatinKeyboard)currentKeyboard;
			int options = latinKeyboard.getOptions();
		    Resources res = latinKeyboard.getResources();
			if (currentKeyboard == mDefaultKeyboard
					|| currentKeyboard == mDefaultShiftedKeyboard) {
				currentKeyboard = getAlphabetKeyboard(inputView.getContext());
			} else {
				currentKeyboard = getDefaultKeyboard(inputView.getContext());
			}
			// Clearing shift on the plain symbol layout means returning to it always shows the
			// unshifted state, even if it was left shifted by handleShift.
			if(currentKeyboard == mDefaultKeyboard)
				currentKeyboard.setShifted(false);
			inputView.setKeyboard(currentKeyboard);
			LatinKeyboard newLatinKeyboard = (LatinKeyboard)inputView.getKeyboard();
			int newKeyBoardOptions = newLatinKeyboard.getOptions();
		    if(newKeyBoardOptions != options){
		    	newLatinKeyboard.setImeOptions(res, options);
		    	inputView.invalidateAllKeys();
		    }
		}
	}
}
