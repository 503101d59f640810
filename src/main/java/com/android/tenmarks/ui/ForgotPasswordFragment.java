/*
 * Asks for a user name and sends a password recovery request. An empty name shows an inline error,
 * and otherwise the keyboard is hidden, a modal progress popup appears and the request is queued
 * through ConnectedFragment.addRequest. A "success" status swaps the form for the response panel,
 * while any other status or a network error shows a failure dialog. Both the OK button and the
 * back key return to the login flow.
 */
package com.android.tenmarks.ui;

import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.ForgotPasswordResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.IMMUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Interface to retrieve the user password
 */
public class ForgotPasswordFragment extends ConnectedFragment {

    private static final String TAG = "FORGOTPASSWORDFRAGMENT";

    // UI references.
    private EditText mUserNameView;
    private Button mSubmitButton;

    /**
     * Snapshot of the field text taken at each submit attempt.
     */
    private String mUserName;
    private View mForgotForm;
    private View mForgotResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forgot_password, null);

        CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the forgot form.
        mUserNameView = (EditText) view.findViewById(R.id.username);

        mSubmitButton = (Button) view.findViewById(R.id.btnSubmit);
        // mSubmitButton refers to this same button.
        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverPassword();
            }
        });

        mUserNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Soft-keyboard actions arrive with a null event. A hardware Enter sends both a
                // down and an up event, so reacting only to ACTION_DOWN submits once. Returning
                // true consumes every action.
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    recoverPassword();
                }
                return true;
            }
        });

        mForgotForm = view.findViewById(R.id.forgotForm);
        mForgotResponse = view.findViewById(R.id.forgotResponse);

        // Stays hidden until the server reports success.
        mForgotResponse.setVisibility(View.GONE);

        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launchLoginFlow(getActivity());
            }
        });
    }

    /**
     * The previous error is cleared first, so a corrected name does not keep showing the old
     * message.
     */
    private void recoverPassword() {

        // Reset errors.
        mUserName = mUserNameView.getText().toString();
        mUserNameView.setError(null);

        // Check for a user name.
        if (TextUtils.isEmpty(mUserName)) {
            // Highlight error text.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.DKGRAY) ;
            SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.error_field_required));
            // The span covers the whole message, from 0 to its length, so all of it is drawn dark
            // gray.
            sb.setSpan(foregroundColorSpan, 0, sb.length(), 0);
            mUserNameView.setError(sb);
        } else {
            // Hide soft keyboard
            IMMUtils.hideSoftInput(mUserNameView);

            // Show a progress spinner and send the password recovery request.
            ModalProgress.show(getActivity(), getString(R.string.loader_popup_title), getString(R.string.fragment_forgot_password_request_sent));
            // The fragment may be detached by the time a listener fires, which is why both
            // handlers check getActivity() before touching the UI.
            addRequest(ForgotPasswordResponse.getForgotPasswordRequest(mUserName, new Response.Listener<ForgotPasswordResponse>() {
                @Override
                public void onResponse(ForgotPasswordResponse forgotPasswordResponse) {
                    handleRecoverPasswordResponse(forgotPasswordResponse);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    handleErrorResponse();
                }
            }));
        }
    }

    private void handleRecoverPasswordResponse(ForgotPasswordResponse forgotPasswordResponse) {

        FragmentActivity c = getActivity();
        if (c != null) {
            ModalProgress.hide(c);
            // The comparison ignores case, and a null status fails it, sending that case to the
            // error path.
            if ("success".equalsIgnoreCase(forgotPasswordResponse.status)) {
                mForgotForm.setVisibility(View.GONE);
                mForgotResponse.setVisibility(View.VISIBLE);
            } else {
                // Reusing the error path also hides the progress popup.
                handleErrorResponse();
            }
        }
    }

    private void handleErrorResponse() {
        FragmentActivity c = getActivity();
        if (c != null) {
            // The dialog is shown before the progress popup is hidden, so the screen is never left
            // without feedback in between.
            DialogFragment dialog = TextDialog.createInstance(getString(R.string.fragment_forgot_password_request_failed));
            dialog.show(getFragmentManager(), "TextDialog");
            ModalProgress.hide(c);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handle the back button
        View view = getView();
        if (view != null) {
            // The root view has to be focusable and hold focus to receive key events. This is
            // redone on each resume because focus can move while the fragment is paused.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP handles a back press once. Other keys return false
                    // and keep their default handling.
                    if( (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
                        ActivityUtils.launchLoginFlow( getActivity());
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
