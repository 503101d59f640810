package com.android.tenmarks.widgets.keyboard;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Works around keyboards that send blank input to type-null editors. On the
 * affected API levels getEditable() always holds the placeholder character of
 * EditableAccommodatingLatinIMETypeNullIssues, so a backspace can still be
 * detected, and deleting a single character before the cursor is sent as a
 * delete key press instead.
 */
public class InputConnectionAccommodatingLatinIMETypeNullIssues extends BaseInputConnection {

	/**
	 * Created on the first getEditable call within the API range and reused afterwards.
	 */
	Editable myEditable;
	public InputConnectionAccommodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		myEditable = null;
	}

	// On API 14 to 18 the editable is never left empty: it is created with, or
	// refilled with, the placeholder character and the cursor placed after it.
	@Override
	public Editable getEditable() {
		// Covers API 14 through 18; every other level uses the default editable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Issues are in API >=14
			Log.d(">>issue", "API > 14:" + Build.VERSION.SDK_INT);
			if (myEditable == null) {
				Log.d(">>issue", "myEditable null");
				myEditable = new EditableAccommodatingLatinIMETypeNullIssues(
						EditableAccommodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
				Selection.setSelection(myEditable, 1);
			} else {
				int myEditableLength = myEditable.length();
				Log.d(">>issue", "myEditableLength length:" + myEditableLength);
				// Refilled only when emptied, with the cursor after the placeholder so a backspace
				// has a character before it.
				if (myEditableLength == 0) {
					myEditable.append(EditableAccommodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
					Selection.setSelection(myEditable, 1);
				}
			}
			return (myEditable);
		} else {
			return (super.getEditable());
		}
	}

	// A single-character deletion before the cursor is turned into a delete
	// key press, so the view handles it like a real backspace.
	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		boolean myReturnValue;
		// Unlike getEditable, this has no upper API bound, so it also applies from API 19 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && leftLength == 1 && rightLength == 0) {
			Log.d(">>issue", "deleting manually");
			// Req is keydown, keyup (clicked).
			myReturnValue = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			// The up event is sent only if the down event succeeded.
			myReturnValue = myReturnValue && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		} else {
			// Pass it to the default implementation
			myReturnValue = super.deleteSurroundingText(leftLength, rightLength);
		}
		return (myReturnValue);
	}
}
