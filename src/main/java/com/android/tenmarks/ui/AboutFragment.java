/*
 * A frameless dialog with four text links. Two of them open web addresses built from fixed paths,
 * one starts the legal-notices screen, and one shows a text dialog with an error-reporting
 * message. onCreate picks the frameless style, onCreateView inflates the layout and lets an
 * outside tap close the dialog, onStart sizes the window from dimension resources, and
 * onViewCreated wires the close button and the four link views. Each make...Link helper wraps its
 * whole label in one URLSpan and gives its view LinkMovementMethod, which passes taps on to that
 * span.
 */
package com.android.tenmarks.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.widgets.FontTextView;

public class AboutFragment extends DialogFragment {

    private static final String TAG = "AboutFragment";
    /**
     * Link targets for the two web links, each built once when the class is loaded.
     */
    public static final String sUrlTermsOfUse = Urls.prependHost("/terms-of-use");
    public static final String sUrlPrivacyPolicy = Urls.prependHost("/privacy-policy");
    /**
     * Fragment tag for the report-an-error dialog. The click handler looks up this tag to remove
     * an earlier copy before it shows a new one.
     */
    public static final String TEXT_DIALOG = "TextDialog";
    /**
     * These views are found in onViewCreated and stay null until then, so the make...Link helpers
     * must run after those lookups.
     */
    private FontTextView mPrivacyPolicy, mTermsOfUse, mLegalNotices, mReportError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 drops the dialog frame and keeps the default theme. setStyle
        // has to run before the dialog is built, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizing happens in onStart because the dialog has been created by then, so its window can
        // be read and resized.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Get the dimensions from dimens.xml
        params.width = getResources().getDimensionPixelSize(R.dimen.about_pod_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.about_pod_height);
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getDialog is not null here because a DialogFragment shown as a dialog creates its Dialog
        // before onCreateView.
        getDialog().setCanceledOnTouchOutside(true);
        // attachToRoot is false because the DialogFragment places the returned view into the
        // dialog itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View closeBtn = view.findViewById(R.id.btnClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        /* Set up the page. */
        mPrivacyPolicy = (FontTextView) view.findViewById(R.id.privacyPolicy);
        mTermsOfUse = (FontTextView) view.findViewById(R.id.termsOfUse);
        mLegalNotices = (FontTextView) view.findViewById(R.id.legalNotices);
        mReportError = (FontTextView) view.findViewById(R.id.reportAnError);

        // Each helper writes the field found above it, so the four lookups must come first.
        makePrivacyPolicyLink();
        makeTermsOfUseLink();
        makeLegalNoticesLink();
        makeReportAnErrorLink();
    }

    private void makePrivacyPolicyLink() {
        String privacyPolicy = getString(R.string.settings_fragment_label_privacy_policy);

        SpannableString spanPrivacyPolicy = new SpannableString(privacyPolicy);

        // The span runs from 0 to the label's length, so a tap anywhere on the text follows the
        // link.
        int spanPolicyStart = 0;
        int spanPolicyEnd = privacyPolicy.length();

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span. The label
        // is not edited after this.
        spanPrivacyPolicy.setSpan(new URLSpan(sUrlPrivacyPolicy), spanPolicyStart, spanPolicyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPrivacyPolicy.setText(spanPrivacyPolicy);
        mPrivacyPolicy.setLinksClickable(true);
        // A TextView without LinkMovementMethod does not pass taps to URLSpan.onClick, so the link
        // would be drawn but would not react.
        mPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeTermsOfUseLink() {
        String termsOfUse = getString(R.string.settings_fragment_label_terms_of_use);

        SpannableString spanTermsOfUse = new SpannableString(termsOfUse);

        int spanStart = 0;
        int spanEnd = termsOfUse.length();

        // The same whole-label span as the privacy link, pointing at sUrlTermsOfUse.
        spanTermsOfUse.setSpan(new URLSpan(sUrlTermsOfUse), spanStart, spanEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTermsOfUse.setText(spanTermsOfUse);
        mTermsOfUse.setLinksClickable(true);
        mTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeLegalNoticesLink() {
        String ossAttribution = getString(R.string.settings_fragment_label_legal_notices);

        // make clickable spannable.
        SpannableString spanAttribution = new SpannableString(ossAttribution);

        int spanStart = 0;
        int spanEnd = ossAttribution.length();

        // The URL given here is the label text and is never opened. onClick is overridden, so a
        // tap starts the legal-notices screen instead of viewing a URL.
        spanAttribution.setSpan(new URLSpan(ossAttribution) {

            @Override
            public void onClick(View widget) {
                LogUtils.LOGD(TAG, "launching Legal Notices");
                ActivityUtils.launchLegalNotices(widget.getContext());
            }
        }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mLegalNotices.setText(spanAttribution);
        mLegalNotices.setLinksClickable(true);
        mLegalNotices.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void makeReportAnErrorLink() {
        String reportError = getString(R.string.settings_fragment_label_report_an_error);

        // make clickable spannable.
        SpannableString spanReportError = new SpannableString(reportError);

        int spanStart = 0;
        int spanEnd = reportError.length();

        // As with legal notices, the span's URL is only the label. The overridden onClick shows a
        // TextDialog with the report message.
        spanReportError.setSpan(new URLSpan(reportError) {

            @Override
            public void onClick(View widget) {
                LogUtils.LOGD(TAG, "showing report and error dialog");
                FragmentManager fm = getFragmentManager();
                // Any dialog already under TEXT_DIALOG is removed first, so repeated taps do not
                // stack two copies.
                Fragment f = fm.findFragmentByTag(TEXT_DIALOG);
                if (f != null) {
                    fm.beginTransaction().remove(f).commit();
                }
                DialogFragment textDialogFragment = TextDialog
                        .createInstance(getString(R.string.settings_fragment_label_report_an_error_msg));
                // show adds the new dialog under TEXT_DIALOG, which is where the lookup above
                // finds it on the next tap.
                textDialogFragment.show(getFragmentManager(), TEXT_DIALOG);
            }
        }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mReportError.setText(spanReportError);
        mReportError.setLinksClickable(true);
        mReportError.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
