/*
 * Shows a popup positioned against a source rectangle and hosting a WebView that renders one
 * answered question from an HTML template in the assets. The hosting activity must implement
 * OnExplanationCommandListener, because the close button hands hiding back to it. When the page
 * has loaded, its script calls Android.ready(), and onJsReady then pushes the student work result,
 * or else the work record, into the page as JSON through javascript: URLs. The page ends with a
 * run() call, and after that the progress frame is hidden. The two client classes drive that
 * progress frame while the page loads.
 */
package com.android.tenmarks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.DetailResultResponse;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.WindowUtils;
import com.android.tenmarks.widgets.ConeDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;

/**
 * Arguments are read in onCreate, the view is sized and placed in onCreateView, and the WebView is
 * configured in onViewCreated, so these steps depend on the fragment lifecycle order.
 */
public class ExplanationFragment extends Fragment {
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View mProgressFrame;
    private OnExplanationCommandListener mExplanationCommandListener;

    /**
     * Holds the bridge object that is registered with the WebView under the name "Android".
     */
    private com.android.tenmarks.ui.ExplanationFragment.WebAppInterface mAppInterface;
    /**
     * Two-element anchor position (x, y), allocated in the constructor and filled in onCreate only
     * when a "sourceBounds" argument exists.
     */
    private int[] arrAnchorLocation;
    /**
     * Screen rectangle of the anchor. onCreateView uses it to compute the popup margins and the
     * cone offset.
     */
    private Rect sourceBounds;
    private int mAnchorWidth;
    /**
     * onJsReady uses this only when mWorkResult is null.
     */
    private WorkRecordResponse.WorkRecordData mWorkRecord = null;

    /**
     * Takes precedence over mWorkRecord in onJsReady when both are present.
     */
    private DetailResultResponse.DetailResultData.StudentWorkResult mWorkResult = null;

    /**
     * Read in setupWebView before the page loads, so it is already set when onJsReady sends it
     * through setLabelPart.
     */
    private String mTemplateLabelPart = null;

