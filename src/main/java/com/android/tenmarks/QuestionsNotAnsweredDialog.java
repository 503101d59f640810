/*
 * Builds a custom confirmation dialog whose title, message, button labels and layout options are
 * passed as fragment arguments by createInstance and read back in onCreateDialog. Each button
 * reports the choice to the target fragment's onActivityResult with the target request code,
 * RESULT_OK for submit and RESULT_CANCELED for back, then dismisses the dialog.
 */
package com.android.tenmarks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class QuestionsNotAnsweredDialog extends DialogFragment {

	public static final String TYPE = "type";
	public static final String NUM_QUESTIONS = "num_questions";
	public static final String LABEL_TITLE = "label_title";
	public static final String LABEL_MESSAGE = "label_message";
	public static final String LABEL_OK_BUTTON = "label_ok_button";
	public static final String LABEL_CANCEL_BUTTON = "label_cancel_button";
	public static final String SHOW_TITLE_ONLY = "show_title_only";
	public static final String HAS_BOTH_BUTTONS = "show_both_buttons";
	
	
	/**
	 * Values go into the arguments Bundle rather than fields so they survive the fragment being
	 * recreated by the system.
	 */
	public static QuestionsNotAnsweredDialog createInstance(int numQuestions, String workSheetType, String title, String message, String okBtnLabel, String cancelBtnLabel, boolean showTitleOnly, boolean hasBothButtons) {
		QuestionsNotAnsweredDialog dialog = new QuestionsNotAnsweredDialog();
		Bundle args = new Bundle();
		args.putInt(NUM_QUESTIONS, numQuestions);
		args.putString(TYPE, workSheetType);
		args.putString(LABEL_TITLE, title);
		args.putString(LABEL_MESSAGE, message);
		args.putString(LABEL_OK_BUTTON, okBtnLabel);
		args.putString(LABEL_CANCEL_BUTTON, cancelBtnLabel);
		args.putBoolean(SHOW_TITLE_ONLY, showTitleOnly);
		args.putBoolean(HAS_BOTH_BUTTONS, hasBothButtons);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		Bundle args = getArguments();
		// With no arguments, null is returned instead of a dialog.
		if (args != null) {
			// A missing label, or one stored as null, comes back as the empty string, so the
			// setText calls below never receive null.
			String title = args.getString(LABEL_TITLE, "");
			String message = args.getString(LABEL_MESSAGE, "");
			String btnOkayLabel= args.getString(LABEL_OK_BUTTON, "");
			String btnNoLabel = args.getString(LABEL_CANCEL_BUTTON, "");
			int numQuestions = args.getInt(NUM_QUESTIONS, -1);
			boolean hasBothButtons = args.getBoolean(HAS_BOTH_BUTTONS, false);
			boolean isTitleOnly = args.getBoolean(SHOW_TITLE_ONLY, false);
			dialog = getPopupDialog(args.getInt(NUM_QUESTIONS), args.getString(TYPE), title, message, btnOkayLabel, btnNoLabel, isTitleOnly, hasBothButtons);			
		}

		return dialog;
	}

	private Dialog getPopupDialog(int numQuestions, String type, String titleLabel, String msgLabel, String okBtnLabel, String cancelBtnLabel, boolean showTitleOnly, boolean showBothActionButtons) {

		Context context = getActivity();

		// init custom dialog
		final Dialog builder = new Dialog(context, R.style.ThemeCustomDialog);
		View view = View.inflate(getActivity(), R.layout.dialog_question_not_answered, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		final TextView message = (TextView) view.findViewById(R.id.message);
		Button btnOkay = (Button) view.findViewById(R.id.submit);
		Button btnCancel = (Button) view.findViewById(R.id.back);

		// An empty title keeps whatever text the layout defines.
		if (!TextUtils.isEmpty(titleLabel)) {
			title.setText(titleLabel);
		}
        // With showTitleOnly the message is hidden, though its text is still set.
        message.setVisibility(showTitleOnly? View.GONE : View.VISIBLE);
		message.setText(msgLabel);
			btnOkay.setText(okBtnLabel);
		btnCancel.setText(cancelBtnLabel);

		// When a single button is wanted, submit is hidden and back remains as the only action.
		if (!showBothActionButtons) {
			btnOkay.setVisibility(View.GONE);
		}
		
		// Submit Button
		btnOkay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no target fragment the choice is not reported and the dialog just closes.
				Fragment target = getTargetFragment();
				if (target != null) {
			        Intent toReturn = new Intent();
			        toReturn.setAction(null);
			        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, toReturn);	
				}
				builder.dismiss();
			}
		});

		// Back Button
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment target = getTargetFragment();
				if (target != null) {
			        final Intent toReturn = new Intent();
					toReturn.setAction(null);
			        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, toReturn);	
				}
				builder.dismiss();
			}
		});

		// Set dialog view
		view.setVisibility(View.VISIBLE);
		builder.setContentView(view);

		return builder;
	}
}
