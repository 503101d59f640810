/*
 * Shows a non-cancelable redo prompt with a message and an optional monster image, keeping at most
 * one instance under the "redo_dialog" tag. The static show methods build the argument bundle and
 * replace any existing instance, and hide removes it; both paths report REDO_QUESTION with
 * RESULT_OK to the old dialog's target fragment. When results are requested, the close button and
 * an optional timeout also report to the target before the dialog goes away.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.utils.CommonKeys;

public class DialogRedoQuestion extends DialogFragment {

	/**
	 * Runs the auto-hide timeout that onCreateDialog schedules.
	 */
	private Handler mHandler = new Handler();

	public DialogRedoQuestion() {
		super();
		setCancelable(false);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// When false, closing reports nothing and any timeout is ignored.
		final boolean hasToReturnResult = args.getBoolean("return_result", false);
		final FragmentActivity activity = getActivity();
		
		Dialog builder = new Dialog(activity, R.style.ThemeCustomDialog);
		View view = View.inflate(getActivity(),R.layout.dialog_redo_question, null);
		TextView tv = (TextView)view.findViewById(R.id.message);
		String msg = args.getString("message");
		if (!TextUtils.isEmpty(msg)) {
			tv.setText(msg);
		}
		
		boolean showMonster = args.getBoolean("show_monster", false);
		
		view.findViewById(R.id.img_monster_redo).setVisibility(showMonster ? View.VISIBLE : View.GONE);
		View v = view.findViewById(R.id.img_close);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasToReturnResult) {
					getTargetFragment().onActivityResult(CommonKeys.REDO_QUESTION, Activity.RESULT_OK, null);
				}
				DialogRedoQuestion.this.dismiss();
			}
		});
		builder.setContentView(view);
		// -1 means no auto-hide; show stores this key only when it is given a timeout other than
		// -1.
		int time = args.getInt("auto_hide_time_out_millis", -1);
		// Auto-hide depends on result reporting: a 3000 ms timeout with return_result false never
		// fires.
		if (!hasToReturnResult) {
			time = -1;
		}
		if (time != -1) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Hiding goes through hideInternal, which also reports REDO_QUESTION to the target.
					hide(activity);
				}
			}, time);
		}
		return builder;
	}
	
	public static void show(FragmentActivity activity, 
			Fragment targetFragment, String message, 
			boolean showMonster, boolean result) {
		show(activity, targetFragment, message, showMonster, result, -1);
	}
	
	/**
	 * hideInternal and the new dialog share one transaction, which newFragment.show commits, so
	 * the old dialog is removed and the new one added together.
	 */
	public static void show(FragmentActivity activity, 
			Fragment targetFragment, String message, 
			boolean showMonster, boolean result, int timeoutMilles) {
		if (activity != null) {
	        // Create the fragment and show it as a dialog.
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			hideInternal(ft, fm);
			DialogFragment newFragment = new DialogRedoQuestion();
			newFragment.setTargetFragment(targetFragment, CommonKeys.REDO_QUESTION);
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putBoolean("show_monster", showMonster);
			args.putBoolean("return_result", result);
			if (timeoutMilles != -1) {
				args.putInt("auto_hide_time_out_millis", timeoutMilles);
			}
			newFragment.setArguments(args);
	        newFragment.show(ft, "redo_dialog");
		}
	}
	
	public static void hide(FragmentActivity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		hideInternal(ft, fm);
		// commitAllowingStateLoss lets the timeout-driven hide run even after the activity has
		// saved its state.
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Only adds the removal to ft and leaves the commit to the caller. The target is notified
	 * before removal, so replacing a dialog through show also reports a result for the dialog
	 * being replaced.
	 */
	private static void hideInternal(FragmentTransaction ft, FragmentManager fm) {
		Fragment prev = fm.findFragmentByTag("redo_dialog");
        if (prev != null) {
        	prev.getTargetFragment().onActivityResult(CommonKeys.REDO_QUESTION, Activity.RESULT_OK, null);
            ft.remove(prev);
        }
	}
}
