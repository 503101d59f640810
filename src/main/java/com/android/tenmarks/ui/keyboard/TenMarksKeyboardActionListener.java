/*
 * Turns key presses from a KeyboardView into effects on a receiving view and a
 * SpecialKeysListener. onKey routes each code: delete and ordinary characters become synthetic
 * KeyEvents dispatched to the receiver, codes below -500 are looked up in a static table and sent
 * as command strings, arrows and done/close go to the listener, and shift and mode-change are
 * delegated to the KeyboardFactory. The factory is set separately through setKeyboardFactory;
 * until then shift and mode-change keys do nothing.
 */
package com.android.tenmarks.ui.keyboard;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

public class TenMarksKeyboardActionListener implements KeyboardView.OnKeyboardActionListener{
	/**
	 * Custom negative codes for the arrow keys; they sit above -500 so they never reach the
	 * command-table branch.
	 */
	private static final int LEFT = -401;
	private static final int RIGHT = -402;
	/**
	 * Virtual keyboard character map used to turn a character into the key events that would type
	 * it.
	 */
	private static KeyCharacterMap mKeyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
	/**
	 * Maps codes below -500 to command strings; each Java literal "\\\\name" holds two backslash
	 * characters followed by the name at runtime.
	 */
	private static SparseArray<String> mMathQuillKeyMap = new SparseArray<String>();
	private SpecialKeysListener mSpecialKeysListener;
	private final KeyboardView mInputView;
	private KeyboardTools.KeyboardFactory mKeyboardFactory;
	private final View mReceiverView;
	
	static {
		// Code -511 has no entry, so a key with that code reaches handleMathQuillKeys and only
		// logs an error.
		mMathQuillKeyMap.append(-501, "\\\\frac");
		mMathQuillKeyMap.append(-502, "\\\\leq");
		mMathQuillKeyMap.append(-503, "\\\\geq");
		mMathQuillKeyMap.append(-504, "\\\\cdot");
		mMathQuillKeyMap.append(-509, "\\\\pi");
		mMathQuillKeyMap.append(-505, "\\\\theta");
		mMathQuillKeyMap.append(-506, "\\\\sqrt");
		mMathQuillKeyMap.append(-507, "\\\\times");
		mMathQuillKeyMap.append(-508, "\\\\div");
		mMathQuillKeyMap.append(-510, "\\\\nthroot");
		mMathQuillKeyMap.append(-512, "\\\\sin");
		mMathQuillKeyMap.append(-513, "\\\\cos");
		mMathQuillKeyMap.append(-514, "\\\\tan");
		mMathQuillKeyMap.append(-515, "\\\\csc");
		mMathQuillKeyMap.append(-516, "\\\\sec");
		mMathQuillKeyMap.append(-517, "\\\\cot");
		mMathQuillKeyMap.append(-518, "\\\\cap");
		mMathQuillKeyMap.append(-519, "\\\\log");
		mMathQuillKeyMap.append(-520, "\\\\ln");
		mMathQuillKeyMap.append(-521, "\\\\sinh");
		mMathQuillKeyMap.append(-522, "\\\\cosh");
		mMathQuillKeyMap.append(-523, "\\\\tanh");
	}
	
  /**
   * Any of the three arguments may be null; each handler checks the receiver and listener before
   * use, while handleCharacter reads the input view's shift state directly.
   */
  public TenMarksKeyboardActionListener(View receivingView, KeyboardView inputView, SpecialKeysListener mathQuillKeysListener) {
    mReceiverView = receivingView;
    mInputView = inputView;
    mSpecialKeysListener = mathQuillKeysListener;
  }

