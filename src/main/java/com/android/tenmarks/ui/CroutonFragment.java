/*
 * A base fragment that turns Volley failures into user-facing text or a login redirect, shows
 * messages in one tagged TextDialog, and checks the stored classroom selection. The host activity
 * must implement OnTouchCommandListener, which onAttach enforces and blockUiTouch/unBlockUiTouch
 * forward to. Message dialogs are posted through a Handler that onDetach clears and nulls, so
 * messages requested after detach are dropped. Dialogs shown from here target this fragment with
 * request codes that onActivityResult maps to a logout-and-login flow (521) or an app restart
 * (522).
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.android.tenmarks.OnTouchCommandListener;
import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.TenMarksResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.NetworkError;
import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public class CroutonFragment extends Fragment {
	
	/**
	 * Shared tag under which every message dialog is added, so showInfo and
	 * showInvalidClassroomDialog find and replace the same slot.
	 */
	public static final String TEXT_DIALOG = "TextDialog";
	protected OnTouchCommandListener mOnTouchCommandListener;
	/**
	 * Recreated in onAttach and set to null in onDetach; showInfo checks for null, so this acts as
	 * the attached-state flag for posted dialogs.
	 */
	private Handler mHandler = new Handler();
	protected boolean isEnsureLoginRequired = true;
	/**
	 * Passed to ResourceUtils when loading the invalid-classroom text; false unless a subclass
	 * sets it.
	 */
	protected boolean isSpanish;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new Handler();
		if (activity instanceof OnTouchCommandListener) {
			mOnTouchCommandListener = (OnTouchCommandListener) activity;
		} else {
			// Failing at attach time means a host without the listener is caught before any
			// touch-blocking call is made.
			throw new IllegalStateException(activity.getClass().getName()
					+ " must implement "
					+ OnTouchCommandListener.class.getName());
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (mHandler != null) {
			// Dropping queued Runnables stops a pending showInfo from running against a detached
			// fragment.
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	/**
	 * Returns true when a 403 body parses into a TenMarksResponse, after the stored auth state is
	 * cleared and the login flow is opened with the server's message; a 403 with no attached
	 * activity also returns true. Any other status, a missing response or an unreadable body
	 * yields false, so callers can fall back to getErrorMessage.
	 */
	protected boolean handleAuthError(VolleyError error) {
		boolean handled = true;
		if (error == null || error.networkResponse == null) {
			return false;
		}
		switch (error.networkResponse.statusCode) {
		case 403: {
			Context context = getActivity();
			if (context == null) {
				return handled;
			}
			if(error.networkResponse.data != null) {
				try {
					String jsonString = new String(error.networkResponse.data,"utf-8");
					TenMarksResponse errorResponse = GsonUtils.fromJson(jsonString, TenMarksResponse.class);
					if (errorResponse != null) {
						LoginUtils.onAuthError(context);
						ActivityUtils.launchLoginFlow(context, errorResponse.message);
						return true;
					}
				} catch (UnsupportedEncodingException usee) {
					LogUtils.LOGE("TenMarksError", "UnSupported encoding exception", usee);
				} catch (JsonSyntaxException jsonSynEx) {
					LogUtils.LOGE("TenMarksError", "JSON Syntax Exception", jsonSynEx);
				}
			}
		} default:
			break;
		}
		return false;
	}
	
	/**
	 * Picks the message in priority order: NetworkError, then 5xx, then the body of a 3xx/4xx
	 * response, else the general error. For example, a 404 with body {"message":"Not found"} gives
	 * "Not found", a 503 gives general_error_server, and a 200 gives general_error. A null error
	 * skips every check and returns the general_error text, which is null when the fragment is not
	 * added.
	 */
	protected String getErrorMessage(VolleyError error) {
		LogUtils.LOGD("TenMarks-Error", (error != null ? error.getMessage() : "error is null"));
		String errMessage = readXmlString(R.string.general_error);
		if (error != null) {
			if (error instanceof NetworkError ) {
				errMessage = readXmlString(R.string.volley_network_error);
			} else if (error != null && error.networkResponse != null) {
				int statusCode = error.networkResponse.statusCode;
				if (statusCode >= 500) {
					errMessage = readXmlString(R.string.general_error_server);
				} else if (statusCode > 299 && statusCode < 500 && error.networkResponse.data != null) {
					try {
						String jsonString = new String(error.networkResponse.data,"utf-8");
						// A body that GsonUtils rejects is shown as raw text when non-empty, so
						// plain-text server errors still reach the user.
						if (isValidJson(jsonString)) {
							TenMarksResponse errorResponse = GsonUtils.fromJson(jsonString, TenMarksResponse.class);
							if (errorResponse != null) {
								errMessage = errorResponse.message;
							}
						} else {
							if(!TextUtils.isEmpty(jsonString)) {
								errMessage = jsonString;
							}
						}
					} catch (UnsupportedEncodingException usee) {
						LogUtils.LOGE("TenMarksError", "UnSupported encoding exception", usee);
					} catch (JsonSyntaxException jsonSynEx) {
						LogUtils.LOGE("TenMarksError", "JSON Syntax Exception", jsonSynEx);
					}
				} else {
					errMessage = readXmlString(R.string.general_error);
				}
			}
			// Covers a parsed response whose message is null or empty.
			if (TextUtils.isEmpty(errMessage)) {
				errMessage = readXmlString(R.string.general_error);
			}
		}
		return errMessage;
	}

	/**
	 * Parses only to see whether GsonUtils throws JsonSyntaxException; the result is discarded and
	 * getErrorMessage parses again.
	 */
	private boolean isValidJson(String jsonInString) {
		boolean isValid = false;
		try {
			GsonUtils.fromJson(jsonInString, TenMarksResponse.class);
			isValid = true;
		}catch (JsonSyntaxException e) {
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Returns null when the fragment is not added, and an empty string when getString throws, so
	 * callers must handle both.
	 */
	protected String readXmlString(int stringId) {
		String toRet = null;
		try {
			if(isAdded()) {
				toRet = getString(stringId);
			}
		} catch (IllegalStateException ilse) {
			LogUtils.LOGE("ParentFragment", "error reading string from xml file with id "+stringId, ilse);
			toRet = "";
		} catch (Exception ex) {
			LogUtils.LOGE("ParentFragment", "general error in reading string from xml file", ex);
			toRet = "";
		}
		return toRet;
	}

	protected void showAlert(int msg) {
		String strMsg = readXmlString(msg);
		showInfo(strMsg);
	}

	protected void showAlert(String msg) {
		showInfo(msg);
	}

	protected void showInfo(int msg) {
		String strMsg = readXmlString(msg);
		showInfo(strMsg);
	}

	/**
	 * Clearing queued callbacks first means that, of several calls made before the handler runs,
	 * only the last message is shown.
	 */
	protected void showInfo(final String msg) {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(!isAdded()) {
						//if fragment is not added to Activity then avoid
						//doing transaction
						return;
					}
					DialogFragment dlgFragment;
					try {
						FragmentManager manager = getFragmentManager();
						// Removing any dialog under the same tag keeps at most one message dialog
						// on screen.
						Fragment prevFragment = manager.findFragmentByTag(TEXT_DIALOG);
						if(prevFragment != null) {
							manager.beginTransaction().remove(prevFragment).commit();
						}
						dlgFragment = TextDialog
								.createInstance(msg);
						// Request code 9999 matches no case in onActivityResult, so a result
						// reported with it is ignored.
						dlgFragment.setTargetFragment(CroutonFragment.this, 9999);
						dlgFragment.show(manager, TEXT_DIALOG);
					} catch (IllegalStateException ilse) {
						ilse.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Returns the stored id, falling back to the id of the stored Classroom when it is -1; when
	 * neither exists the local session is logged out, the login flow is opened, and -1 is still
	 * returned.
	 */
	protected long getValidatedSelectedClassroomId() {
		long classroomId;
		Context context = getActivity();
		classroomId = LoginUtils.getSelectedClassId(context);
		if(classroomId == -1) {
			Classroom classroom = LoginUtils.getSelectedClassroom(context);
			if(classroom != null) {
				classroomId = classroom.classroomId;
			} else {
				LoginUtils.logoutLocally(context);
				ActivityUtils.launchLoginFlow(context);
			}
		}
		return classroomId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 521 comes from showInvalidClassroomDialog.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case 521:
				LoginUtils.onAuthError(getActivity());
				ActivityUtils.launchLoginFlow(getActivity(), null);
				break;

			case 522:
				ActivityUtils.restartApp(getActivity());
				break;
			}
		}
	}
	
	protected void blockUiTouch() {
		if(mOnTouchCommandListener != null) {
			mOnTouchCommandListener.onBlockTouch();
		}
	}
	
	protected void unBlockUiTouch() {
		if(mOnTouchCommandListener != null) {
			mOnTouchCommandListener.onUnblockTouch();
		}
	}
	
	/**
	 * True only when classroomId is not -1 and appears in a non-empty list; for example, id 7
	 * against classrooms [3, 7] gives true, while a null or empty list gives false. The context
	 * parameter is not used.
	 */
	protected boolean isSelectedClassroomValid(Context context, List<Classroom> classrooms, long classroomId) {
		boolean selectedClassroomIsValid = true;
		try {
			selectedClassroomIsValid = false;
			if((classrooms != null && classrooms.size() > 0) && classroomId != -1) {
				for(Classroom classroom : classrooms) {
					if(classroom.classroomId == classroomId) {
						selectedClassroomIsValid = true;
						break;
					}
				}
			}
		} catch (Exception exp) {
			LogUtils.LOGE("ConnectedFragment", "Error while checking class validity", exp);
			//if any exception occurs then treat the selected
			//classroom as valid.
			selectedClassroomIsValid = true;
		}
		return selectedClassroomIsValid;
	}
	
	/**
	 * Non-cancelable, and its request code 521 makes onActivityResult clear auth and relaunch
	 * login when the dialog reports RESULT_OK.
	 */
	protected void showInvalidClassroomDialog() {
		String strMessage = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_dashboard_msg_classroom_updated);
		DialogFragment dialogFragment = TextDialog.createInstance(strMessage);
		dialogFragment.setTargetFragment(this, 521);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getFragmentManager(), TEXT_DIALOG);
	}
}
