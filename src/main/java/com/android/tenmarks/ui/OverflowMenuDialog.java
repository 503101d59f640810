/*
 * Builds the menu view, localizes each label through ResourceUtils with a Spanish flag, and binds
 * each item to its action, which then dismisses the dialog. Item visibility depends on
 * archived-student and summer-program checks, and then on screen size. The dialog is finally
 * placed with top-left gravity, using offsets equal to the display's pixel size.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;

/**
 * Menu with settings, refresh, certificates, logout and rewards. Refresh and logout call
 * onActivityResult on the target fragment with REFRESH_SCREEN and LOGOUT, so a target must be set before
 * showing.
 */
public class OverflowMenuDialog extends DialogFragment {
	private String mLanguage = "ENGLISH";
	private boolean isSpanish = false; 
	public OverflowMenuDialog() {
		// Empty constructor required for DialogFragment
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The language is read each time the dialog is built, and Spanish is chosen by a
		// case-insensitive match.
		mLanguage = LoginUtils.getSelectedClassroomLanguageName(getActivity(),true);
		isSpanish = mLanguage.equalsIgnoreCase("SPANISH");
		View view = View.inflate(getActivity(), R.layout.fragment_overflow_menu,null);

		View settings = view.findViewById(R.id.settings);
		TextView settingsView = (TextView) view.findViewById(R.id.settings_view);
		if (settingsView != null) {
			settingsView.setText(ResourceUtils.getResourceString(settingsView.getContext(), isSpanish, R.string.bottom_bar_btn_label_settings));
		}

		if (settings != null) {
			settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					// The clicked view's context is cast to FragmentActivity, so the dialog must
					// be hosted by one for the settings sheet to open.
					FragmentActivity act = (FragmentActivity) context;
					SettingsFragment frag = new SettingsFragment();
					frag.show(act.getSupportFragmentManager(), "settings");

					OverflowMenuDialog.this.dismiss();
				}
			});
		}

		TextView refresh = (TextView) view.findViewById(R.id.refresh);
		refresh.setText(ResourceUtils.getResourceString(refresh.getContext(), isSpanish, R.string.bottom_bar_btn_label_refresh));
		if (refresh != null) {
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// REFRESH_SCREEN is handled as a list and points refresh by MathLabsDashboardFragment.
					getTargetFragment().onActivityResult(CommonKeys.REFRESH_SCREEN, Activity.RESULT_OK, null);

					OverflowMenuDialog.this.dismiss();
				}
			});
		}

		View certificates = view.findViewById(R.id.certificates);
		TextView certificatesView = (TextView) view.findViewById(R.id.certificates_view);
		if (certificatesView != null) {
			// The refresh view's context is reused for this label and for the logout and rewards
			// labels below.
			certificatesView.setText(ResourceUtils.getResourceString(refresh.getContext(), isSpanish, R.string.bottom_bar_btn_label_certificates));
		}
		// The click action is bound only for students who are not archived. Summer-program classes
		// hide the item entirely.
		if (certificates != null && !LoginUtils.isArchivedStudent()) {
			certificates.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					ActivityUtils.launchCertificates(context);

					OverflowMenuDialog.this.dismiss();
				}
			});
			if (LoginUtils.isSelectedClassSummerProgram(certificates.getContext())) {
				certificates.setVisibility(View.GONE);
			}
		}
		
		View logout= view.findViewById(R.id.logout);
		TextView logoutView = (TextView) view.findViewById(R.id.logout_view);
		if (logoutView != null) {
			logoutView.setText(ResourceUtils.getResourceString(refresh.getContext(), isSpanish, R.string.bottom_bar_btn_label_logout));
		}
		if (logout != null) {
			logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The target fragment handles LOGOUT first, which logs out locally, starts
					// login and finishes its host. The local broadcast and the dismiss follow
					// after that.
					getTargetFragment().onActivityResult(CommonKeys.LOGOUT, Activity.RESULT_OK, null);
					Intent intent = new Intent("com.android.tenmarks.logoutApp");
					// The broadcast goes through LocalBroadcastManager, so only receivers inside
					// this app see the logoutApp action.
					LocalBroadcastManager.getInstance(logout.getContext()).sendBroadcast(intent);
					OverflowMenuDialog.this.dismiss();
				}
			});
		}
		
		View rewards= view.findViewById(R.id.rewards);
		TextView rewardsView = (TextView) view.findViewById(R.id.rewards_view);
		if (rewardsView != null) {
			rewardsView.setText(ResourceUtils.getResourceString(refresh.getContext(), isSpanish, R.string.bottom_bar_btn_label_rewards));
		}
		if (rewards != null) {
			logoutView.setText(ResourceUtils.getResourceString(refresh.getContext(), isSpanish, R.string.bottom_bar_btn_label_logout));
			rewards.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					ActivityUtils.launchRewards(context);
					OverflowMenuDialog.this.dismiss();
				}
			});
			
			// Rewards stay visible only for a summer-program class and a non-archived student; any
			// other case hides them.
			if(!LoginUtils.isSelectedClassSummerProgram(rewards.getContext()) || LoginUtils.isArchivedStudent()){
				rewards.setVisibility(View.GONE);
			}

		}

		Context context = getActivity();
		Dialog dialog = new Dialog(context, R.style.ThemeCustomDialog);
		dialog.setContentView(view);
		// Touching outside the dialog cancels it.
		dialog.setCanceledOnTouchOutside(true);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The screen size in pixels is used below as the window offsets, not for sizing.
		int scWidth = size.x;
		int scHeight = size.y;

		// hide certificates and rewards on large tablets
		if (getActivity().getResources().getConfiguration().smallestScreenWidthDp >= 720) {
			certificates.setVisibility(View.GONE);
			// This runs after the earlier visibility checks, so on wide screens it overrides them.
			rewards.setVisibility(View.GONE);
		}
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		// The offsets are measured from the top-left corner. On a 1080x1920 display, the dialog is
		// requested at x=1080, y=1920.
		lp.x = scWidth;
		lp.y = scHeight;
		dialog.getWindow().setAttributes(lp);

		return dialog;
	}
}
