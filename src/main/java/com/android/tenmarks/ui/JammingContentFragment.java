/*
 * Runs one practice session for a single skill. Questions are shown in a WebView that loads a
 * local HTML template, and answers are submitted to the server, which scores them and returns
 * points and streak badges. Native code drives the page by evaluating JavaScript through run(),
 * and the page calls back through the WebAppInterface bridge registered as "Android". The page's
 * onJsReady call loads the first question, and the submit button's tag switches between the submit
 * and next-question runnables. A group of shared flags decides when text-to-speech may play and
 * when the next question may load: isTTSPlayable, isTTSRequestPending and
 * isInARowAnimationPlaying. The Done button closes the server session and hands its summary to the
 * host activity.
 */
package com.android.tenmarks.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.JamSummaryResponse;
import com.android.tenmarks.communication.responses.SkillResponse;
import com.android.tenmarks.communication.responses.TextToSpeech;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.StringRequest;
import com.android.tenmarks.ui.keyboard.KeyboardTools;
import com.android.tenmarks.ui.keyboard.LatinKeyboard;
import com.android.tenmarks.ui.keyboard.TenMarksKeyboardActionListener;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.IMMUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.keyboard.LatinKeyboardView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

/**
 * The host activity must implement OnJammingInteractionListener, or onAttach throws. Create
 * instances with createInstance, passing a Bundle with "skill_id", "skill_name" and, optionally,
 * "total_points".
 */
public class JammingContentFragment extends ConnectedFragment {
    private static final String TAG = "JammingContentFragment";

    /**
     * Request codes passed to setTargetFragment on dialogs, so that each dialog's result reaches
     * onActivityResult and can be told apart there.
     */
    private static final int REQ_CODE_JAM_PRO_DIALOG = 415;
    private static final int REQ_CODE_SELECTED_CLASSROOM_NULL = 419;
    private static final int REQ_CODE_INVALID_REQUEST_DATA = 1118;

    /**
     * Compared with the selected classroom's classLevelId. On a match the page is told it serves a
     * lower-grade classroom, and onQuestionDisplayed asks the page to focus its answer box.
     */
    private static final int KINDERGARTEN_CLASS_LEVEL_ID = 14;

    /**
     * -1 means the point total is not known yet. onViewCreated then fetches it from the server,
     * because only a positive value counts as known. updatePoints spins the coin icon only when a
     * new total is larger than this one.
     */
    private int mTotalPoints = -1;
    /**
     * Raised by one on each CORRECT result and reset to 0 on INCORRECT. getParams sends it as
     * numCorrectInARow, so each submission carries the streak as it stood before that answer was
     * scored.
     */
    private int mCorrectInARow = 0;
    /**
     * Counts questions received. Its new value is written into each question's JSON, so the third
     * question that loads is numbered 3.
     */
    private int mQuestionNumber = 0;

    /**
     * mCorrect and mInCorrect are counted in setAnswerContent, according to whether the answer
     * status equals "incorrect".
     */
    private int mCorrect;
    private int mInCorrect;
    private long mSkillId;
    /**
     * Set when a question is shown. onResume moves it forward by the length of the pause, so the
     * time sent with an answer leaves out time spent in the background.
     */
    private long mTimeSpentStart;
    /**
     * Wall-clock time of the last onPause. Zero means no pause is waiting to be applied.
     */
    private long mTimeOnPause;
    /**
     * While true, goToNextQuestion does nothing and the submit button stays disabled. The next
     * question then comes from the end of the badge animation or from the result of the pro
     * dialog.
     */
    private boolean isInARowAnimationPlaying = false;
    private ImageView mBadgeInARow = null;

    /**
     * The qd of every question served in this session is sent with each skill request, and one
     * entry is added per question received.
     */
    private ArrayList<String> mPreviousQds = new ArrayList<String>();

    private ProgressBar mProgressBar;
    private View mProgressFrame;

    private WebView mWebView;

    private Button mSubmit;
    private WebAppInterface mAppInterface;

    private String mSkillName;
    /**
     * Replaced in onViewCreated by the selected classroom's language. Its text is placed in the
     * skill and submit request URLs.
     */
    private String mLanguageName = "ENGLISH";
    private boolean isSpanish = false;

    private String mQuestionHeader;

    /**
     * Null until a successful submission returns a session id. The Done button checks it to choose
     * between closing the session on the server and simply finishing the activity.
     */
    private String mPracticeSessionId;
    /**
     * The question currently shown. Its qd feeds the TTS URL and the submit parameters, so it must
     * be non-null before either is used.
     */
    private SkillResponse mSkillResponse;

    private MediaPlayerHelper.MediaPlayerCallbacks mMediaPlayerCallBacks;
    private MediaPlayerHelper mMediaPlayerHelper;
    /**
     * isTTSPlayable is cleared by pauseAll and by question loads, which blocks a TTS reply that
     * arrives late. isTTSRequestPending allows only one TTS request at a time.
     */
    private boolean isTTSPlayable = true;
    private boolean isTTSRequestPending = false;
    private String mTemplateLabelCorrectAnswer = null;
    private String mTemplateLabelCorrect = null;
    /**
     * Icon id from the latest playTTS call. stopAllAudio uses it to keep reporting that icon as
     * busy while its request is in flight.
     */
    private String mTTSIconId;

    private OnJammingInteractionListener mOnJammingInteractionListener;

    /* The Keyboard listener which interface with the webView. */
    private TenMarksKeyboardActionListener mOnKeyboardActionListener;

    /* The keyboard interface which attaches to the keyboard and controls the
    keys and the logic necessary to process a key event.
     */
    private LatinKeyboardView mInputView;

