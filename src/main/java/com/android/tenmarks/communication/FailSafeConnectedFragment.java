/*
 * Base fragment that keeps failed requests for a retry instead of cancelling requests on detach.
 * Requests reported through onRequestFailed wait in a pending list. The next time addRequest is
 * called, they are put back on the shared Volley queue ahead of the new request. onResume runs the
 * same login refresh as ConnectedFragment, blocking touch until the session is renewed, the login
 * flow is launched, or the UI is released.
 */
package com.android.tenmarks.communication;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FailSafeConnectedFragment extends CroutonFragment {

	private RequestQueue mRequestQueue;
	/**
	 * Failed requests waiting for a retry; queueRequests empties it. If the same request is
	 * reported twice, it is kept twice and sent twice.
	 */
	private List<Request<?>> mPendingRequests = new ArrayList<Request<?>>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TenMarksApplication app = (TenMarksApplication)activity.getApplication();
		mRequestQueue = app.getRequestQueue();
	}

	protected RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Only a non-null request with an attached queue triggers the flush, so pending requests wait
	 * for the next such call. preAdd is applied to the new request only. Example: with A and B
	 * pending, addRequest(C) queues A, B, then C and leaves the list empty.
	 */
	protected void addRequest(Request<?> request) {
		if ((null != mRequestQueue) && (null != request)) {
			RequestUtils.preAdd(getActivity(), request);
			queueRequests();
			mRequestQueue.add(request);
		}
	}

	private void queueRequests() {
		// Removing through the iterator empties the list while walking it, without a
		// ConcurrentModificationException.
		Iterator<Request<?>> iterator = mPendingRequests.iterator();
		while (iterator.hasNext()) {
			Request<?> request = iterator.next();
			mRequestQueue.add(request);
			iterator.remove();
		}
	}

	/**
	 * Null is ignored. Nothing is sent here; the request is only held until the next addRequest.
	 */
	public void onRequestFailed(Request<?> request) {
		if (request != null)
			mPendingRequests.add(request);
	}

	/**
	 * Progress is hidden before the auth check, so it closes even when handleAuthError takes over.
	 * Once detached from the activity, nothing happens.
	 */
	public void onError(VolleyError error) {
		FragmentActivity ac = getActivity();
		if (ac != null) {
			ModalProgress.hide(ac);
			if (!handleAuthError(error)) {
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
	public void onResume() {
		super.onResume();
		if (isEnsureLoginRequired)
			ensureLogin();
	}

	/**
	 * When logged in and past the isLaunchedAfterAnHour check, the session is rebuilt from stored
	 * credentials. Otherwise touch is unblocked and proceedWithPostResume runs directly.
	 */
	private void ensureLogin() {
		// Cancel any pending AssignableResponse requests
		String tag = AssignableResponse.class.getName();
		// Queued requests tagged with the AssignableResponse class name are cancelled before the
		// refresh starts.
		getRequestQueue().cancelAll(tag);

		final Context context = getActivity();
		blockUiTouch();
		if (LoginUtils.isLoggedIn(context) && LoginUtils.isLaunchedAfterAnHour(context)) {
			ModalProgress.show(getActivity(),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_refreshing));

			LoginUtils.removeAuthTokenLastTimestamp(context);
			// Read before logoutLocally runs, to restore the classroom and detect a language
			// change after the new login.
			final long selectedClassId = getValidatedSelectedClassroomId();
			final String oldLanguageName = LoginUtils.getSelectedClassroomLanguageName(context, false);
			String[] logins = LoginUtils.getUsernamePassword(context);
			// Username in logins[0], password in logins[1]. Both present leads to a network login;
			// a username alone leads to the relogin message; anything else leads to the plain
			// login flow.
			if ((!TextUtils.isEmpty(logins[0])) && (!TextUtils.isEmpty(logins[1]))) {
				// The stored credentials are written back right after the local logout, so they
				// stay saved for this request and later resumes.
				LoginUtils.logoutLocally(context);
				LoginUtils.saveUsernamePassword(context, logins[0], logins[1]);
				addRequest(LoginResponse.getRequest(logins[0], logins[1],
						new Response.Listener<LoginResponse>() {
					@Override
					public void onResponse(LoginResponse response) {
						unBlockUiTouch();
						Context context = FailSafeConnectedFragment.this.getActivity();
						if (context != null) {
							if (response.isSuccessful() && response.data != null) {
								LoginUtils.setLoginSuccessful(context, response);
								// A captured id of -1 is not reapplied.
								if (selectedClassId != -1) {
									LoginUtils.changeSelectedClassId(context, selectedClassId);
								}
								// Returns before the progress hide and proceedWithPostResume at
								// the end of this handler.
								if (!isSelectedClassroomValid(context, response.data.classrooms, selectedClassId)) {
									showInvalidClassroomDialog();
									return;
								} else {
									final String newLanguageName = LoginUtils.getSelectedClassroomLanguageName(context, false);
									// Example: old name ENGLISH and new name spanish sets the
									// Spanish flag, clears QA, and shows the change dialog. A name
									// other than SPANISH or QA clears both flags.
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
										
										// Shown only while attached. It cannot be cancelled, and
										// its result goes to this fragment under request code 522.
										if (isAdded()) {
											final String message = String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_dashboard_msg_language_change), newLanguageName);
											DialogFragment dialog = TextDialog.createInstance(message);
											dialog.setTargetFragment(FailSafeConnectedFragment.this, 522);
											dialog.setCancelable(false);
											dialog.show(getFragmentManager(), "TextDialog");
										}
									}
								}
							} else {
								// An unsuccessful response, or one without data, logs out locally
								// and opens login with the general error text.
								ModalProgress.hide(getActivity());
								LoginUtils.logoutLocally(context);
								ActivityUtils.launchLoginFlow(context, ResourceUtils.getResourceString(context, isSpanish, R.string.general_error));
								return;
							}
							// Reached after success with a valid classroom, with or without a
							// language change.
							ModalProgress.hide(getActivity());
							if (mOnTouchCommandListener != null)
								mOnTouchCommandListener.proceedWithPostResume();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failure releases touch and progress, then falls through to
						// onError.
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
