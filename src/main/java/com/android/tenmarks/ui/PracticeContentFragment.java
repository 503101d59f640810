/*
 * Runs one practice session inside a WebView that loads a local HTML question template and talks
 * to it both ways. Java calls page functions by loading javascript: URLs through run(), and the
 * page calls back through WebAppInterface, which is registered under the name "Android". Once the
 * page reports ready, generateNextQuestion fetches a question and pushes it into the page. The
 * submit button runs whichever Runnable is stored in its tag: first the one that asks the page for
 * its answer, then, after a successful submit, the one that loads the next question.
 * Text-to-speech requests, the custom keyboard and the closing of the session with its stats
 * handoff all share the same fragment fields.
 */
package com.android.tenmarks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.PracticeResponse;
import com.android.tenmarks.communication.responses.PracticeStatsResponse;
import com.android.tenmarks.communication.responses.SkillResponse;
import com.android.tenmarks.communication.responses.TextToSpeech;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.StringRequest;
import com.android.tenmarks.ui.keyboard.KeyboardTools;
import com.android.tenmarks.ui.keyboard.LatinKeyboard;
import com.android.tenmarks.ui.keyboard.TenMarksKeyboardActionListener;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;
import com.android.tenmarks.widgets.keyboard.LatinKeyboardView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PracticeContentFragment extends ConnectedFragment {
    private final static String TAG = "PracticeContentFragment";
    /**
     * Replaced in onViewCreated by the selected classroom language, then used both in the
     * next-question request and in the submit URL path.
     */
    private String mLanguageName = "ENGLISH"; /* Default to English language name */
    /**
     * Both labels are read from string resources in onViewCreated and passed to the page in
     * setQuestionContent as the answer and correct-status banners.
     */
    private String mTemplateLabelCorrectAnswer = null;
    private String mTemplateLabelCorrect = null;
    /**
     * Every question descriptor received is appended here and sent with each next-question
     * request; nothing in this class clears the list, so it grows for the whole session.
     */
    private ArrayList<String> mPreviousQds = new ArrayList<String>();
    /**
     * Read from the "skillView" argument; its skill name labels the screen and the page, and its
     * skill id selects which questions are fetched.
     */
    private PracticeResponse.SkillView mSkillView;
    /**
     * The question currently shown; its qd is reused by the submit parameters and by the
     * text-to-speech URL, so both need a question to have loaded first.
     */
    private SkillResponse mSkillResponse;
    private Button mSubmit;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    
    private FontTextView mScoreCorrect;
    private FontTextView mScoreInCorrect;
    
    /**
     * Wall-clock start of the current question, reset when a question arrives and pushed forward
     * by onResume so that paused time is not counted.
     */
    private long mTimeSpentStart;
    private int mCorrect;
    /**
     * Stays null until the first successful submit response supplies it; after that it is sent
     * with each submit and decides whether Done closes a session or simply finishes the activity.
     */
    private String mPracticeSessionId;
    private int mInCorrect;
    private OnFragmentInteractionListener mOnFragmentInteractionListener;
    private Button btnDonePracticing;

    /**
     * False while a question is loading or audio has been paused, so that a speech response
     * arriving late is not played.
     */
    private boolean isTTSPlayable = true;
    /**
     * True while a speech request is in flight; further play or stop calls then only report the
     * busy state back to the page.
     */
    private boolean isTTSRequestPending = false;
    /**
     * Icon id from the latest playTTS call, used by stopAllAudio to report busy for the right
     * icon.
     */
    private String mTTSIconId;
    
    /**
     * Stored in the submit button's tag while a question is open; it asks the page for the user's
     * answer.
     */
    private final Runnable mSubmitRunnable = new Runnable() {
        @Override
        public void run() {
            PracticeContentFragment.this.run("getAnswerValue()");
        }
    };
    
    /**
     * Swapped into the submit button's tag after a successful submit, so the same button then
     * loads the next question.
     */
    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            generateNextQuestion();
        }
    };
    


    /**
     * Wraps the extras as fragment arguments; onCreate reads "skillView" from them.
     */
    public static PracticeContentFragment createInstance(Bundle extras) {
        PracticeContentFragment frag = new PracticeContentFragment();
        frag.setArguments(extras);
        return frag;
    }
    
    public PracticeContentFragment() {
        // Required empty public constructor
    }
    
    
    private View mProgressFrame;
    private LatinKeyboardView mInputView;
    private TenMarksKeyboardActionListener mOnKeyboardActionListener;
    private MediaPlayerHelper mMediaPlayerHelper;
    private WebAppInterface mAppInterface;
    private MediaPlayerHelper.MediaPlayerCallbacks mMediaPlayerCallBacks;
    /**
     * Time of the last onPause, or 0 when the fragment has not been paused since the last resume.
     */
    private long mTimeOnPause;
    
    
    /**
     * Without arguments the host activity is finished. The media callbacks are built only when a
     * skill view is present and forward each player event to the page, keyed by the icon id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getArguments();
        if(extras == null){
            getActivity().finish();
        }else{
            mSkillView = (PracticeResponse.SkillView) extras.getSerializable("skillView");
            
            if(mSkillView != null){
                
                mMediaPlayerCallBacks = new MediaPlayerHelper.MediaPlayerCallbacks() {
                    
                    @Override
                    public void onComplete(String url, String id) {
                        onAudioStopped(id);
                    }
                    
                    @Override
                    public void onWorking(String url, String id) {
                        onAudioBusy(id);
                    }
                    
                    @Override
                    public void onStarted(String url, String id) {
                        onAudioPlaying(id);
                    }
                    
                    @Override
                    public void onError(String url, String id) {
                        onAudioError(id);
                    }
                };
                
                mMediaPlayerHelper = MediaPlayerHelper.get();
            }
        }
        
    }
    
    /**
     * Fails at once if the host activity cannot receive the session stats that the close-session
     * request delivers.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof OnFragmentInteractionListener)){
            throw new IllegalStateException(activity.getClass().getName() + " must implement " + OnFragmentInteractionListener.class.getName());
        }
        mOnFragmentInteractionListener = (OnFragmentInteractionListener) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mOnFragmentInteractionListener = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_practice_content, null);
        CloudUtils.setClouds( view.findViewById(R.id.clouds) );
        return view;
    }
    
    /**
     * Views are looked up and wired here. The WebView must be set up before the keyboard listener
     * is built, because the listener is given mWebView.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressFrame = view.findViewById(R.id.progressFrame);
        
        int flagFillColor = Color.parseColor("#79caff");
        final View scoreLayout = view.findViewById(R.id.scoreLayout);
        Flag.setBackground(scoreLayout, new Flag.Builder ()
                .fillColor(flagFillColor)
                .angle(90f)
                .enableShadow(Flag.Builder.ShadowSize.MEDIUM)
                .build(getActivity()));
        
        final TextView skillLabel = (TextView) view.findViewById(R.id.name);
        // Dereferences mSkillView without a check, so this runs only correctly when the arguments
        // contained a skill view.
        skillLabel.setText(mSkillView.skill.name);
        
        mScoreCorrect = (FontTextView) view.findViewById(R.id.scoreCorrect);
        mScoreInCorrect = (FontTextView) view.findViewById(R.id.scoreIncorrect);
        setScoreStats();
        
        mSubmit = (Button) view.findViewById(R.id.btnSubmit);
        mSubmit.setText(getString(R.string.fragment_practice_content_label_submit));
        // Disabled until the first question arrives, when the response sets both the enabled state
        // and the tag.
        mSubmit.setEnabled(false);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A null tag means no question has loaded yet, so the click does nothing.
                // Otherwise the button is disabled to block double submits, the stored Runnable is
                // posted, and any audio is stopped.
                if(mSubmit.getTag() != null){
                    mSubmit.setEnabled(false);
                    Runnable runnable = (Runnable) mSubmit.getTag();
                    v.post(runnable);
                    pauseAll();
                }
            }
        });
        
        
        btnDonePracticing = (Button) view.findViewById(R.id.btnDonePracticing);
        btnDonePracticing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled to avoid sending the close request twice; the close request's error
                // listener enables it again.
                v.setEnabled(false);
                pauseAll();
                // A session exists only after at least one answer was submitted; without one there
                // is nothing to close, so the activity finishes directly.
                if(!TextUtils.isEmpty(mPracticeSessionId)){
                    ModalProgress.show(getActivity(), getString(R.string.loader_popup_title), getString(R.string.loader_popup_label_stopping));
                    addRequest(getCloseSessionRequest());
                }else{
                    getActivity().finish();
                }
            }
        });
        
        mLanguageName = LoginUtils.getSelectedClassroomLanguageName( getActivity(), true);
        mTemplateLabelCorrectAnswer = getString(R.string.html_template_message_correct_answer_is);
        mTemplateLabelCorrect = getString(R.string.html_template_status_correct);
        
        mWebView = (WebView) view.findViewById(R.id.tenMarksWebView);
        setupWebView(mWebView);
        
        mInputView = (LatinKeyboardView) view.findViewById(R.id.keyboard);
        
        // Routes the keyboard's special keys into page functions or into this fragment; the editor
        // action reuses the submit button so it follows the same tag dispatch.
        mOnKeyboardActionListener = new TenMarksKeyboardActionListener(mWebView, mInputView, new TenMarksKeyboardActionListener.SpecialKeysListener() {
            @Override
            public void onMathQuillKeyPress(String exp) {
                // The expression is placed inside single quotes without escaping, so it must not
                // contain a quote.
                run(String.format("onMathQuillKeyPress('%s')", exp));
            }
            
            @Override
            public void onHideKeyboard() {
                hideKeyboard();
            }
            
            @Override
            public void onEditorAction() {
                mSubmit.performClick();            
            }
            
            @Override
            public void onMoveCursor(int steps) {
                Log.d(">>", "onMoveCursor"+steps );
                run(String.format("onMoveCursor(%s)", steps));
            }
        });
    }
    
    /**
     * Posted so that the view has been measured before the keyboard is sized; the isAdded check
     * skips the work if the fragment was detached in the meantime.
     */
    private void initKeyboard(final int level) {
        final View view = getView();
        
        if(view != null){
            view.post(new Runnable() {
                @Override
                public void run() {
                    if(isAdded()){
                        final int padding = getResources().getDimensionPixelSize(R.dimen.keyboard_padding);
                        // Width leaves the padding on both sides, for example 1080 px measured
                        // with 16 px padding gives a keyboard width of 1048 px.
                        final KeyboardTools.KeyboardFactory factory = KeyboardTools.getKeyboardFactory(level, view.getMeasuredWidth() - 2*padding, view.getMeasuredHeight());
                        mOnKeyboardActionListener.setKeyboardFactory(factory);
                        Keyboard keyboard = factory.getDefaultKeyboard(getActivity());
                        // Only LatinKeyboard instances get the GO action label applied.
                        if (keyboard instanceof LatinKeyboard) {
                            ((LatinKeyboard) keyboard).setImeOptions(getResources(), EditorInfo.IME_ACTION_GO);
                        }
                        mInputView.setKeyboard(keyboard);
                        mInputView.setOnKeyboardActionListener(mOnKeyboardActionListener);
                        mInputView.setPreviewEnabled(false);
                    }
                }
            });
        }
    }
    
    /**
     * Shows the custom keyboard and pushes the WebView up when it would be covered. Example:
     * keyboard top at 1200, WebView bottom at 1400 with a 20 bottom margin gives a new margin of
     * 1400 + 20 - 1200 = 220.
     */
    private void showKeyboard(){
        mInputView.bringToFront();
        mInputView.setVisibility(View.VISIBLE);
        mInputView.setEnabled(true);
        
        final int[] keyboardLocation = new int[2];
        mInputView.getLocationInWindow(keyboardLocation);
        final int keyboardTop = keyboardLocation[1];
        
        int[] webViewLocation = new int[2];
        mWebView.getLocationInWindow(webViewLocation);
        int webViewBottom = webViewLocation[1] + mWebView.getMeasuredHeight();
        
        //check if the web view bottom overlaps the keyboard top
        if(webViewBottom > keyboardTop){
            ViewGroup.LayoutParams oldParams = mWebView.getLayoutParams();
            final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) oldParams;
            int webViewMarginBottom = (webViewBottom + p.bottomMargin - keyboardTop);
            
            p.bottomMargin = webViewMarginBottom;
            mWebView.requestLayout();
            
            // Posted so that the page adjusts its focused element after the new margin has been
            // applied in layout.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    PracticeContentFragment.this.run(String.format("adjustFocusedView()"));
                }
            });
        }
        
        
        // The system soft keyboard is hidden now and again after layout, because focus moving in
        // the WebView can bring it back.
        final View v = getView();
        
        if(v != null){
            hideImmKeyboard(v);
            //hide again once the view has been laid out
            v.post(new Runnable() {
                @Override
                public void run() {
                    hideImmKeyboard(v);
                }
            });
        }
    }

    /**
     * Restores the default bottom margin; it falls back to 0 when the fragment has no activity,
     * because resources cannot be read then.
     */
    private void hideKeyboard(){
        mInputView.setVisibility(View.INVISIBLE);
        mInputView.setEnabled(false);
        
        ViewGroup.LayoutParams oldParams = mWebView.getLayoutParams();
        final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) oldParams;
        int btmMargin = getActivity() == null  ? 0 : (int) (getResources().getDimension(R.dimen.practice_web_view_margin_top_bottom));
        p.bottomMargin = btmMargin;
        
        mWebView.requestLayout();
    }
    
    /**
     * Returns true only if the custom keyboard was visible and this call hid it.
     */
    public boolean onHideKeyboard() {
        boolean isKeyboardVisible = false;
        
        if(mInputView.getVisibility() == View.VISIBLE){
            hideKeyboard();
            isKeyboardVisible = true;
        }
        return isKeyboardVisible;
    }
    
    /**
     * Needs an attached activity to reach the input method service.
     */
    private void hideImmKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Shifts the question start forward by the paused time. Example: paused at 10000 ms and
     * resumed at 15000 ms moves the start 5000 ms later, so timeSpent leaves out the pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if(mTimeOnPause > 0l){
            mTimeSpentStart = mTimeSpentStart + (System.currentTimeMillis() - mTimeOnPause);
            mTimeOnPause = 0l;
        }
        
        isTTSPlayable = true;
    }


    /**
     * Stops audio and records when the pause began for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseAll();
        mTimeOnPause = System.currentTimeMillis();
    }

    /**
     * Turns off speech and clears the pending flag while loading. A failure to show the progress
     * dialog, for example after state was saved, is only logged and the request is still sent.
     */
    private void generateNextQuestion(){
        
        try {
            ModalProgress.show(getActivity(), getString(R.string.loader_popup_title), getString(R.string.loader_popup_label_loading));
            
            isTTSPlayable = false;
            isTTSRequestPending = false;
            
        } catch (IllegalStateException ilse){
            LogUtils.LOGE(TAG, "Cannot show progress dialog in Jamming.", ilse);
        }
        
        // The request carries the language, the skill id and every descriptor already seen.
        addRequest(SkillResponse.getSkillRequest(mLanguageName, mSkillView.skill.id, mPreviousQds, new Response.Listener<SkillResponse>() {
            @Override
            public void onResponse(SkillResponse response) {
                FragmentActivity context = getActivity();
                // If the activity is gone the response is dropped and nothing changes, including
                // the progress dialog.
                if(context != null){
                    mSubmit.setEnabled(true);
                    mSubmit.setTag(mSubmitRunnable);
                    if (isAdded()) {
                        mSubmit.setText(context.getString(R.string.fragment_practice_content_label_submit));
                    }
                    if(response != null){
                        // The toolbar id picks the keyboard layout and is then zeroed before the
                        // data is serialised into the page.
                        initKeyboard((int)response.data.toolbarId);
                        
                        response.data.toolbarId = 0;
                        
                        setQuestionContent(response);
                        mTimeSpentStart = System.currentTimeMillis();
                        
                        // Recording the descriptor here means the next request will ask for a
                        // different question.
                        mPreviousQds.add(response.data.qd);
                        
                        mSkillResponse = response;
                    }
                    
                    isTTSPlayable = true;
                    
                    ModalProgress.hide(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Re-enables the button but leaves its tag as it was, so a click repeats whatever
                // action was last stored.
                mSubmit.setEnabled(true);
                onError(error);
                ModalProgress.hide(getActivity());
            }
        }));
    }

    /**
     * Hands the question JSON and labels to the page first, and calls the page's run() last, after
     * its inputs are set.
     */
    private void setQuestionContent(SkillResponse skillResponse) {
        // The JSON is inserted as a raw object literal, while plain strings below go through
        // escapeJsString inside single quotes.
        run(String.format("setQuestionJson(%s)", GsonUtils.toJson(skillResponse.data)));
        run(String.format("setSkillName('%s')", escapeJsString(mSkillView.skill.name)));
        run(String.format("setCorrectAnswerBanner('%s')", escapeJsString(mTemplateLabelCorrectAnswer)));
        run(String.format("setCorrectBanner('%s')", escapeJsString(mTemplateLabelCorrect)));
        run("run()");
    }

    // Escapes text placed inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    

    /**
     * Updates the page with the graded result and counts it. Any status other than "incorrect", in
     * any case, is counted as correct.
     */
    private void setAnswerContent(String answerJson, String answerStatus, String partsCorrect, JsonArray correctAnswer){
        run(String.format("setQuestionJson(%s)", answerJson));
        run(String.format("setAnswerStatus('%s')", escapeJsString(answerStatus)));
        // partsCorrect is passed without quotes, so the page receives it as a JavaScript value and
        // not as a string.
        run(String.format("setPartsCorrect(%s)", partsCorrect));
        
        if(answerStatus.equalsIgnoreCase("incorrect")){
            mInCorrect++;
            // The JsonArray turns into a JSON array literal, which becomes the function argument.
            run(String.format("displayUserIsIncorrect(%s)", correctAnswer));
        }else{
            mCorrect++;
            run("displayUserIsCorrect()");
            
            //since correct disable
            mSubmit.setEnabled(false);
        }
        
        setScoreStats();
    }

    /**
     * Both counters start at 0, which is shown before the first answer.
     */
    private void setScoreStats() {
        mScoreCorrect.setText(Integer.toString(mCorrect));
        mScoreInCorrect.setText(Integer.toString(mInCorrect));
    }

    /**
     * Each script runs through a javascript: URL on mWebView, so the WebView must be set up before
     * any call.
     */
    public void run(String scriptSrc) {
        mWebView.loadUrl("javascript:" + scriptSrc);
    }
    
    /**
     * Enables JavaScript for the template and turns off form and password saving. File access is
     * allowed because the template is loaded from a file URI.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The cross-origin file settings exist only from API 16, so they are applied only
            // there.
            setPermissions(webSettings);
        }
        
        webView.setWebViewClient(new PracticeContentWebViewClient(getActivity().getAssets()));
        webView.setWebChromeClient(new PracticeWebChromeClient());
        
        mAppInterface = new WebAppInterface(getActivity());
        // Exposes WebAppInterface's @JavascriptInterface methods to the page under the global name
        // "Android".
        webView.addJavascriptInterface(mAppInterface, "Android");
        
        // Loading the template starts the flow; the page later calls onJsReady, which requests the
        // first question.
        File file = Urls.getInternalAssetsFile(getActivity(), "assets/html/practice_question_template.html");
        webView.loadUrl(Uri.fromFile(file).toString());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setPermissions(WebSettings webSettings) {
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
    }
    
    /**
     * Receives the decoded data from custom-scheme links and only logs it.
     */
    public void respondToData(String urlData) {
        LogUtils.LOGD("@shouldOverrideUrlLoading", "urlData:"+urlData);
        
        
    }
    
    
    
    /**
     * Clears isTTSPlayable as well as pausing playback, so a speech response still in flight is
     * not played.
     */
    private void pauseAll() {
        isTTSPlayable = false;
        if(mMediaPlayerHelper != null){
            mMediaPlayerHelper.pauseAll();
        }
    }
    
    /**
     * Each of these four methods passes the icon id to the matching page function so that the page
     * can show that icon's audio state.
     */
    public void onAudioBusy(final String id) {
        run(String.format("onAudioBusy('%s')", escapeJsString(id)));
    }
    
    public void onAudioError(final String id) {
        run(String.format("onAudioError('%s')", escapeJsString(id)));
    }
    
    public void onAudioStopped(final String id) {
        run(String.format("onAudioStopped('%s')", escapeJsString(id)));
    }
    
    public void onAudioPlaying(final String id) {
        run(String.format("onAudioPlaying('%s')", escapeJsString(id)));
    }
    
    /**
     * Sends page console output to the log and mirrors load progress in the progress bar.
     */
    private class PracticeWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            LogUtils.LOGW("WebView", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            
            // The bar starts indeterminate in onPageStarted and switches to a determinate
            // percentage at the first non-zero progress.
            if(newProgress > 0 && mProgressBar.isIndeterminate()){
                mProgressBar.setIndeterminate(false);
            }
            
            mProgressBar.setProgress(newProgress);
        }
    }
    
    class PracticeContentWebViewClient extends WebViewClient {
        final AssetManager mAssets;
        
        public PracticeContentWebViewClient(AssetManager assets){
            this.mAssets = assets;
        }
        
        /**
         * Shows the progress overlay for each page load; handleOnJsReady hides it once the page's
         * script is ready.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view,url,favicon);
            mProgressFrame.setVisibility(View.VISIBLE);
            
            mProgressBar.setProgress(0);
            mProgressBar.setIndeterminate(true);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.LOGE(">>onLoadResource", "errorCode:"+errorCode+ " description:"+description+ " failingUrl:"+failingUrl);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isUrlHandled = false;
            
            try {
                if (url.startsWith("tenmarks://")) {
                    String urlData = URLDecoder.decode(url.substring("tenmarks://".length()),"UTF-8");
                    respondToData(urlData);
                    isUrlHandled = true;
                }   
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            if(!isUrlHandled){
                LogUtils.LOGD(">>unused web url", "url:"+url);
            }
            
            return isUrlHandled;
        }
        
    }
    
    /**
     * Methods called from page script. They run off the UI thread, so each one that touches views
     * or fragment state posts its work to mWebView; getHost returns directly because it reads no
     * view.
     */
    public class WebAppInterface {
        Context mContext;
        
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        
        @JavascriptInterface
        public void showSoftInput(){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            });
            
        }
        
        @JavascriptInterface
        public void hideSoftInput(){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });
            
        }
        
        @JavascriptInterface
        public void onJsReady(){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    handleOnJsReady();
                }
            });
        }
        
        /**
         * Stops audio and loads another question, but only while the fragment is still added.
         */
        @JavascriptInterface
        public void goToNextQuestion(){
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    pauseAll();
                    
                    if (isAdded()) {
                        generateNextQuestion();
                    }
                }
            });
        }
        
        @JavascriptInterface
        public String getHost(){
            return Urls.getHost();
        }
        
        /**
         * While a speech request is pending the page is told the icon is busy. Otherwise playback
         * stops and speech is allowed again.
         */
        @JavascriptInterface
        public void stopAllAudio(){
            LogUtils.LOGD("@JavascriptInterface", "stopAllAudio");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if(isTTSRequestPending){
                        onAudioBusy(mTTSIconId);
                    }else{
                        pauseAll();
                        isTTSPlayable = true;
                    }
                }
            });
            
        }
        
        /**
         * Allows one speech request at a time. The request text comes from the current question's
         * descriptor, URL-encoded into the query string; the url argument is only logged.
         */
        @JavascriptInterface
        public void playTTS(final String url, final String id){
            mTTSIconId = id;
            
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.LOGD("@JavascriptInterface", "playTTS url: "+url +" id: "+id);
                    
                    if(isTTSRequestPending){
                        onAudioBusy(id);
                    }else{
                        
                        String encodedQd;
                        try {
                            encodedQd = URLEncoder.encode(mSkillResponse.data.qd, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            // If encoding fails, the raw descriptor is used.
                            encodedQd = mSkillResponse.data.qd;
                            LogUtils.LOGE(TAG, "Error in encoding question descriptor " + encodedQd);
                        }
                        
                        addRequest(TextToSpeech.getTextToSpeechRequest(Urls.makeUrl(String.format("/practice/tts?qd=%s", encodedQd)), new Response.Listener<TextToSpeech>() {
                            @Override
                            public void onResponse(TextToSpeech response) {
                                handleTTSResponse(id, response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtils.LOGE("TTS error", "e", error);
                                onAudioError(id);
                                isTTSRequestPending = false;
                            }
                        } ));
                        
                        // Set after queueing. The response listeners run later on the main thread,
                        // so they still see this flag and clear it.
                        isTTSRequestPending = true;
                        onAudioBusy(id);
                    }
                }
            });
        }

        /**
         * Plays only if the request succeeded and nothing paused audio in the meantime; any other
         * case or an exception reports an error to the page. Both flags are reset in every case.
         */
        private void handleTTSResponse(final String id, TextToSpeech response) {
            try {
                if (response.isSuccessful() && isTTSPlayable) {
                    mMediaPlayerHelper.setPlayerCallbacks(mMediaPlayerCallBacks);
                    mMediaPlayerHelper.play(Urls.prependHost(response.data.soundUrl), id);
                }else{
                    onAudioError(id);
                }
            } catch (Exception e) {
                LogUtils.LOGE("TTS error", "e", e);
                onAudioError(id);
            }finally{
                isTTSPlayable = true;
                isTTSRequestPending = false;
            }
        }
        
        /**
         * @param arrJsonAnswer  [" user answer "]
         */
        @JavascriptInterface
        public void submitAnswerValue(final String arrJsonAnswer){
            LogUtils.LOGD("PracticeContentFragment", "Practice Session Answer[1]: " + arrJsonAnswer);
            
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    Context context;
                    if( (context = getActivity()) != null){
                        if("[\"\"]".equals(arrJsonAnswer)){
                            String msg = getString(R.string.fragment_jamming_message_enter_an_answer);
                            DialogFragment frag = TextDialog.createInstance(msg);
                            frag.show(getFragmentManager(), "TextDialog");
                            mSubmit.setEnabled(true);
                            isTTSPlayable = true;
                        }else{
                            int timeSpent = ((int) (System.currentTimeMillis() - mTimeSpentStart)) / 1000;
                            makeSubmitRequest(timeSpent, arrJsonAnswer);
                        }
                    }
                }
            });
        }
        
    }

    /**
     * Requests the first question only after the page's script has signalled it is ready to
     * receive it.
     */
    private void handleOnJsReady() {
        generateNextQuestion();
        mProgressFrame.setVisibility(View.GONE);
    }

    /**
     * Posts the answer for grading. Success switches the button to Next and shows the result; a
     * non-success status shows the server message. The finally block enables the button again
     * after every response.
     */
    private void makeSubmitRequest(final long timeSpent, final String answer) {
        String url = Urls.makeUri(String.format("/practice/language/%s/submit", mLanguageName)).toString();
        ModalProgress.show(getActivity(), getString(R.string.loader_popup_title), getString(R.string.fragment_practice_content_label_evaluating_answer));
        
        Request<String> practiceSubmitRequest = new StringRequest(
                Request.Method.POST, 
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            
                            ModalProgress.hide(getActivity());
                            
                            try {
                                JsonParser parser = new JsonParser();
                                final JsonObject answerObject = parser.parse(response).getAsJsonObject();
                                    
                                final String status = answerObject.get("status").getAsString();
                                
                                // A success status swaps the tag to mNextRunnable before the data
                                // is read, so the button becomes Next even when the data object is
                                // missing.
                                if(!TextUtils.isEmpty(status) && status.equalsIgnoreCase("success")){
                                    mSubmit.setText(getString(R.string.fragment_practice_content_label_next));
                                    mSubmit.setTag(mNextRunnable);
                                    
                                    final JsonObject dataObject = answerObject.getAsJsonObject("data");
                                    if(dataObject != null){
                                        // The session id from each graded answer is kept and sent
                                        // with the following submits and with the close request.
                                        mPracticeSessionId = dataObject.get("practiceSessionId").getAsString();
                                        
                                        String answerStatus = dataObject.get("answerStatus").getAsString();
                                        String partsCorrect = dataObject.get("partsCorrect").getAsString();
                                        JsonArray correctAnswer = dataObject.get("correctAnswer").getAsJsonArray();
                                        
                                        setAnswerContent(answerObject.toString(), answerStatus, partsCorrect, correctAnswer);
                                    }
                                }else{
                                    String message = answerObject.get("message").getAsString();
                                    if(!TextUtils.isEmpty(message)){
                                        showInfo(message);
                                    }
                                }
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                                onError(new VolleyError(e));
                            }
                            
                        }finally{
                            mSubmit.setEnabled(true);
                        }
                        
                    }}, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            
                            mSubmit.setEnabled(true);
                            ModalProgress.hide(getActivity());
                            onError(error);
                            LogUtils.LOGE(TAG, "Error in submitting answer for practice", error);
                        }
                    }){
                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    
                    Type collectionType = new TypeToken<Collection<String>>(){}.getType();
                    Collection<String> strings = GsonUtils.fromJson(answer, collectionType);
                    int pos = 0;
                    String answerParam = "";
                    
                    for (String ans : strings) {
                        answerParam += (pos > 0 ? "&answers="+ans : ans);
                        pos++;
                    }
                    
                    if(answerParam.length() > 0){
                        params.put("answers", answerParam);
                    }
                    
                    params.put("timeSpent", String.valueOf(timeSpent));
                    params.put("qd", mSkillResponse.data.qd);
                    
                    // The session id is left out on the first submit, before the server has issued
                    // one.
                    if(mPracticeSessionId != null){
                        params.put("practiceSessionId", mPracticeSessionId);
                    }
                    
                    return params;
                }
        };
        
        addRequest(practiceSubmitRequest);
    }
    
    /**
     * Closes the session named by mPracticeSessionId. On success the returned stats go to the host
     * activity if one is still attached; on failure the Done button is enabled again so the user
     * can retry.
     */
    private Request<PracticeStatsResponse> getCloseSessionRequest(){
        
        String url = Urls.makeUri(String.format("/practice/close_session/%s", mPracticeSessionId)).toString();
        LogUtils.LOGD(TAG, "url for closing session: "+url);
        
        Request<PracticeStatsResponse> sessionCloseRequest = new GsonRequest<PracticeStatsResponse>(
                Request.Method.POST, 
                url, 
                PracticeStatsResponse.class, 
                null, 
                new Response.Listener<PracticeStatsResponse>() {
                    @Override
                    public void onResponse(PracticeStatsResponse response) {
                        ModalProgress.hide(getActivity());
                        if(mOnFragmentInteractionListener != null){
                            mOnFragmentInteractionListener.onShowStats(response);
                        }
                    }
                }, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ModalProgress.hide(getActivity());
                        if(btnDonePracticing != null){
                            btnDonePracticing.setEnabled(true);
                        }
                        onError(error);
                        LogUtils.LOGE(TAG, error);
                    }
                });
        
        return sessionCloseRequest;
    }
    

    /**
     * Implemented by the host activity, as onAttach enforces, to receive the stats of a closed
     * session.
     */
    public interface OnFragmentInteractionListener {
        public void onShowStats(PracticeStatsResponse response);
    }
}