    private Button btnDonePracticing;

    /**
     * Attaches the arguments that onCreate reads. Without "skill_id" and "skill_name", no media
     * player state is set up.
     */
    public static JammingContentFragment createInstance(Bundle args) {
        JammingContentFragment frag = new JammingContentFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * A missing arguments Bundle finishes the host activity. A zero skill id or an empty name
     * leaves mMediaPlayerHelper and its callbacks null, and pauseAll checks for that null before
     * using the helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            getActivity().finish();
        }
        else {
            mSkillId = args.getLong("skill_id");
            mSkillName = args.getString("skill_name");
            if (mSkillId != 0 && !TextUtils.isEmpty(mSkillName)) {
                // Only overwrites the -1 default when the key is present. When it is absent,
                // onViewCreated requests the points from the server instead.
                if (args.containsKey("total_points")) {
                    mTotalPoints = args.getInt("total_points", 0);
                }

                // Forwards each media player state change to the page, together with the icon id,
                // so the page can update that TTS icon.
                mMediaPlayerCallBacks =     new MediaPlayerHelper.MediaPlayerCallbacks() {
                    @Override
                    public void onStarted(String url, String id) { onAudioPlaying(id); }

                    @Override public void onWorking(String url, String id) { onAudioBusy(id); }
                    @Override public void onError(String url, String id) { onAudioError(id); }
                    @Override public void onComplete(String url, String id) { onAudioStopped(id); }
                };

                mMediaPlayerHelper = MediaPlayerHelper.get();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails early with a clear message when the host activity cannot receive the session
        // summary.
        if (!(activity instanceof OnJammingInteractionListener)) {
            throw new IllegalStateException(
                activity.getClass().getName() + " must implement "
                    + OnJammingInteractionListener.class.getName());
        }

        mOnJammingInteractionListener = (OnJammingInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a close-session reply arriving after detach does not call the old
        // activity; that reply checks for null.
        mOnJammingInteractionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jamming_content, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressFrame = view.findViewById(R.id.progressFrame);

        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(
                getActivity(), true);
        // Selects the localized strings read through ResourceUtils and the Spanish versions of the
        // streak badge images.
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");

        // Initialize resources
        mQuestionHeader = ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.fragment_jamming_header_label_question);

        TextView tvScreenName  = (TextView) view.findViewById(R.id.screen_name);
        tvScreenName.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.fragment_practice_content_label_practice));

        TextView tvScreenTitle = (TextView) view.findViewById(R.id.screen_title);
        tvScreenTitle.setText(mSkillName);

