/*
 * Works in lifecycle order: onCreate reads the language and the id from the arguments,
 * onViewCreated sets up a WebView that finishes the activity when the page navigates to a close
 * URL, and onActivityCreated shows the modal progress and fetches the item. The first entry of the
 * reply supplies the title and the page id, and the page is loaded through the token login URL so
 * the web session starts signed in. An empty reply goes to onGeneralError and a network failure to
 * onError, and neither loads a page.
 */
package com.android.tenmarks.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.TenMarksInteractiveResponse;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Shows an amplifier ("TI"): loads its interactive item (TenMarksInteractiveResponse) by id, shows
 * its title and opens its page in a signed-in web session through /tcsso/token_login, as math labs
 * do. The app names neither the item's path nor the page's; both are the backend stand-in's. The
 * page closes the screen by going to HOST/home or tenmarks://closeMobileModal.
 */
public class AmplifierFragment extends ConnectedFragment {
    private long mAmplifierId;
    private TextView mTitle;
    private WebView mWebView;

    public static AmplifierFragment createInstance(Bundle args) {
        AmplifierFragment fragment = new AmplifierFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // equalsIgnoreCase lets "Spanish" or "spanish" match; the loading labels below pick
        // Spanish strings from this flag.
        isSpanish = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true).equalsIgnoreCase("SPANISH");
        // getLong returns 0 when the key is absent, so a missing id requests
        // /assignable/0/interactive.
        mAmplifierId = getArguments().getLong("AmplifierId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amplifier, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = (TextView) view.findViewById(R.id.title);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        // WebView keeps JavaScript and DOM storage off by default; both are turned on for the
        // signed-in page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // startsWith lets the close scheme carry a path or query, while the home URL must
                // match exactly apart from case; returning true keeps the WebView from loading
                // either one.
                if (url.startsWith(Urls.PATH_CLOSE_MOBILE_MODAL) || url.equalsIgnoreCase(Urls.prependHost("/home"))) {
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shown once the activity exists; the success listener hides it before doing anything
        // else.
        ModalProgress.show(getActivity(),
                ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
                ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_loading));
        // The id is joined into the path, e.g. id 42 gives /assignable/42/interactive.
        addRequest(new GsonRequest<TenMarksInteractiveResponse>(Request.Method.GET,
                Urls.makeUrl("/assignable/" + mAmplifierId + "/interactive"), TenMarksInteractiveResponse.class, null,
                new Response.Listener<TenMarksInteractiveResponse>() {
                    @Override
                    public void onResponse(TenMarksInteractiveResponse response) {
                        ModalProgress.hide(getActivity());
                        // Without entries there is nothing to show, so the general error path runs
                        // instead of loading a page.
                        if (response.data == null || response.data.isEmpty()) {
                            onGeneralError();
                            return;
                        }
                        TenMarksInteractiveResponse.AmplifierData data = response.data.get(0);
                        // Prefers tiTitle and falls back to title when it is null.
                        mTitle.setText(data.tiTitle != null ? data.tiTitle : data.title);
                        // Produces
                        // HOST/tcsso/token_login?authToken=...&next=/student/interactive/<id>?isMobileApp=true;
                        // appendQueryParameter encodes the next value, so its own ? and = stay
                        // inside that one parameter.
                        mWebView.loadUrl(Urls.prependHostUri("/tcsso/token_login").buildUpon()
                                .appendQueryParameter("authToken", LoginUtils.getAuthToken(getActivity()))
                                .appendQueryParameter("next", "/student/interactive/" + data.id + "?isMobileApp=true")
                                .toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error);
                    }
                }));
    }
}