    public ExplanationFragment() {
        // Required empty public constructor
        arrAnchorLocation = new int[2];
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment ExplanationFragment.
     */
    public static ExplanationFragment newInstance(
            int[] anchorLocation, int anchorWidth, DetailResultResponse.DetailResultData.StudentWorkResult workResult, WorkRecordResponse.WorkRecordData replacementData ) {

            // The values go into the arguments Bundle so that they survive fragment recreation.
            // onCreate reads the "data" and "replacement_data" entries back.
            ExplanationFragment fragment = new ExplanationFragment();
            final Bundle args = new Bundle();
            args.putIntArray("anchorLocation", anchorLocation);
            args.putInt("anchorWidth", anchorWidth);
            args.putSerializable("data", workResult);
            args.putSerializable("replacement_data", replacementData);
            fragment.setArguments(args);
            return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        if (activity instanceof OnExplanationCommandListener) {
            mExplanationCommandListener = (OnExplanationCommandListener) activity;
        } else {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must implement "+OnExplanationCommandListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is checked on its own, so a missing key simply leaves its field null.
        Bundle args = getArguments();
        if (args != null) {
            if ( args.containsKey("data")) {
                mWorkResult = (DetailResultResponse.DetailResultData.StudentWorkResult) args.getSerializable("data");
            }
            if (args.containsKey("replacement_data")) {
                mWorkRecord = (WorkRecordResponse.WorkRecordData) args.getSerializable("replacement_data");
            }

            // The anchor width comes from the rectangle's width, and the anchor y comes from its
            // top edge.
            if (args.containsKey("sourceBounds")) {
                sourceBounds = args.getParcelable("sourceBounds");
                arrAnchorLocation[0] = (sourceBounds.left - sourceBounds.left);
                arrAnchorLocation[1] = sourceBounds.top;
                mAnchorWidth = sourceBounds.width();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        Resources res = c.getResources();
        View view = inflater.inflate(R.layout.fragment_explanation, container, false);

        // The popup size comes from two dimension resources. The same pair is passed to
        // WindowUtils.getMargins, whose four values are applied in setMargins order: left, top,
        // right, bottom.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int[] arr = {res.getDimensionPixelSize(R.dimen.explanationPopupWidth),
                res.getDimensionPixelSize(R.dimen.explanationPopupHeight)};
        lp.width = arr[0];
        lp.height = arr[1];


        int[] margins = WindowUtils.getMargins(sourceBounds, getActivity().getWindow(), arr);
        lp.setMargins(margins[0], margins[1], margins[2], margins[3]);

        View bg = view.findViewById(R.id.bg);
        // The cone offset is the horizontal distance from the popup's left margin to the anchor's
        // left edge, clamped at 0. For example, an anchor left of 300 with a margin of 120 gives
        // 180, while a left of 100 gives 0.
        ConeDrawable d = new ConeDrawable(c,
                Color.parseColor("#CADEEC"),
                sourceBounds.left > margins[0] ?sourceBounds.left  - margins[0] : 0, mAnchorWidth
        );
        // Registering the view as callback lets the drawable request redraws of the view.
        d.setCallback(view);
        //noinspection deprecation
        bg.setBackgroundDrawable(d);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressFrame = view.findViewById(R.id.progressFrame);

        // Hiding is delegated to the activity rather than done by the fragment itself.
        View v = view.findViewById(R.id.close);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExplanationCommandListener.onHideExplanation();
            }
        });

        // setupWebView relies on getView(), which is only non-null once onCreateView has returned,
        // so it runs here rather than earlier.
        setupWebView();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setPermissions(WebSettings webSettings) {
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
    }
    /**
     * JavaScript must be on because the template announces readiness and receives data only
     * through script calls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        View view = getView();
        if (view != null) {
            mTemplateLabelPart = getString(R.string.html_template_label_part);
            WebView webView = (WebView) view.findViewById(R.id.webView);
            mWebView = webView;
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportZoom(true);

            setPermissions(webSettings);

            // setMixedContentMode exists only from API 21, hence the version guard.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }


            webView.setWebViewClient(new AssignmentWebViewClient(getActivity().getAssets()));
            webView.setWebChromeClient(new AssignmentWebChromeClient());
            // The interface is added before the page is loaded, so the template's script can reach
            // Android.ready() and Android.getHost().
            webView.addJavascriptInterface(mAppInterface = new WebAppInterface(getActivity()), "Android");


            String html = AssetUtils.getHtmlStringForQuestionTemplate(getContext(), "html/view_solution_template.html");
            // Using the host as base URL makes relative URLs in the template resolve against that
            // host instead of the raw data.
            webView.loadDataWithBaseURL(Urls.getHost(), html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Runs the string as script in the loaded page. Like other WebView calls, this belongs on the
     * UI thread, which is why ready() posts onJsReady.
     */
    public void run(String string) {
        // gets called from java code
        mWebView.loadUrl("javascript:" + string);
    }

    /**
     * webView loads the template and calls this when js has completed initialization
     */
    private void onJsReady() {
        // The setters are called in a fixed order and run() comes last, so the page has all its
        // inputs before it renders. Values are turned into JSON text and spliced into each call.
        // answerStatus is converted to a String first, so the page receives a string. The literal
        // true formats as setDisplayAnswers(true).
        if ( mWorkResult != null ) {
            DetailResultResponse.DetailResultData.StudentWorkResult workResult = mWorkResult;

            run(String.format("setQuestionJson(%s)", GsonUtils.toJson(workResult.questionView)));
            run(String.format("setUserAnswers(%s)", GsonUtils.toJson(workResult.userAnswers)));
            run(String.format("setAnswerStatus(%s)", GsonUtils.toJson(String.valueOf(workResult.answerStatus))));
            run(String.format("setPartsCorrect(%s)",GsonUtils.toJson(workResult.partsCorrect)));
            run(String.format("setDisplayAnswers(%s)", true));
            run(String.format("setHasResult(%s)", workResult.hasResult));
            run(String.format("setLabelPart(%s)", GsonUtils.toJson(String.valueOf(mTemplateLabelPart))));
            run("run()");
        } else
        if ( mWorkRecord != null ) {
            WorkRecordResponse.WorkRecordData workRecord = mWorkRecord;
            run(String.format("setQuestionJson(%s)", GsonUtils.toJson(workRecord.question)));
            run(String.format("setUserAnswers(%s)", GsonUtils.toJson(workRecord.userAnswers)));
            run(String.format("setAnswerStatus(%s)", GsonUtils.toJson(String.valueOf(workRecord.answerStatus))));
            run(String.format("setPartsCorrect(%s)", GsonUtils.toJson(workRecord.numCorrectParts)));
            run(String.format("setDisplayAnswers(%s)", true));
            run(String.format("setHasResult(%s)", true));
            run(String.format("setLabelPart(%s)", GsonUtils.toJson(String.valueOf(mTemplateLabelPart))));
            run("run()");
        }
        // Runs even when neither data object is present, so the spinner never stays up after
        // readiness.
        mProgressFrame.setVisibility(View.GONE);
    }

    /**
     * Only logs the decoded payload from intercepted custom-scheme URLs.
     */
    public void respondToData(String urlData) {
        Log.d("@shouldOverrideUrlLoading", "urlData:" + urlData);
    }

    class AssignmentWebViewClient extends WebViewClient {

        final AssetManager mAssets;

        public AssignmentWebViewClient(AssetManager assets) {
            mAssets = assets;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The frame is shown and the bar made indeterminate until the chrome client reports
            // real progress.
            mProgressFrame.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mProgressBar.setIndeterminate(true);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(">>onLoadResource", "url:"+url);
            super.onLoadResource(view, url);
        }

        /**
         * URLs with the custom scheme prefix are decoded and consumed by returning true. For
         * example, the prefix followed by "a%20b" yields "a b". Any other URL returns false, so
         * the WebView loads it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {
                if (url.startsWith("tenmarks://")) {
                    String urlData = URLDecoder.decode(url.substring("tenmarks://".length()),"UTF-8");
                    ExplanationFragment.this.respondToData(urlData);
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.d(">>unused web url", "url:"+url);
            return false;
        }
    }

    private class AssignmentWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // leave indeterminate mode once real progress arrives
            if ( newProgress > 0 && mProgressBar.isIndeterminate() ) {
                mProgressBar.setIndeterminate(false);
            }
            mProgressBar.setProgress(newProgress);
        }
    }

    public class WebAppInterface {

        private CountDownLatch latch = null;

        WebAppInterface(Context c) {
        }

        /**
         * Javascript calls this when it's ready to run() things
         */
        @JavascriptInterface
        public void ready() {

            // Posting moves onJsReady onto the UI thread, where the view and WebView calls it
            // makes are allowed.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    onJsReady();
                }
            });
        }

        @JavascriptInterface
        public String getHost() {
            // Gives the page the same host that was used as the base URL.
            return Urls.getHost();
        }
    }

    /**
     * Implemented by the hosting activity. This fragment ignores the boolean result.
     */
    public interface OnExplanationCommandListener {
        boolean onHideExplanation();
    }
}