  /*
   * (non-Javadoc)
   * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeDown()
   */
  @Override
  public void swipeDown() {
	  // ignore
  }

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeLeft()
 */
@Override
public void swipeLeft() {
	// ignore
}

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeRight()
 */
@Override
public void swipeRight() {
	// ignore
}

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#swipeUp()
 */
@Override
public void swipeUp() {
	// ignore
}

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onPress(int)
 */
@Override
public void onPress(int primaryCode) {
	// ignore
}

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onRelease(int)
 */
@Override
public void onRelease(int primaryCode) {
	  // ignore
}

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onText(java.lang.CharSequence)
 */
@Override
public void onText(CharSequence text) {
// ignore	
}

/*
 * (non-Javadoc)
 * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener#onKey(int, int[])
 */
@Override
public void onKey(int primaryCode, int[] keyCodes) {
	  // Framework codes are tested first; -300 is treated like done, and anything not matched and
	  // not below -500 is handled as a character.
	  if (primaryCode == Keyboard.KEYCODE_DELETE) {
	      handleBackspace();
	    } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
	      handleShift();
	    } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
       	  handleClose();
	    } else if (primaryCode == Keyboard.KEYCODE_DONE || primaryCode == -300) {
 	  	  handleEditorAction();
 	  	  handleClose();
	    } else if ( primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
	    	handleModeChange();
	    } else if (primaryCode == LEFT) {
	    	// Left key
	    	handleLeftArrow();
	    } else if (primaryCode == RIGHT) {
	    	// Right key
	    	handleRightArrow();
	    } else if ( primaryCode < -500){
	    	handleMathQuillKeys( primaryCode);
	    } else {
	    	handleCharacter(primaryCode, keyCodes);
	    }
  }
  
  /**
   * Must be called for shift and mode-change keys to have any effect.
   */
  public void setKeyboardFactory (KeyboardTools.KeyboardFactory keyboardLoader ) {
	  mKeyboardFactory = keyboardLoader;
  }
  
// --------------->> Action Handlers >> -----------------------------------------
  
  private void handleEditorAction() {
	  if ( mSpecialKeysListener != null) {
	  	mSpecialKeysListener.onEditorAction();
	  }
  }
  
private void handleRightArrow() {
	  // Cursor movement needs both a receiver and a listener; right moves +1 step, left -1.
	  if (  mReceiverView != null && mSpecialKeysListener !=null) {
		  mSpecialKeysListener.onMoveCursor( 1);
	  }
  }

private void handleLeftArrow() {
	  if (  mReceiverView != null && mSpecialKeysListener !=null) {
		  mSpecialKeysListener.onMoveCursor( -1);
	  }
  }

	private void handleMathQuillKeys(int primaryCode) {
		String mathQuillExp = mMathQuillKeyMap.get(primaryCode);
		// A code absent from the table yields null from the SparseArray, which isEmpty also
		// catches.
		if( TextUtils.isEmpty(mathQuillExp))
			Log.e( ">>ERROR", "No expression for "+ primaryCode);
		else if ( mSpecialKeysListener != null)
			mSpecialKeysListener.onMathQuillKeyPress(mathQuillExp);
	}
  
  private void handleCharacter(int primaryCode, int[] keyCodes) {
  	  int eventCode = primaryCode;
      // Only letters are upper-cased and only while the view is shifted; for example 'a' (97)
      // becomes 'A' (65), while digits pass unchanged.
      if ( Character.isLetter(primaryCode) && mInputView.isShifted()) {
        eventCode = Character.toUpperCase(primaryCode);
      }
      keyDownUp( eventCode);
  }
  
  private void keyDownUp(int keyEventCode) {
	  if ( mReceiverView != null) {
		  // toChars also covers code points beyond the basic plane as a surrogate pair; a null
		  // result means the virtual map cannot type those characters, so nothing is sent.
		  KeyEvent[] evs = mKeyCharacterMap.getEvents(Character.toChars(keyEventCode));
		  if ( evs != null)
			  for( KeyEvent e : evs) {
				  mReceiverView.dispatchKeyEvent(e);
			  }
	  }
  }

  private void handleModeChange( ) {
	  if ( mKeyboardFactory != null) {
		  mKeyboardFactory.handleModeChange( mInputView);
	  }
  }
  
  private void handleClose() {
	  if ( mSpecialKeysListener  != null) {
		  mSpecialKeysListener.onHideKeyboard();
	  }
  }
  
  private void handleShift() {
	  if ( mKeyboardFactory != null) {
		  mKeyboardFactory.handleShift( mInputView);
	  }
  }

  private void handleBackspace() {
	  if ( mReceiverView != null) {
		    long eventTime = SystemClock.uptimeMillis();
		    // A DEL down event is built with soft-keyboard and keep-touch-mode flags, and the up
		    // event is derived from it so both share the same times and flags.
		    KeyEvent event = new KeyEvent( eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
	                KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_SOFT_KEYBOARD);
		    mReceiverView.dispatchKeyEvent( event);
		    mReceiverView.dispatchKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
	  }
  }
// <<--------------- Action Handlers << -----------------------------------------
  
  public interface SpecialKeysListener {
	  /**
	   * Receives the command string looked up from the code table.
	   */
	  public void onMathQuillKeyPress( String mathQuillExp);
	  public void onHideKeyboard();
	  /**
	   * Called with +1 for the right arrow and -1 for the left arrow.
	   */
	  public void onMoveCursor( int steps);
	  public void onEditorAction();
  }
}
