/*
 * Base fragment that sends network requests through the application's shared Volley queue and
 * re-validates the login each time it resumes. onAttach fetches the queue, addRequest tags each
 * request with the fragment id, and onDetach cancels by that id. When isEnsureLoginRequired is
 * set, onResume runs ensureLogin. ensureLogin blocks touch, then re-logs in with stored
 * credentials, sends the user to the login flow, or releases the UI and calls
 * proceedWithPostResume.
 */
package com.android.tenmarks.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.tenmarks.R;
import com.android.tenmarks.TenMarksApplication;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.LoginResponse;
import com.android.tenmarks.ui.CroutonFragment;
import com.android.tenmarks.ui.ModalProgress;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.RequestUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ConnectedFragment extends CroutonFragment {

	/**
	 * Shared application queue, set in onAttach; it is null before that, which addRequest checks
	 * for.
	 */
	private RequestQueue mRequestQueue;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TenMarksApplication app = (TenMarksApplication) activity.getApplication();
		mRequestQueue = app.getRequestQueue();
	}

	/**
	 * Uses the fragment id as the cancel tag, the same value addRequest sets on each request.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// cancel all request
		mRequestQueue.cancelAll(this.getId());
	}

	protected RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Requests are dropped without notice when the queue is not attached yet or the request is
	 * null. preAdd runs before setTag, so the fragment id ends up as the request's tag.
	 */
	protected void addRequest(Request<?> request) {
		if (null != mRequestQueue && null != request) {
			RequestUtils.preAdd(getActivity(), request);
			request.setTag(this.getId());
			mRequestQueue.add(request);
		}
	}

	/**
	 * Auth errors are left to handleAuthError. Otherwise, while still attached to an activity, the
	 * progress dialog is hidden and the error message shown.
	 */
	public void onError(VolleyError error) {
		if (!handleAuthError(error)) {
			FragmentActivity ac = getActivity();
			if (ac != null) {
				ModalProgress.hide(ac);
				showInfo(getErrorMessage(error));
			}
		}
	}

	protected void onGeneralError() {
		FragmentActivity ac = getActivity();
		if (ac != null) {
			showInfo(R.string.general_error);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isEnsureLoginRequired)
			ensureLogin();
	}

	/**
	 * Refreshes the session only when logged in and isLaunchedAfterAnHour holds; otherwise it just
	 * hides progress, unblocks touch and continues. Touch stays blocked from here until one of the
	 * branches below releases it.
	 */
	private void ensureLogin() {
		// Cancel any pending AssignableResponse requests
		String tag = AssignableResponse.class.getName();
		// Drops queued requests tagged with the AssignableResponse class name before the session
		// is refreshed.
		getRequestQueue().cancelAll(tag);

		final Context context = getActivity();
		blockUiTouch();
		if (LoginUtils.isLoggedIn(context) && LoginUtils.isLaunchedAfterAnHour(context)) {
			ModalProgress.show(getActivity(),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_refreshing));

			LoginUtils.removeAuthTokenLastTimestamp(context);
			// Classroom id and language are captured before logoutLocally runs, so they can be
			// restored and compared once the new login succeeds.
			final long selectedClassId = getValidatedSelectedClassroomId();
			final String oldLanguageName = LoginUtils.getSelectedClassroomLanguageName(context, false);
			String[] logins = LoginUtils.getUsernamePassword(context);
			// logins[0] is the username and logins[1] the password, as saveUsernamePassword below
			// shows. If both are present, a fresh login request is sent. If only the username is
			// present, the login flow opens with the relogin message. Any other case, including a
			// password without a username, opens the plain login flow.
			if ((!TextUtils.isEmpty(logins[0])) && (!TextUtils.isEmpty(logins[1]))) {
				// Credentials were read first and are saved back right after the local logout, so
				// they are stored again while the request below uses them.
				LoginUtils.logoutLocally(context);
				LoginUtils.saveUsernamePassword(context, logins[0], logins[1]);
				addRequest(LoginResponse.getRequest(logins[0], logins[1],
						new Response.Listener<LoginResponse>() {
					@Override
					public void onResponse(LoginResponse response) {
						unBlockUiTouch();
						Context context = ConnectedFragment.this.getActivity();
						if (context != null) {
							if (response.isSuccessful() && response.data != null) {
								LoginUtils.setLoginSuccessful(context, response);
								// A captured id of -1 is not reapplied.
								if (selectedClassId != -1) {
									LoginUtils.changeSelectedClassId(context, selectedClassId);
								}
								// An invalid classroom returns early, which skips the progress
								// hide and proceedWithPostResume at the end of this handler.
								if (!isSelectedClassroomValid(context, response.data.classrooms, selectedClassId)) {
									showInvalidClassroomDialog();
									return;
								} else {
									final String newLanguageName = LoginUtils.getSelectedClassroomLanguageName(context, false);
									// SPANISH sets only the Spanish flag and QA sets only the QA
									// flag; any other name clears both. Names match
									// case-insensitively.
									if (!newLanguageName.equals(oldLanguageName)) {

										if (newLanguageName.equalsIgnoreCase("SPANISH")) {
											LoginUtils.persistSpanishLanguageSelection(getActivity(), true);
											LoginUtils.persistQALanguageSelection(getActivity(), false);
										} else if (newLanguageName.equalsIgnoreCase("QA")) {
											LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
											LoginUtils.persistQALanguageSelection(getActivity(), true);
										} else {
											LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
											LoginUtils.persistQALanguageSelection(getActivity(), false);
										}

										// The notice dialog is shown only while attached. It
										// cannot be cancelled and targets this fragment with
										// request code 522.
										if (isAdded()) {
											final String message = String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_dashboard_msg_language_change), newLanguageName);
											DialogFragment dialog = TextDialog.createInstance(message);
											dialog.setTargetFragment(ConnectedFragment.this, 522);
											dialog.setCancelable(false);
											dialog.show(getFragmentManager(), "TextDialog");
										}
									}
								}
							} else {
								// A failed response, or one without data, clears the local session
								// and reopens login with the general error text.
								ModalProgress.hide(getActivity());
								LoginUtils.logoutLocally(context);
								ActivityUtils.launchLoginFlow(context, ResourceUtils.getResourceString(context, isSpanish, R.string.general_error));
								return;
							}
							// Reached after a successful login with a valid classroom, whether or
							// not the language changed.
							ModalProgress.hide(getActivity());
							if (mOnTouchCommandListener != null)
								mOnTouchCommandListener.proceedWithPostResume();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure, touch and progress are released before the normal
						// error path runs.
						unBlockUiTouch();
						ModalProgress.hide(getActivity());
						onError(error);
					}
				}));
			} else if ((!TextUtils.isEmpty(logins[0])) && (TextUtils.isEmpty(logins[1]))) { // Clever user re-login.
				unBlockUiTouch();
				ModalProgress.hide(getActivity());
				LoginUtils.logoutLocally(context);
				final String errMessage = ResourceUtils.getResourceString(context, isSpanish, R.string.fragment_dashboard_msg_relogin_clever_user);
				ActivityUtils.launchLoginFlow(context, errMessage);
			} else { // no stored credentials - re-login.
				unBlockUiTouch();
				ModalProgress.hide(getActivity());
				LoginUtils.logoutLocally(getActivity());
				ActivityUtils.launchLoginFlow(getActivity());
			}
		} else {
			ModalProgress.hide(getActivity());
			unBlockUiTouch();
			if (mOnTouchCommandListener != null)
				mOnTouchCommandListener.proceedWithPostResume();
		}
	}
}