        mSubmit = (Button) view.findViewById(R.id.btnSubmit);
        mSubmit.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
            R.string.fragment_jamming_content_label_submit_answer));
        // Stays disabled until the first question arrives and the response handler attaches
        // mSubmitRunnable.
        mSubmit.setEnabled(false);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds either mSubmitRunnable, which asks the page for the answer, or
                // mNextRunnable, which loads another question. A null tag makes the click do
                // nothing. The button is disabled to block a second click, and the response
                // handlers enable it again.
                if (mSubmit.getTag() != null) {
                    mSubmit.setEnabled(false);
                    Runnable r = (Runnable) mSubmit.getTag();
                    v.post(r);
                    pauseAll();
                }
            }
        });

        btnDonePracticing = (Button) view.findViewById(R.id.header_action_button);
        btnDonePracticing.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.fragment_practice_content_stop_btn_label));
        btnDonePracticing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that repeated taps cannot send several close requests. The
                // close-session error listener enables it again.
                v.setEnabled(false);

                pauseAll();

                // Request for conclusion of the practice session.
                if (!TextUtils.isEmpty(mPracticeSessionId)) {
                    ModalProgress.show(getActivity(),
                            ResourceUtils.getResourceString(getActivity(), isSpanish,
                                    R.string.loader_popup_title),
                            ResourceUtils.getResourceString(getActivity(), isSpanish,
                                    R.string.loader_popup_label_stopping)
                    );
                    addRequest(getCloseSessionRequest());
                }
                else {
                    // close Activity
                    getActivity().finish();
                }
            }
        });

        mBadgeInARow = (ImageView) view.findViewById(R.id.badge_in_a_row);

        // A total that came with the arguments is shown without the coin spin, because it equals
        // mTotalPoints; otherwise the total is fetched.
        if (mTotalPoints > 0) {
            updatePoints(mTotalPoints);
        }
        else {
            requestPointsAtHand();
        }

        mTemplateLabelCorrectAnswer = ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.html_template_message_correct_answer_is);

        mTemplateLabelCorrect = ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.html_template_status_correct);

        // The web view is set up first because the keyboard listener created below is constructed
        // with it.
        mWebView = (WebView) view.findViewById(R.id.tenMarksWebView);
        setupWebView(mWebView);

        /* Custom keyboard setup step #1  Find Keyboard stub in XML and store */
        mInputView = (LatinKeyboardView) view.findViewById(R.id.keyboard);

        /* Custom keyboard setup step #2 Create Keyboard listener and decide how
        to process key events.
         */
		mOnKeyboardActionListener = new TenMarksKeyboardActionListener(mWebView, mInputView,
			new TenMarksKeyboardActionListener.SpecialKeysListener() {
				@Override
				public void onMathQuillKeyPress(String qdPrefix) {
					// qdPrefix is escaped because it goes inside a single-quoted JavaScript string
					// literal.
					run(String.format("onMathQuillKeyPress('%s')", escapeJsString(qdPrefix)));
				}

				@Override
				public void onHideKeyboard() {
					hideKeyboard();
				}

				@Override
				public void onEditorAction() {
					// The keyboard's editor action takes the same path as tapping the submit
					// button, including the check on the button's tag.
					mSubmit.performClick();
				}

				@Override
				public void onMoveCursor(int keyCode) {
					// keyCode is an int, so it is placed into the script without escaping.
					run(String.format("onMoveCursor(%s)", keyCode));
				}
			});
    }

    /**
     * Builds the custom keyboard for the toolbar id given with a question. The work is posted so
     * that it runs after layout, when the measured sizes are set. For example, a 720 px wide view
     * with 16 px padding gives the keyboard factory a width of 720 - 32 = 688.
     */
    private void initKeyboard(final int id) {
        final View anchor = getView();
        if (anchor != null) {
            anchor.post(new Runnable() {
                @Override
                public void run() {
					 /* Custom keyboard setup step #3 Provide keyboard layout
					 and assign it to Keyboard View. */
                    if (isAdded()) {
                        final int keyboardPadding = getResources().
                            getDimensionPixelSize(R.dimen.keyboard_padding);

                        final KeyboardTools.KeyboardFactory factory =
                            KeyboardTools.getKeyboardFactory(id,
                                anchor.getMeasuredWidth() - keyboardPadding * 2,
                                anchor.getMeasuredHeight());

                        mOnKeyboardActionListener.setKeyboardFactory(factory);

                        Keyboard keyboard = factory.getDefaultKeyboard(getActivity());

                        // Only a LatinKeyboard gets the IME_ACTION_GO key label and icons.
                        if (keyboard instanceof LatinKeyboard) {
                            // Set dynamic text layouts and icons
                            ((LatinKeyboard) keyboard).setImeOptions(getResources(),
                                EditorInfo.IME_ACTION_GO);
                        }

                        mInputView.setKeyboard(keyboard);

                        /* Custom keyboard setup step #4 Register Keyboard View
                        listener to Keyboard listener. */
                        mInputView.setOnKeyboardActionListener(mOnKeyboardActionListener);

                        /* Custom keyboard setup step #5 Disable Keyboard View preview.
                        This is to avoid displaying a popup on key pressed action
                         */
                        mInputView.setPreviewEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Shows the custom keyboard and, when it overlaps the web view, enlarges the web view's bottom
     * margin by the size of the overlap. The page's layout then shrinks and stays usable above the
     * keyboard.
     */
    private void showKeyboard() {
        // Need to remove Keyboard View from the hidden stack
        mInputView.bringToFront();

        // Show the keyboard
        mInputView.setVisibility(View.VISIBLE);
        mInputView.setEnabled(true);

        // Need to ensure that the keyboard does not cover the WebView. Otherwise, the user
        // cannot interact with the WebView elements because MathQuill is bound to the window
        // The changes will allow the innerHeight to get updated, so MathQuill view may be updated.

        // Determine if action needs to be taken to move up the WebView view.
        final int[] keyboardLocation = new int[2];
        mInputView.getLocationInWindow(keyboardLocation);
        // Both positions are window coordinates, so they can be compared directly.
        final int keyboardTop = keyboardLocation[1];

        // Get the bottom of the WebView view
        final int[] webViewLocation = new int[2];
        mWebView.getLocationInWindow(webViewLocation);
        final int webViewBottom = webViewLocation[1] + mWebView.getMeasuredHeight();

        if (webViewBottom > keyboardTop) {
            ViewGroup.MarginLayoutParams oldParams =
                    (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
            // The overlap is added to the existing margin. With the keyboard top at 1200, a web
            // view whose top is 100 and whose height is 1300 ends at 1400, so a margin of 0
            // becomes 200.
            final int webViewMarginBottom = webViewBottom + oldParams.bottomMargin - keyboardTop;
            oldParams.bottomMargin = webViewMarginBottom;
            mWebView.requestLayout();

            // Schedule JS to run after view is updated
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Program the focusedView. This is used by Javascript to determine
                    // if view needs to be shifted up or down.
                    JammingContentFragment.this.run(String.format("adjustFocusedView()"));
                }
            });
        }

        final View v = getView();
        if (v != null) {
            // Hide the soft keyboard
            IMMUtils.hideSoftInput(v);
            v.post(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(v);
                }});
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IMMUtils.hideSoftInput(v);
                }

            }, 300);
        }
    }

    /**
     * Clearing isTTSPlayable makes handleTTSResponse reject a speech reply that arrives after this
     * point, in addition to stopping audio that is already playing.
     */
    private void pauseAll() {
        isTTSPlayable = false;
        if (mMediaPlayerHelper != null) mMediaPlayerHelper.pauseAll();
    }

    /**
     * Undoes showKeyboard. The bottom margin is reset to the dimension resource, not to the margin
     * that was in place before the keyboard opened.
     */
    private void hideKeyboard() {
        mInputView.setVisibility(View.INVISIBLE);
        mInputView.setEnabled(false);

        // Restore the web view's bottom margin.
        ViewGroup.MarginLayoutParams oldParams =
            (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

		int btmMarginFromDimensions = 0;

		// Resources need an attached activity. When there is none, the margin falls back to 0.
		if(getActivity() != null)
		{
			btmMarginFromDimensions = (int) getResources().getDimension(R.dimen.jamming_web_view_margin);
		}

		oldParams.bottomMargin = btmMarginFromDimensions;

        mWebView.requestLayout();
    }

    /**
     * Hides the keyboard if it is visible.
     *
     * @return whether the keyboard was visible
     */
    public boolean onHideKeyboard() {
        boolean isVisible;
        if (mInputView.getVisibility() == View.VISIBLE) {
            hideKeyboard();
            isVisible = true;
        }
        else {
            isVisible = false;
        }

        return isVisible;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE_JAM_PRO_DIALOG) {
            // Cleared first so that goToNextQuestion works again after the pro dialog closes.
            isInARowAnimationPlaying = false;

            // RESULT_OK and a result code of 1 both load the next question, while RESULT_CANCELED
            // finishes the activity.
            if (resultCode == Activity.RESULT_OK) {
                generateNextQuestion();
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Activity activity = getActivity();
                activity.finish();
            }
            else if (resultCode == 1) {
                generateNextQuestion();
            }
        }
        else if (requestCode == REQ_CODE_INVALID_REQUEST_DATA) {
            // After the invalid-request dialog closes, the Done button's click path runs: it
            // closes the session, or finishes the activity when there is no session.
            btnDonePracticing.performClick();
        }
        else if (requestCode == REQ_CODE_SELECTED_CLASSROOM_NULL) {
            // A dialog with this code is shown when no classroom is selected, and its result
            // starts the login flow.
            ActivityUtils.launchLoginFlow(getActivity());
        }
    }

	/**
	 * Sends the page's console output to the log and moves the progress bar while a page loads.
	 */
	private class PracticeWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            LogUtils.LOGW("WebView", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId());
            // Returning true marks the console message as handled by this client.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // onPageStarted makes the bar indeterminate. The first nonzero progress value switches
            // it to determinate.
            if (newProgress > 0 && mProgressBar.isIndeterminate()) {
                mProgressBar.setIndeterminate(false);
            }
            mProgressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTimeOnPause > 0) {
            // Worked case: a question started at 10000, paused at 15000 and resumed at 18000 gives
            // a new start of 13000. Elapsed time then leaves out the 3000 ms spent paused.
            mTimeSpentStart = (mTimeSpentStart + (System.currentTimeMillis() - mTimeOnPause));
            mTimeOnPause = 0;
        }
        isTTSPlayable = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseAll();

        // Read by the next onResume to shift the question start time.
        mTimeOnPause = System.currentTimeMillis();
    }

    private final Runnable mSubmitRunnable = new Runnable() {
        @Override
        public void run() {
            // loadUrl returns no value from the script, so the answer comes back later through a
            // bridge call such as submitAnswerValue.
            JammingContentFragment.this.run("getAnswerValue()");
        }
    };

    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            generateNextQuestion();
        }
    };

    /**
     * Retrieves the next question descriptor.
     */
    private void generateNextQuestion() {
        // Shows a blocking loader and asks the server for a question that is not in mPreviousQds.
        // ModalProgress.show can throw IllegalStateException; in that case the error is logged and
        // the request is still sent. Both TTS flags are reset so that speech for the previous
        // question cannot start.
        try {
            ModalProgress.show(getActivity(),
                ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
                ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_loading));
            isTTSPlayable = false;
            isTTSRequestPending = false;
        }
        catch (IllegalStateException ilse) {
            LogUtils.LOGE(TAG, "Cannot show progress dialog in Jamming.", ilse);
        }

        addRequest(SkillResponse.getSkillRequest(mLanguageName, mSkillId,
            mPreviousQds, new Response.Listener<SkillResponse>() {
                @Override
                public void onResponse(SkillResponse response) {
                    Activity activity = getActivity();

                    // After detach there is no activity, and the reply is dropped without touching
                    // views.
                    if (activity != null) {
                        mSubmit.setEnabled(true);
                        // Tagging the button with mSubmitRunnable makes the next tap fetch the
                        // answer from the page.
                        mSubmit.setTag(mSubmitRunnable);
                        if (isAdded()) {
							// Restores the submit label, replacing the "Next" label set after the
							// previous answer.
							mSubmit.setText(ResourceUtils.getResourceString(activity, isSpanish,
								R.string.fragment_jamming_content_label_submit_answer));
                        }

                        if (response != null) {
                        	// toolbarId chooses the keyboard layout. It is set to zero before the
                        	// data is serialized into the page.
                        	initKeyboard((int)response.data.toolbarId);
                        	response.data.toolbarId = 0L;

                            mQuestionNumber++;
                            // The number and header are added to the server data so that the page
                            // can show them.
                            response.data.questionNumber = mQuestionNumber;
                            response.data.questionHeader = mQuestionHeader;

                            setQuestionContent(response);
                            // Timing starts once the question has been sent to the page.
                            mTimeSpentStart = System.currentTimeMillis();

                            mPreviousQds.add(response.data.qd);
                            mSkillResponse = response;
                        }
                        // Set even when the response is null, so TTS is not left blocked.
                        isTTSPlayable = true;

                        // Hide
                        ModalProgress.hide(activity);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The button is enabled again so the user can retry, but its tag and label
                    // stay as they were.
                    mSubmit.setEnabled(true);
                    onError(error);

                    // Hide
                    ModalProgress.hide(getActivity());
                }
            }));
    }

    /**
     * Configures the page and then renders the question. The setters run before "run()", so the
     * page has the classroom level, question data, skill name and banner labels when it draws. The
     * question JSON is inserted as a raw JavaScript object literal, while the plain strings are
     * escaped into quoted literals.
     */
    private void setQuestionContent(SkillResponse skillResponse) {
        Classroom selectedClassroom = LoginUtils.getSelectedClassroom(getActivity());
        if (selectedClassroom == null) {
            // No classroom selected; ask the user to log back in.
            showLogoutDialog();
        }
        else {
            // Without a selected classroom nothing is sent to the page, and the logout dialog asks
            // the user to sign in again.
            final boolean isLowerGradeClassroom = selectedClassroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID;
            run(String.format("setLowerGradeClassroom(%s)", isLowerGradeClassroom));
            run(String.format("setQuestionJson(%s)", GsonUtils.toJson(skillResponse.data)));
            run(String.format("setSkillName('%s')", escapeJsString(mSkillName)));
            run(String.format("setCorrectAnswerBanner('%s')", escapeJsString(mTemplateLabelCorrectAnswer)));
            run(String.format("setCorrectBanner('%s')", escapeJsString(mTemplateLabelCorrect)));
            run("run()");
        }
    }

    /**
     * Sends a scored answer to the page. answerJson is the whole server response, inserted as a
     * JavaScript object literal. The status string decides whether the page shows the correct
     * answer or the "correct" state.
     */
    private void setAnswerContent(String answerJson, String status, String partsCorrect,
                                  JsonArray mCorrectAnswer) {
        Classroom selectedClassroom = LoginUtils.getSelectedClassroom(getActivity());
        if (selectedClassroom == null) {
            // No classroom selected; ask the user to log back in.
            showLogoutDialog();
        }
        else {
            final boolean isLowerGradeClassroom = selectedClassroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID;
            run(String.format("setLowerGradeClassroom(%s)", isLowerGradeClassroom));
            run(String.format("setQuestionJson(%s)", answerJson));
            run(String.format("setAnswerStatus('%s')", escapeJsString(status)));
            // partsCorrect is inserted as it was received, without quotes or escaping.
            run(String.format("setPartsCorrect(%s)", partsCorrect));

            if (status.equalsIgnoreCase("incorrect")) {
                mInCorrect++;
                // The JsonArray is formatted with %s, which inserts its JSON text as the script's
                // argument.
                run(String.format("displayUserIsIncorrect(%s)", mCorrectAnswer));
            }
            else {
                mCorrect++;
                run(String.format("displayUserIsCorrect()"));
                // A correct answer keeps the button disabled. makeSubmitRequest's finally block
                // enables it again unless a badge animation or dialog is pending.
                mSubmit.setEnabled(false);
            }
        }
    }

    private void showLogoutDialog() {
        android.support.v4.app.DialogFragment adf =
            TextDialog.createInstance(ResourceUtils.getResourceString(getActivity(), isSpanish,
                R.string.fragment_sessiontimeout_label_log_back));
        // The dialog result comes back with REQ_CODE_SELECTED_CLASSROOM_NULL, and onActivityResult
        // then starts the login flow.
        adf.setTargetFragment(this, REQ_CODE_SELECTED_CLASSROOM_NULL);
        adf.show(getFragmentManager(), "TextDialog");
    }

    /**
     * Runs the given script in the web view.
     */
    public void run(String runScript) {
        // WebView calls must be made on the UI thread. For this reason the bridge methods post
        // their work to mWebView before reaching this method.
        mWebView.loadUrl("javascript:" + runScript);
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Enables JavaScript and file access, which the local template and the bridge need. It
     * registers the bridge under the name "Android" and then loads the template from an internal
     * file. The page then signals readiness through onJsReady.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);

        // These setters exist from API 16 (Jelly Bean), so older devices keep their default
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setPermissions(webSettings);
        }

        webView.setWebViewClient(new PracticeContentWebViewClient(getActivity().getAssets()));
        webView.setWebChromeClient(new PracticeWebChromeClient());

        mAppInterface = new WebAppInterface(getActivity());
        webView.addJavascriptInterface(mAppInterface, "Android");

        File file = Urls.getInternalAssetsFile(getActivity(), "assets/html/jamming_question_template.html");
        Uri uri = Uri.fromFile(file);
        webView.loadUrl(uri.toString());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setPermissions(WebSettings settings) {
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
    }

    /**
     * Shows the progress frame while a page starts loading, and intercepts the app's custom-scheme
     * URLs as data messages from the page instead of navigations. handleOnJsReady hides the frame
     * again.
     */
    class PracticeContentWebViewClient extends WebViewClient {
        final AssetManager mAssets;

        public PracticeContentWebViewClient(AssetManager assets) {
            mAssets = assets;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressFrame.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mProgressBar.setIndeterminate(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            LogUtils.LOGE(">>onLoadResource", "errorCode:" + errorCode + " description:"
                + description + " failingUrl:" + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String urlData;

            try {
                if (url.startsWith("tenmarks://")) {
                    // The part after the scheme prefix is URL-decoded as UTF-8, so "%20" in it
                    // becomes a space. Returning true stops the WebView from navigating to the
                    // URL, while every other URL loads normally.
                    urlData = URLDecoder.decode(url.substring("tenmarks://".length()), "UTF-8");
                    respondToData(urlData);
                    return true;
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Responds to data from the webView.
     *
     * @param urlData data from the webView
     */
    public void respondToData(String urlData) {
        LogUtils.LOGD("@shouldOverrideUrlLoading", "urlData:" + urlData);
    }

    /**
     * JavaScript Interface. Web code can access methods in here
     * (as long as they have the @JavascriptInterface annotation)
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The question has been displayed and JS is ready to deal with
         * incoming requests.
         */
        @JavascriptInterface
        public void onQuestionDisplayed() {
            // For kindergarten classrooms
            Classroom selectedClassroom = LoginUtils.getSelectedClassroom(getActivity());
            if (selectedClassroom != null) {
                final boolean isLowerGradeClassroom =
                    selectedClassroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID;
                if (isLowerGradeClassroom) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            JammingContentFragment.this.run(String.format("focusCRBox()"));
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void showSoftInput() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            });
        }

        @JavascriptInterface
        public void hideSoftInput() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });
        }

        @JavascriptInterface
        public void onJsReady() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    handleOnJsReady();
                }
            });
        }

        @JavascriptInterface
        public void goToNextQuestion() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Generate the next question unless the in-a-row animation or the
                    // pro jam dialog is in progress.
                    if (!isInARowAnimationPlaying) {
                        pauseAll();
                        if (isAdded()) {
                            generateNextQuestion();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public String getHost() {
            return Urls.getHost();
        }

        @JavascriptInterface
        public void stopAllAudio() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // While a TTS request is in flight, audio is not stopped. Instead the page is
                    // told the icon is still busy, because the reply will reset the flags.
                    // Otherwise audio stops and playback is allowed again at once.
                    if (isTTSRequestPending) {
                        onAudioBusy(mTTSIconId);
                    }
                    else {
                        pauseAll();
                        isTTSPlayable = true;
                    }
                }
            });
        }

        @JavascriptInterface
        public void playTTS(String url, final String id) {
            // Written on the bridge thread before posting, so stopAllAudio can find the id even
            // before the posted runnable runs.
            mTTSIconId = id;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Only one speech request may be in flight, so a second tap only reports busy
                    // for its own icon.
                    if (isTTSRequestPending) {
                        onAudioBusy(id);
                    }
                    else {
                        String encodedQd;
                        try {
                            // The speech request is for the current question's qd, URL-encoded so
                            // that it can go in a query string. mSkillResponse must already hold a
                            // question at this point.
                            encodedQd = URLEncoder.encode(mSkillResponse.data.qd, "utf-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            // Use default qd if error occurs in encoding the query descriptor.
                            encodedQd = mSkillResponse.data.qd;
                            LogUtils.LOGE(TAG, "Error in encoding question descriptor " + encodedQd);
                        }

                        Request<?> request = TextToSpeech.getTextToSpeechRequest(
                                Urls.makeUrl(String.format("/practice/tts?qd=%s", encodedQd)),
                                new Response.Listener<TextToSpeech>() {
                                    @Override
                                    public void onResponse(TextToSpeech response) {
                                        handleTTSResponse(id, response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        LogUtils.LOGE("TTS error", "e", error);
                                        onAudioError(id);
                                        isTTSRequestPending = false;
                                    }
                                }
                        );

                        addRequest(request);
                        // Set after queueing, and cleared by both the reply handler and the error
                        // handler.
                        isTTSRequestPending = true;
                        onAudioBusy(id);
                    }
                }
            });
        }

        /**
         * Speech plays only when the reply succeeded and nothing has cleared isTTSPlayable since
         * the request was made, such as a pause or a new question. Any failure, thrown exceptions
         * included, is reported to the page as an audio error, and the finally block always resets
         * both TTS flags.
         */
        private void handleTTSResponse(String id, TextToSpeech response) {
            try {
                if (response.isSuccessful() && isTTSPlayable) {
                    mMediaPlayerHelper.setPlayerCallbacks(mMediaPlayerCallBacks);
                    mMediaPlayerHelper.play(Urls.prependHost(response.data.soundUrl), id);
                }
                else {
                    onAudioError(id);
                }
            }
            catch (Exception e) {
                LogUtils.LOGE("TTS error", "e", e);
                onAudioError(id);
            } finally {
                isTTSPlayable = true;
                isTTSRequestPending = false;
            }
        }

        @JavascriptInterface
        public void submitAnswerValue(final String arrJsonAnswer) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // A JSON array holding a single empty string counts as no answer. The user
                        // is asked to enter one, and the button is enabled again without a request
                        // being sent.
                        if ("[\"\"]".equals(arrJsonAnswer)) {
                            String msg = ResourceUtils.getResourceString(activity, isSpanish,
                            	R.string.fragment_jamming_message_enter_an_answer);
                            DialogFragment fragment = TextDialog.createInstance(msg);
                            fragment.show(getFragmentManager(), "TextDialog");
                            mSubmit.setEnabled(true);
                            isTTSPlayable = true;
                        }
                        else {
                            // The cast binds to the millisecond difference before the division, so
                            // 12,345 ms becomes 12 seconds.
                            int timeSpentAsSeconds = (int) (System.currentTimeMillis() - mTimeSpentStart) / 1000;
                            makeSubmitRequest(timeSpentAsSeconds, arrJsonAnswer);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each of these four methods tells the page the audio state of the icon with the given id,
     * escaping the id for a quoted literal.
     */
    public void onAudioBusy(String id) {
        run(String.format("onAudioBusy('%s')", escapeJsString(id)));
    }

    public void onAudioError(String id) {
        run(String.format("onAudioError('%s')", escapeJsString(id)));
    }

    public void onAudioStopped(String id) {
        run(String.format("onAudioStopped('%s')", escapeJsString(id)));
    }

    public void onAudioPlaying(String id) {
        run(String.format("onAudioPlaying('%s')", escapeJsString(id)));
    }

    /**
     * Called once the page scripts are ready, so the first question can be placed into a loaded
     * page.
     */
    private void handleOnJsReady() {
        // Retrieve the question descriptor
        generateNextQuestion();

        mProgressFrame.setVisibility(View.GONE);
    }

    /**
     * Posts the answer as form parameters to the language-specific submit URL. The JSON reply
     * drives points, streak badges, the pro dialog, the page's answer view and the submit button's
     * next action. keepDisabled stays false unless a badge animation or the pro dialog will load
     * the next question, so every other outcome, parse errors included, enables the button again
     * in the finally block.
     */
    private void makeSubmitRequest(final long timeSpent, final String answer) {
        String url = Urls.makeUri(String.format("/practice/v/1/language/%s/submit", mLanguageName)).toString();
        ModalProgress.show(getActivity(),
            ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
            ResourceUtils.getResourceString(getActivity(), isSpanish,
            R.string.fragment_practice_content_label_evaluating_answer));
        Request<?> practiceSubmitRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Hide
                    ModalProgress.hide(getActivity());

                    boolean keepDisabled = false;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject rootJson = parser.parse(response).getAsJsonObject();
                        String status = rootJson.get("status").getAsString();

                        // A successful reply turns the button into "Next", tagged with
                        // mNextRunnable, whatever the answer status.
                        if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("success")) {
							mSubmit.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
								R.string.fragment_practice_content_label_next));
                            mSubmit.setTag(mNextRunnable);

                            JsonObject dataJson = rootJson.getAsJsonObject("data");
                            if (dataJson != null) {
                                // The session id is taken from every successful reply, and later
                                // submissions and the close request send it.
                                mPracticeSessionId = dataJson.get("practiceSessionId").getAsString();

                                String answerStatus = dataJson.get("answerStatus").getAsString();
                                String partsCorrect = dataJson.get("partsCorrect").getAsString();
                                boolean proBadge = dataJson.get("proBadge").getAsBoolean();

                                int streakBadge = 0;
                                // streakBadge is optional and treated as 0 when it is absent. The
                                // other fields read here are required, and a missing one throws
                                // and reaches the catch block.
                                JsonElement elem = dataJson.get("streakBadge");
                                if (elem != null) {
                                    streakBadge = elem.getAsInt();
                                }

                                final JsonArray correctAnswer = dataJson.get("correctAnswer").getAsJsonArray();

                                if (answerStatus.equalsIgnoreCase("CORRECT")) {
                                    mCorrectInARow++;

                                    // Each correct answer adds 4 points. For example, a total of
                                    // 120 becomes 124 and the coin spins.
                                    updatePoints(mTotalPoints + 4);

                                    // Display badge animation
                                    if (streakBadge > 0) {
                                        // Hold off the next question until the animation ends.
                                        isInARowAnimationPlaying = true;
                                        playNInARowAnimation(streakBadge, proBadge);
                                    }
                                    else {
                                        if (proBadge) {
                                            // Hold off the next question until the dialog is closed.
                                            isInARowAnimationPlaying = true;
                                            showJamProDialog();
                                        }
                                    }
                                }
                                else if(answerStatus.equalsIgnoreCase("INCORRECT")) {
                                    // An incorrect answer resets the streak, and the flag cleared
                                    // here lets goToNextQuestion and the Next button work.
                                    isInARowAnimationPlaying = false;
                                    mCorrectInARow = 0;
                                }

                                setAnswerContent(response, answerStatus, partsCorrect, correctAnswer);
                                // keepDisabled copies the flag after the answer view is set, so a
                                // pending animation or dialog keeps the button disabled.
                                keepDisabled = isInARowAnimationPlaying;
                            }
                        }
                        else {
                            String message = rootJson.get("message").getAsString();
                            if (!TextUtils.isEmpty(message)) {
                                // This exact server message opens a general-error dialog. Its
                                // result makes onActivityResult trigger the Done button. Any other
                                // message is shown as information.
                                if (message.equalsIgnoreCase("Invalid request data.")) {
                                    android.support.v4.app.DialogFragment adf =
                                    TextDialog.createInstance(ResourceUtils.getResourceString(getActivity(), isSpanish,
                                        R.string.general_error));
                                    adf.setTargetFragment(JammingContentFragment.this, REQ_CODE_INVALID_REQUEST_DATA);
                                    adf.show(getFragmentManager(), "TextDialog");
                                }
                                else {
                                    showInfo(message);
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        onError(new VolleyError(e));
                    } finally {
                        // Enable ProgressButton
                        if (!keepDisabled) {
                            mSubmit.setEnabled(true);
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Hide
                    ModalProgress.hide(getActivity());

                    // Enable ProgressButton
                    mSubmit.setEnabled(true);

                    onError(error);
                    LogUtils.LOGE(TAG, "Error in submitting answer for practice", error);
                }
            }) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                Type collection = new TypeToken<Collection<String>>(){}.getType();
                Collection<String> answers = GsonUtils.fromJson(answer, collection);

                String answerParam = "";
                int pos = 0;
                for (String value : answers) {
                    answerParam += (pos > 0) ? ("&answers=" + value) : value;
                    pos++;
                }

                if (answerParam.length() > 0) {
                    params.put("answers", answerParam);
                }

                params.put("timeSpent", String.valueOf(timeSpent));
                // This is the streak before the current answer is scored, because the response
                // handler updates it only afterwards.
                params.put("numCorrectInARow", String.valueOf(mCorrectInARow));
                params.put("qd", mSkillResponse.data.qd);

                // The session id is omitted on the first submission, when the server has not
                // returned one yet.
                if (mPracticeSessionId != null) {
                    params.put("practiceSessionId", mPracticeSessionId);
                }

                return params;
            }
        };

        addRequest(practiceSubmitRequest);
    }

    /**
     * Builds a POST to the close-session URL for mPracticeSessionId, so the id must be set before
     * this is called. On success the loader is hidden and the summary goes to the host activity
     * together with the point total. On failure the Done button is enabled again and the error is
     * reported.
     */
    private Request<JamSummaryResponse> getCloseSessionRequest() {
        String url = Urls.makeUri(String.format("/practice/v/1/close_session/%s", mPracticeSessionId)).toString();
        Request<JamSummaryResponse> sessionCloseRequest = new GsonRequest<JamSummaryResponse>(Request.Method.POST, url,
            JamSummaryResponse.class, null, new Response.Listener<JamSummaryResponse>() {
                @Override
                public void onResponse(JamSummaryResponse response) {
                	ModalProgress.hide(getActivity());
                    if (mOnJammingInteractionListener != null) {
						mOnJammingInteractionListener.onShowSummary(response, mTotalPoints);
					}
                }
            },
			new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (btnDonePracticing != null) {
						btnDonePracticing.setEnabled(true);
					}
					onError(error);
                    LogUtils.LOGE(TAG, error);
                }
        });

        return sessionCloseRequest;
    }

    /**
     * Spins the coin icon when the total increases, then stores the total and shows it. Starting
     * from -1, a fetched total of 50 spins the coin, while a call that repeats the current total
     * does not. When there is no view yet, only the stored value changes.
     */
    private void updatePoints(int totalPoints) {
    	final View anchor = getView();
		if (totalPoints > mTotalPoints && anchor != null) {
			View iconCoin = anchor.findViewById(R.id.icon_coin);
            ObjectAnimator animation =
                ObjectAnimator.ofFloat(iconCoin, "rotationY", 180.0f, 0.0f);
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
		}

        mTotalPoints = totalPoints;
        if (anchor != null) {
            ((TextView) anchor.findViewById(R.id.num_points)).setText(String.valueOf(totalPoints));
        }
    }

    /**
     * Reads the points available for the selected class. Replies that arrive after detach are
     * dropped, and on error the failure is only logged, so mTotalPoints stays at its -1 default.
     */
    private void requestPointsAtHand() {
        long classroomId = LoginUtils.getSelectedClassId(getActivity());
        addRequest(AssignableResponse.getCarouselRequest(classroomId,
            new Response.Listener<AssignableResponse>() {
                @Override
                public void onResponse(AssignableResponse response) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        updatePoints(response.data.pointsAvailable);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.LOGE(TAG, "Error in retrieving points", error);
                }
            }));
    }

    /**
     * Only streak values 5, 10 and 20 set a badge image, and any other value keeps the drawable
     * that is already set. The badge slides up from one screen height below its place over 1 s,
     * waits, and from 2.5 s slides up by its top plus its height, which takes it off the top of
     * the screen, ending near 3.5 s. When it ends, the badge is hidden and either the pro dialog
     * opens or the next question loads.
     */
    private void playNInARowAnimation(int numInARowCorrect, final boolean showJamProDialog) {
        switch(numInARowCorrect) {
            case 5:
                // 5 in a row
                mBadgeInARow.setImageDrawable(getResources().getDrawable(isSpanish ? R.drawable.badge_5_in_a_row_sp: R.drawable.badge_5_in_a_row));
                break;

            case 10:
                // 10 in a row
                mBadgeInARow.setImageDrawable(getResources().getDrawable(isSpanish ? R.drawable.badge_10_in_a_row_sp: R.drawable.badge_10_in_a_row));
                break;

            case 20:
                // 20 in a row
                mBadgeInARow.setImageDrawable(getResources().getDrawable(isSpanish ? R.drawable.badge_20_in_a_row_sp: R.drawable.badge_20_in_a_row));
                break;
        }

        DisplayMetrics dm = new DisplayMetrics();
        // Gives the screen height in pixels, which is used as the start offset of the slide-in.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int[] originalPos = new int[2];
        // The badge's top position on screen sets how far it must rise to leave the screen. For
        // example, a badge at y 300 that is 150 px tall moves up 450 px.
        mBadgeInARow.getLocationOnScreen(originalPos);

        // FromYDelta: How much to move up = Screen size.
        // ToYDelta : How much to move up = -(heightBadge + yCoordinate)
        TranslateAnimation slideInBottom =
            new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, dm.heightPixels, Animation.ABSOLUTE, 0);
        slideInBottom.setDuration(1000);
        slideInBottom.setFillAfter(true);
        slideInBottom.setInterpolator(new AccelerateInterpolator());

        TranslateAnimation slideOutTop =
                new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -(originalPos[1] + mBadgeInARow.getMeasuredHeight()));
        slideOutTop.setDuration(1000);
        slideOutTop.setStartOffset(2500);

        // With false, each child animation keeps its own interpolator: an accelerating one for the
        // slide-in, and the default for the slide-out.
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(slideInBottom);
        as.addAnimation(slideOutTop);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBadgeInARow.setVisibility(View.INVISIBLE);
                // The flag stays true only when the pro dialog follows, so goToNextQuestion
                // remains blocked until the dialog's result arrives.
                isInARowAnimationPlaying = showJamProDialog;
                if (showJamProDialog) {
                    showJamProDialog();
                }
                else {
                    // Generate the question here.
                    generateNextQuestion();
                }
            }
        });
        mBadgeInARow.setAnimation(as);
        as.start();
    }

    /**
     * The dialog's result comes back with REQ_CODE_JAM_PRO_DIALOG, and onActivityResult then
     * clears the animation flag and loads the next question or finishes the activity.
     */
    private void showJamProDialog() {
        JamProDialogFragment jamProDialog = new JamProDialogFragment();
        jamProDialog.setTargetFragment(this, REQ_CODE_JAM_PRO_DIALOG);
        jamProDialog.show(getFragmentManager(), "JamProDialog");
    }
}
