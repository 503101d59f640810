/*
 * Offers three choices and turns each into a result code passed directly to the target fragment's
 * onActivityResult with the target request code. Close gives RESULT_FIRST_USER, "jam another
 * skill" gives RESULT_CANCELED and "keep jamming this skill" gives RESULT_OK. The caller must set
 * a target fragment; without one, the buttons do nothing and the dialog stays open.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.tenmarks.R;

/**
 * Full-screen dialog that reports the pressed button to its target fragment.
 */

public class JamProDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-frame style leaves all visible chrome to the inflated layout.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Stretches the dialog window across the screen and clears its background, so only the
		// layout shows.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return inflater.inflate(R.layout.fragment_jampro_dialog, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View btnClose = view.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed only after the result is delivered. The Intent carries
				// no data, so the result code alone tells the target which button was pressed.
				Fragment target = getTargetFragment();
				if (target != null) {
					Intent toReturn = new Intent();
					toReturn.setAction(null);
					target.onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, toReturn);
					getDialog().dismiss();
				}
			}
		});

		Button btnJamAnotherSkill = (Button) view.findViewById(R.id.jam_another_skill);
		btnJamAnotherSkill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment target = getTargetFragment();
				if (target != null) {
					Intent toReturn = new Intent();
					toReturn.setAction(null);
					target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, toReturn);
					getDialog().dismiss();
				}
			}
		});

		Button btnKeepJammingThisSkill = (Button) view.findViewById(R.id.keep_jamming_this_skill);
		btnKeepJammingThisSkill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment target = getTargetFragment();
				if (target != null) {
					Intent toReturn = new Intent();
					toReturn.setAction(null);
					target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, toReturn);
					getDialog().dismiss();
				}
			}
		});
	}
}
