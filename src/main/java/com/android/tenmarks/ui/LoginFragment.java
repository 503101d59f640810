/*
 * Runs the sign-in screen. It fills the form from stored credentials and either submits a
 * validated username/password login through the request queue, or opens Clever's OAuth page and
 * later receives the redirected result through handleCleverLoginResponse. Both paths end in
 * handleLoginResponse, which stores the session and then either launches the app directly or shows
 * a classroom chooser whose result arrives in onActivityResult. The flags isLoginSuccessful,
 * isCleverUser, isCleverFailure and isFragmentInBackground carry state across lifecycle calls, so
 * onResume can finish a flow that completed while the fragment was paused. A "message" launch
 * argument is shown in a dialog, and one such message leads to a store page.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.LoginResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.IMMUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class LoginFragment extends ConnectedFragment {

    private static final String TAG = "LoginFragment";

    /**
     * These request codes tell onActivityResult which dialog's result it received: the classroom
     * chooser or the force-update notice.
     */
    private static final int CLASS_CHOOSER_REQUEST_CODE = 725;
    private static final int FORCE_UPDATE_REQUEST_CODE = 727;

    private EditText mUsernameView;
    private EditText mPasswordView;
    private String mUsername;
    private String mPassword;
    /**
     * Set in onPause and onSaveInstanceState and cleared in onResume; it stops dialogs from being
     * shown, or the chooser from being skipped, while the fragment is not in the foreground.
     */
    private boolean isFragmentInBackground = false;
    /**
     * Set true only by a successful handleLoginResponse; onResume uses it to re-run classroom
     * selection for a login that finished in the background.
     */
    private boolean isLoginSuccessful = false;
    private TextView mVersionTextView;

    /**
     * isCleverUser is set by handleCleverLoginResponse and cleared by attemptLogin, and it stops
     * the chooser from opening inside handleLoginResponse. mCleverIntentPath later picks the
     * failure text.
     */
    private boolean isCleverUser = false;
    private boolean isCleverFailure = false;
    private String mCleverIntentPath = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_login, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getActivity();

        CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));

        // Index 0 holds the username and index 1 the password; both pre-fill the form.
        String[] userpass = LoginUtils.getUsernamePassword(context);

        mUsername = userpass[0];
        mUsernameView = (EditText) view.findViewById(R.id.username);
        mUsernameView.setText(mUsername);

        mPassword = userpass[1];

        mPasswordView = (EditText) view.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The IME action can arrive with a null KeyEvent from the soft keyboard, or as a
                // down/up pair from a hardware Enter key. Accepting only null or ACTION_DOWN runs
                // one login per press, and returning true consumes the event.
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    attemptLogin();
                }
                return true;
            }
        });
        mPasswordView.setText(mPassword);

        view.findViewById(R.id.sign_in_button).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        view.findViewById(R.id.sign_in_with_clever_button).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCleverLogin();
            }
        });

        view.findViewById(R.id.forgotPassword).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launchForgotPasswordFlow(getActivity());
            }
        });
        view.findViewById(R.id.createFreeAccount).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launchCreateFreeAccount(v.getContext());
            }
        });


        mVersionTextView = (TextView) view.findViewById(R.id.version);
        setVersionInfoText();

        // Reset so that a recreated view does not carry over a success into onResume.
        isLoginSuccessful = false;

        Bundle args = getArguments();
        if (args != null) {

            // Missing or empty messages show nothing. The text is matched case-insensitively
            // against two known server messages, and any other text is shown as it is.
            String loginMessageAsArgument = args.getString("message", "");
            if (!TextUtils.isEmpty(loginMessageAsArgument)) {

                if (loginMessageAsArgument.equalsIgnoreCase("Invalid Token")) {
                    DialogFragment newFragment = TextDialog.createInstance(
                            readXmlString(R.string.duplicate_login_error));
                    newFragment.show(getFragmentManager(), "TextDialog");

                } else if (loginMessageAsArgument.equalsIgnoreCase(
                        "Please visit the Amazon App Store to update the app.")) {

                    boolean isAmazonFlavor = "com.tenmarks.android.ps".equalsIgnoreCase(
                            "com.android.tenmarks");

                    // The dialog targets this fragment with FORCE_UPDATE_REQUEST_CODE, so pressing
                    // OK opens a store page through onActivityResult.
                    final String message = isAmazonFlavor ? loginMessageAsArgument
                            : "Please visit the Google Play Store to update the app.";
                    DialogFragment newFragment = TextDialog.createInstance(message);
                    newFragment.setTargetFragment(this, FORCE_UPDATE_REQUEST_CODE);
                    newFragment.show(getFragmentManager(), "TextDialog");

                } else {
                    DialogFragment newFragment = TextDialog.createInstance(loginMessageAsArgument);
                    newFragment.show(getFragmentManager(), "TextDialog");
                }
            }
        }
    }

    private void attemptLogin() {

        // All flags are reset so that an earlier Clever attempt or success cannot steer this
        // password login.
        isLoginSuccessful = false;
        isCleverUser = false;
        isCleverFailure = false;

        mUsernameView.setError(null);
        mPasswordView.setError(null);

        mUsername = mUsernameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        FragmentActivity context = getActivity();

        // The username is checked first, so only one error shows at a time. For example, if both
        // fields are empty, only the username field is marked.
        if (TextUtils.isEmpty(mUsername)) {

            // The dark gray span colours the error popup text; the span covers the whole string,
            // from 0 to its length.
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.DKGRAY);
            SpannableStringBuilder ssb = new SpannableStringBuilder(
                    getString(R.string.error_field_required));
            ssb.setSpan(fcs, 0, ssb.length(), 0);
            mUsernameView.setError(ssb);

        } else if (TextUtils.isEmpty(mPassword)) {

            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.DKGRAY);
            SpannableStringBuilder ssb = new SpannableStringBuilder(
                    getString(R.string.error_field_required));
            ssb.setSpan(fcs, 0, ssb.length(), 0);
            mPasswordView.setError(ssb);

        } else {

            IMMUtils.hideSoftInput(mUsernameView);
            IMMUtils.hideSoftInput(mPasswordView);

            // The progress dialog is shown only while the fragment is attached.
            // handleLoginResponse or onError hides it.
            if (isAdded()) {
                ModalProgress.show(getActivity(), getString(R.string.loader_popup_title),
                        getString(R.string.loader_popup_label_signing_in));
            }

            // before sending a login call, clear local data
            // in case user logs into different account
            LoginUtils.logoutLocally(context);

            // Store username and password
            LoginUtils.saveUsernamePassword(context, mUsername, mPassword);

            // Start the request
            addRequest(LoginResponse.getRequest(mUsername, mPassword,
                    new Response.Listener<LoginResponse>() {
                // Success goes to handleLoginResponse and failure goes to onError; both hide the
                // progress dialog when the activity is still present.
                @Override
                public void onResponse(LoginResponse response) {
                    handleLoginResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onError(error);
                }
            })
            );
        }
    }

    /**
     * Unlike attemptLogin, this shows no progress dialog and resets no success flags; the result
     * comes back later through handleCleverLoginResponse.
     */
    private void attemptCleverLogin() {
        FragmentActivity context = getActivity();

        // before sending a login call, clear local data
        // in case user logs into different account
        LoginUtils.logoutLocally(context);

        isCleverFailure = false;
        String encodedRedirectUrl = null;
        try {
            // The redirect target is percent-encoded so that it can sit inside a query parameter.
            // For example, ":" becomes "%3A" and "/" becomes "%2F".
            encodedRedirectUrl = URLEncoder.encode(Urls.getHost()
                    +"/login/clever_mobile_kindle", "utf-8");
        } catch (UnsupportedEncodingException usenex) {
            LogUtils.LOGE(TAG, "Encoding exception in clever redirect URL", usenex);
        }
        String cleverUrl = "https://clever.com/oauth/authorize?response_type=code&" +
                "redirect_uri=" + encodedRedirectUrl + "&client_id=YOUR_CLEVER_CLIENT_ID";

        // The authorize URL opens in whichever app handles ACTION_VIEW for it.
        Intent cleverSSOIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cleverUrl));
        startActivity(cleverSSOIntent);
    }

    /**
     * Takes the path and JSON of the OAuth redirect; host is not read. Failure is only recorded
     * here, and onResume shows the alert for it.
     */
    public void handleCleverLoginResponse(String host, String path, String json) {

        isCleverUser = true;
        mCleverIntentPath = path;

        // Clever redirects back with either a success or a failure path.
        switch (path) {
            case "/clever_login_success":
                isCleverFailure = false;
                FragmentActivity context = getActivity();
                LoginResponse loginResponse = null;

                // If parsing throws IllegalStateException, loginResponse stays null. The progress
                // dialog is hidden and nothing else happens, because isCleverFailure remains false
                // and onResume shows no alert.
                try {
                    loginResponse = GsonUtils.fromJson(json, LoginResponse.class);
                } catch (IllegalStateException ilse) {
                    LogUtils.LOGE(TAG, "Illegal state exception on parsing clever login JSON.",
                            ilse);
                    ModalProgress.hide(context);
                }

                if (loginResponse != null) {
                    if (loginResponse.isSuccessful()) {
                        // A Clever account has no password here, so the username from the response
                        // is stored with an empty password.
                        LoginUtils.saveUsernamePassword(context, loginResponse.data.username,
                                "");
                    }
                    handleLoginResponse(loginResponse);
                }
                break;
            case "/clever_login_failed":
                isCleverFailure = true;
                LogUtils.LOGE(TAG, "Clever login failed.");
                break;
            default:
                isCleverFailure = true;
                LogUtils.LOGE(TAG, "Clever login failed with an UNKNOWN cause, " + path);
        }
    }

    private void showCleverFailureAlert() {
        // The known failure path gets the Clever-specific text, and any other path gets the
        // general error.
        String msg = (mCleverIntentPath.equals("/clever_login_failed"))?
                readXmlString(R.string.clever_login_error) : readXmlString(R.string.general_error);
        showAlert(msg);
    }

    private void handleLoginResponse(LoginResponse response) {

        FragmentActivity context = getActivity();
        if (context != null) {

            LoginUtils.removeAuthTokenLastTimestamp(context);

            // The progress dialog is hidden before either outcome, so an alert or chooser never
            // appears underneath it.
            ModalProgress.hide(context);
            if (!response.isSuccessful()) {
                // An unsuccessful response shows the server's message, or the general error when
                // that message is empty.
                showAlert(!TextUtils.isEmpty(response.message) ? response.message
                        : context.getString(R.string.general_error));
            } else {
                isLoginSuccessful = true;

                // save selection and continue to next screen
                LoginUtils.setLoginSuccessful(context, response);

                // After a Clever login the chooser is not opened here; onResume calls
                // showClassSelectionDialog because isLoginSuccessful is now true.
                if (!isCleverUser) {
                    showClassSelectionDialog(context);
                }
            }
        }
    }

    private void showClassSelectionDialog(FragmentActivity context) {
        // The currently selected classroom is passed to the chooser as its preselection.
        Classroom classroom = LoginUtils.getSelectedClassroom(context);
        List<Classroom> arrClassrooms = LoginUtils.getAllClassrooms(context);
        // With no classroom list stored, nothing happens and the user stays on the login screen.
        if (arrClassrooms == null)
            return;

        // The chooser is skipped when there is exactly one classroom and the fragment is in the
        // foreground, or for an archived student with any count. With one classroom while paused,
        // the code falls to the next branch, which only logs; onResume then retries.
        if ((arrClassrooms.size() == 1 && !isFragmentInBackground) || LoginUtils.isArchivedStudent()) {
            String language = LoginUtils.getSelectedClassroomLanguageName(context, false);

            // The language name sets at most one of the Spanish and QA flags; any other name
            // clears both. Calling finish removes the login screen from the back stack.
            if (language.equalsIgnoreCase("SPANISH")) {
                LoginUtils.persistSpanishLanguageSelection(getActivity(), true);
                LoginUtils.persistQALanguageSelection(getActivity(), false);
            } else if (language.equalsIgnoreCase("QA")) {
                LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
                LoginUtils.persistQALanguageSelection(getActivity(), true);
            } else {
                LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
                LoginUtils.persistQALanguageSelection(getActivity(), false);

            }
            ActivityUtils.launchApp(context);
            context.finish();
        } else if (!arrClassrooms.isEmpty()) {

            // Dialogs are shown only when the fragment is attached and not backgrounded. Otherwise
            // the call only logs, and a later onResume tries again if the login succeeded.
            if (isAdded() && !isFragmentInBackground) {
                DialogFragment newFragment = ClassroomChooserDialog
                        .createInstance(classroom, false);
                newFragment.setTargetFragment(LoginFragment.this, CLASS_CHOOSER_REQUEST_CODE);
                newFragment.show(getFragmentManager(), "ClassChooserDialog");
            } else {
                LogUtils.LOGD(TAG, "Inside else of showClassSwitcherDialog");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmed classroom choice applies the same language persistence as the
        // single-classroom path, then launches the app and finishes.
        if (requestCode == CLASS_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            FragmentActivity context = getActivity();
            if (context != null) {

                String language = LoginUtils.getSelectedClassroomLanguageName(context, false);
                if (language.equalsIgnoreCase("SPANISH")) {
                    LoginUtils.persistSpanishLanguageSelection(getActivity(), true);
                    LoginUtils.persistQALanguageSelection(getActivity(), false);
                } else if (language.equalsIgnoreCase("QA")) {
                    LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
                    LoginUtils.persistQALanguageSelection(getActivity(), true);
                } else {
                    LoginUtils.persistSpanishLanguageSelection(getActivity(), false);
                    LoginUtils.persistQALanguageSelection(getActivity(), false);

                }
                ActivityUtils.launchApp(context);
                context.finish();
            }
        } else if (requestCode == FORCE_UPDATE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            boolean isAmazonFlavor = "com.tenmarks.android.ps".equalsIgnoreCase(
                    "com.android.tenmarks");
            if (isAmazonFlavor) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.tenmarks.android.ps"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://www.amazon.com/TenMarks-Education-LLC-Math-Students/dp" +
                            "/B00KMAB296/ref=sr_1_1?s=mobile-apps"));
                    startActivity(intent);
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.tenmarks.android.ps"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id="
                            + "com.tenmarks.android.ps"));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * A NetworkError shows the network info message; every other error goes to the
     * ConnectedFragment handling. Nothing is shown once the fragment has no activity.
     */
    @Override
    public void onError(VolleyError error) {
        LogUtils.LOGE(TAG, "Error in login", error);

        FragmentActivity context = getActivity();
        if (context != null) {
            ModalProgress.hide(context);
            if (error instanceof NetworkError) {
                showInfo(R.string.volley_network_error);
            } else {
                super.onError(error);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentInBackground = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marked as backgrounded here too, because showing a dialog after the state is saved is
        // not allowed.
        isFragmentInBackground = true;
    }

    @Override
    public void onResume() {
        // The inherited flag is cleared before super.onResume() runs.
        isEnsureLoginRequired = false;
        super.onResume();
        isFragmentInBackground = false;

        // A login that completed while paused continues to classroom selection. Otherwise, a
        // recorded Clever failure shows its alert.
        if (isLoginSuccessful) {
            FragmentActivity context = getActivity();
            if (context != null) {
                showClassSelectionDialog(context);
            }
        } else if (isCleverUser && isCleverFailure) {
            showCleverFailureAlert();
        }
    }

    private void setVersionInfoText() {

        // "1.0" is shown without a label only when the package lookup throws
        // NameNotFoundException.
        String versionInfo = "1.0";
        try {
            String flavor = getActivity().getPackageName();
            PackageInfo pi = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            if (pi != null) {
                // A package name containing "debug" appends the version code. For example,
                // versionName "2.3" with versionCode 41 shows "2.3.41".
                if (flavor.contains("debug")) {
                    versionInfo = pi.versionName + "." + pi.versionCode;
                } else {
                    versionInfo = pi.versionName;
                }
                mVersionTextView.setText(getString(R.string.settings_fragment_label_version) +
                        " " + versionInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "Package information not found.", e);
            mVersionTextView.setText(versionInfo);
        }
    }
}
