/*
 * Shows a worksheet, either a homework assignment or a timed assessment, one question at a time
 * inside a WebView. On a fresh start it requests the work records, then the question JSON for
 * their ccQuestionIds, then builds one Bundle per page in mPagesData and loads an HTML template
 * whose JavaScript calls back through the "Android" interface. Native actions travel as
 * PendingInvoke commands through invoke() and mInvokeableMap. A save asks the page's JavaScript
 * for the answer with getAnswerValue, receives it in submitAnswerValue, posts the record to the
 * server and then runs the Runnable carried in the PendingInvoke tag. For assessments a
 * CountDownTimer running to the due timestamp drives a sliding end-of-time alert and a time's-up
 * dialog, and dialog outcomes come back through onActivityResult by request code.
 */
package com.android.tenmarks.ui.worksheet;

import static com.android.tenmarks.utils.LogUtils.LOGD;
import static com.android.tenmarks.utils.LogUtils.LOGE;
import static com.android.tenmarks.utils.LogUtils.LOGW;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tenmarks.QuestionsNotAnsweredDialog;
import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.VideoActivity;
import com.android.tenmarks.communication.FailSafeConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.Assessment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.Question;
import com.android.tenmarks.communication.responses.StudentWorkRecordResponse;
import com.android.tenmarks.communication.responses.TenMarksResponse;
import com.android.tenmarks.communication.responses.TextToSpeech;
import com.android.tenmarks.communication.responses.Video;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData.UserAnswerStatus;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;
import com.android.tenmarks.services.AttachScratchPaperService;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.PendingGsonRequest;
import com.android.tenmarks.toolbox.PendingResponseListener;
import com.android.tenmarks.toolbox.RequestStatusListener;
import com.android.tenmarks.ui.InvokeableMethod;
import com.android.tenmarks.ui.ModalProgress;
import com.android.tenmarks.ui.PendingInvoke;
import com.android.tenmarks.ui.keyboard.KeyboardTools;
import com.android.tenmarks.ui.keyboard.KeyboardTools.KeyboardFactory;
import com.android.tenmarks.ui.keyboard.LatinKeyboard;
import com.android.tenmarks.ui.keyboard.TenMarksKeyboardActionListener;
import com.android.tenmarks.ui.keyboard.TenMarksKeyboardActionListener.SpecialKeysListener;
import com.android.tenmarks.ui.worksheet.state.NavigationHelper;
import com.android.tenmarks.ui.worksheet.state.ViewHelper;
import com.android.tenmarks.ui.worksheet.state.WorkSheetState;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.IMMUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;
import com.android.tenmarks.utils.MediaPlayerHelper.MediaPlayerCallbacks;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.utils.WindowUtils;
import com.android.tenmarks.widgets.FontTextView;
import com.android.tenmarks.widgets.TenMarksWebView;
import com.android.tenmarks.widgets.keyboard.LatinKeyboardView;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onAttach requires the hosting activity to implement OnAssignmentCommandsListener. Implementing
 * PopupWindow.OnDismissListener lets the video list popup clear mIsVideoPopupShowing however it is
 * closed.
 */
public class DoAssignableFragment extends FailSafeConnectedFragment implements
		PopupWindow.OnDismissListener {

	/**
	 * The arguments must hold AssignableData that AssignableData.get can read; if it can't,
	 * onCreate finishes the hosting activity.
	 */
	public static DoAssignableFragment createInstance(Bundle args) {
		final DoAssignableFragment f = new DoAssignableFragment();
		f.setArguments(args);
		return f;
	}
	private static final String TAG = "DoAssignableFragment";
	/**
	 * These request codes are set as dialog target-fragment codes and matched again in
	 * onActivityResult, so each value must stay distinct from the others.
	 */
	private final static int REQ_CODE_ASSESSMENT_END_OF_TIME = 121;

	private static final int REQUEST_CODE_SUBMIT_QUESTION = 886;
	private static final int REQ_CODE_LEARNOSITY_LOAD_ERROR = 1228;
	private static final int REQUEST_CODE_QUESTIONS_NOT_ANSWERED = 608;
	private static final int REQUEST_CODE_VALIDATE_ANSWER_SERVER_MESSAGE = 611;
	private static final int REQUEST_CODE_CHECK_EMPTY_ANSWER = 806;
	private static final int REQUEST_CODE_REVIEW_CONFIRMED = 9999;

	/**
	 * Preference keys for an answer typed but not yet saved. saveAnswerValue writes them, and a
	 * restoring onCreate reads and then removes them so the answer is applied at most once.
	 */
	private static final String KEY_USER_ANSWER = "KEY_USER_ANSWER";
	private static final String KEY_USER_ANSWER_INDEX = "KEY_USER_ANSWER_INDEX";

	/**
	 * Master copy of every work record in server order. Page Bundles hold copies that point back
	 * into studentWorkViews through WorkRecordWithIndex.index, and onWorkRecordDataChanged keeps
	 * both in step.
	 */
	private WorkRecordResponse mWorkRecordResponse;

	private AssignableResponse.AssignableData mWorksheetData;

	/**
	 * -1 means no restored answer is waiting. The value is compared with a record index, not a
	 * page position, when handleOnJsReady renders a page.
	 */
	private int mSavedUserAnswerIndex = -1;
	private String mSavedUserAnswer;

	private TextView mOutOf;
	private ImageView mNext;
	private ImageView mPrevious;
	private ImageView mTabNext;
	private ImageView mTabPrevious;
	private Button mViewHelp;
	private Button mViewHints;
	private Button mLaunchScratchPad;
	private Button mSubmitAssignment;
	private Button mSubmitAnswer;
	private TextView mTitle;

	/**
	 * The layout width and the chevron width are measured once in onViewCreated; a collapse slides
	 * the alert right by their difference so that only the chevron stays on screen.
	 */
	private LinearLayout mEoTLayout;
	private int mEoTLayoutWidth;
	private View mEoTCollapsedLayout;
	private int mEoTChevronWith;
	private ImageView mChevronImage;
	private ImageView mCollapsedTimerImage;
	private TextView mMinutesView;
	private TextView mSecondsView;
	/**
	 * Caches VideoHint responses by request URL so that replaying a video skips the network; only
	 * non-null responses are stored.
	 */
	private Map<String, VideoHint> mVideoHintMap = new HashMap<String, VideoHint>();

	/**
	 * Runs the follow-up Runnables after saves. onPause clears every callback on it, so an
	 * after-save action still queued at that moment is dropped.
	 */
	private Handler mHandler = new Handler();
	private View mWebViewFrame;
	private View mProgressFrame;

	/**
	 * The "data" object of the questions response, keyed by ccQuestionId. It stays null until
	 * fetched, and onViewCreated uses that null to decide whether to fetch again after a restore.
	 */
	private JsonObject mQuestionsJson;
	/**
	 * mIndex is the shown page's position in mPagesData; mLastIndex is the position held before
	 * the latest navigation or answer check.
	 */
	private int mIndex;
	private int mLastIndex;
	private WorkSheetState mWorkSheetState;
	private WebView mWebView;
	private ViewHelper mViewHelper;
	private PopupWindow mPopup = null;
	private boolean mIsVideoPopupShowing = false;
	private LatinKeyboardView mInputView;
	private TenMarksKeyboardActionListener mOnKeyboardActionListener;
	private OnAssignmentCommandsListener mAssignmentCommandsListener;
	/**
	 * Maps a PendingInvoke method name to its handler. invoke() silently skips names that have no
	 * entry.
	 */
	private Map<String, InvokeableMethod> mInvokeableMap = new HashMap<String, InvokeableMethod>();
	/**
	 * Stays false until the page's JavaScript calls onQuestionDisplayed. While it is false, "save"
	 * and "checkAnswer" skip the server and only run the follow-up Runnable. setupWebView resets
	 * it to false.
	 */
	private boolean mQuestionDisplayed = false;
	private WebAppInterface mAppInterface;
	/**
	 * The save or check in flight is stored both as the latest one and by page index, because the
	 * JavaScript answer callback arrives later and names the page it reports on.
	 */
	private PendingInvoke mLastSaveInvoke;
	private JSInvoker mJSInvoker;
	private SparseArray<PendingInvoke> mPendingInvokeCache = new SparseArray<PendingInvoke>();
	/**
	 * Start instant for time-spent accounting; each save or check adds the elapsed whole seconds
	 * to the record's timeSpent. onResume moves it forward by paused time and by video time so
	 * that neither is counted.
	 */
	private long mTimeSpentStart;
	private long mTimeSpentOnVideo;

	private long mTimeOnPause;

	private JSONObject mQuestionJsonObject;

	private MediaPlayerCallbacks mMediaPlayerCallBacks;
	private MediaPlayerHelper mMediaPlayerHelper;

	/**
	 * End-of-time alert state. isSlidedIn and isExpanded are saved across recreation so the alert
	 * does not animate in again; isCollapsed is not saved.
	 */
	private boolean isCollapsed = false;
	private boolean isSlidedIn = false;
	private boolean isExpanded = false;

	/**
	 * Stays 0 for homework. onCreate sets it for assessments, and onTick compares the remaining
	 * time against it.
	 */
	private long mMillisBeforeEoTAlert = 0;

	private NavigationHelper mNavHelper;
	private WorkRecordWithIndex mRecordWithIndex;

	private EndOfTimeAssessmentTimer mEoTAssessmentTimer = null;

	/**
	 * Set when time runs out. A cancelled review-confirmed result then finishes the activity.
	 */
	private boolean isTimeUpForAssessment = false;

	/**
	 * Language sent with every work-record, question and check request. onViewCreated replaces
	 * this default with the selected classroom's language.
	 */
	private String mLanguageName = "ENGLISH";
	private String mTemplateLabelBelowIsCorrectAnswer = null;
	private String mTemplateLabelPart = null;

	/**
	 * Disabling the button first stops a second tap from starting a second submission. The
	 * not-answered dialog path and the request error paths enable it again.
	 */
	private OnClickListener mSubmitAssignmentListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Send submit only request && Check for unanswered question
			mSubmitAssignment.setEnabled(false);
			performSubmission();
		}
	};

	/**
	 * Forwards to mNext, so for an assessment the bottom button labelled Next runs the same
	 * navigation as the arrow.
	 */
	private OnClickListener mNextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mNext.performClick();
		}
	};

	private OnClickListener mSubmitAnswerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onSubmitAnswerPressed();
		}
	};

	/**
	 * Reads the record stored in the current page Bundle, which onCheckWorkRecord has updated with
	 * the graded result.
	 */
	private OnClickListener mViewExplanationListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mAssignmentCommandsListener != null) {
				mAssignmentCommandsListener.onShowExplanation(v, null,
						WorkRecordWithIndex.get(mPagesData.get(mIndex)).data);
			}

		}
	};

	private OnClickListener mEoTAlertClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			performEoTAlertClick();
		}
	};

	/**
	 * One Bundle per page, in navigation order, built by initPagesData. Each holds a
	 * WorkRecordWithIndex, a "question_json" string, the ViewHelper state and an "index" equal to
	 * its own position.
	 */
	private List<Bundle> mPagesData = new ArrayList<Bundle>();

    class AssignmentWebViewClient extends WebViewClient {

        final AssetManager mAssets;

		public AssignmentWebViewClient(AssetManager assets) {
			mAssets = assets;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressFrame.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressFrame.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 'tenmarks://' urls are decoded and handed to respondToData
			try {
				if (url.startsWith("tenmarks://")) {
					String urlData = URLDecoder.decode(url.substring("tenmarks://".length()), "UTF-8");
					respondToData(urlData);
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return false;
		}
	}

	/**
	 * A fresh start takes the worksheet from the arguments. A restore takes the page index,
	 * question JSON, worksheet, work records, alert state and language from the Bundle, plus any
	 * typed answer kept in preferences.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			final Bundle args = getArguments();
			mWorksheetData = AssignableData.get(args);

		} else {

			// "question.json" is saved as an empty string when the questions had not yet arrived.
			mIndex = savedInstanceState.getInt("question.index");
			mLastIndex = savedInstanceState.getInt("question.last.index");
			JsonParser p = new JsonParser();
			JsonElement questionsJson = p.parse(
					savedInstanceState.getString("question.json"));
			// Anything that does not parse to a JSON object leaves mQuestionsJson null, and
			// onViewCreated then fetches everything again.
			mQuestionsJson = questionsJson.isJsonObject() ? questionsJson
					.getAsJsonObject() : null;
			mWorksheetData = savedInstanceState
					.getParcelable("work.sheet.data");
			mWorkRecordResponse = (WorkRecordResponse) savedInstanceState
					.getSerializable("work.record.response");

			isSlidedIn = savedInstanceState
					.getBoolean("assessment.eot.alert.slided");
			isExpanded = savedInstanceState
					.getBoolean("assessment.eot.alert.expanded");
			mLanguageName = savedInstanceState.getString("language.name");

			// A preference stored with a different type throws ClassCastException; it is logged,
			// and the restored-answer fields keep their defaults.
			try {
				Context ac = getContext();
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(ac);
				mSavedUserAnswer = sp.getString(KEY_USER_ANSWER, "");
				mSavedUserAnswerIndex = sp.getInt(KEY_USER_ANSWER_INDEX, -1);
				Editor editor = sp.edit();
				editor.remove(KEY_USER_ANSWER);
				editor.remove(KEY_USER_ANSWER_INDEX);
				editor.commit();
			} catch (ClassCastException cce) {
				LOGE(TAG, "CCE while reading from preferences", cce);
			} catch (Exception e) {
				LOGE(TAG, "Exception while reading from preferences", e);
			}
		}

		if (mWorksheetData == null) {
			getActivity().finish();
		} else {

			if (Assessment.isAssessment(mWorksheetData)) {
				/*
				 * Milliseconds before the end at which the time alert slides
				 * in: 30 minutes for CUSTOM assessments, 15 minutes otherwise.
				 * The alert expands at 5 minutes remaining.
				 */
				mMillisBeforeEoTAlert = ((Assessment) mWorksheetData)
						.assessmentType.equalsIgnoreCase("CUSTOM") ? 30 * 60 * 1000L
						: 15 * 60 * 1000L;
			}

			// Only a fresh start changes the status of a worksheet in review; a restored worksheet
			// keeps the status saved with it.
			if (savedInstanceState == null && mWorksheetData.isInReview()) {
				mWorksheetData.status = "STARTED";
			}

			// The viewing strategy picks the WorkSheetState, which later supplies the ViewHelper
			// and NavigationHelper used to lay out and order the pages.
			ViewingStrategy strategy = mWorksheetData.getViewingStrategy();
			mWorkSheetState = mWorksheetData.getState(strategy, false);

			initInvokeableMap();
			// Player events are passed on to the page's JavaScript audio functions with the same
			// id that playTTS received.
			mMediaPlayerCallBacks = new MediaPlayerCallbacks() {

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
			// Handed to ViewHelper.onQuestionReady so it can run script in the WebView through
			// run().
			mJSInvoker = new JSInvoker() {

				@Override
				public void invokeJs(String src) {
					run(src);
				}
			};
		}
	}

	/**
	 * Registers the commands that invoke() can dispatch. "save" and "checkAnswer" both cache the
	 * PendingInvoke for the current page before calling into WebAppInterface; the other commands
	 * act at once.
	 */
	private void initInvokeableMap() {
		// mAppInterface exists only after setupWebView; before then mQuestionDisplayed is false
		// and this handler takes the skip branch.
		mInvokeableMap.put("save", new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				if (!mQuestionDisplayed) {
					onSkipSaveWorkRecord(pendingInvoke);
				} else {
					mLastSaveInvoke = pendingInvoke;
					mPendingInvokeCache.put(mIndex, pendingInvoke);
					mAppInterface.saveWorkRecord(mIndex);
				}
			}
		});

		// Same as "save", except that checkWorkRecord routes the answer to the server's check path
		// and a graded result comes back for display.
		mInvokeableMap.put("checkAnswer", new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				if (!mQuestionDisplayed) {
					onSkipSaveWorkRecord(pendingInvoke);
				} else {
					mLastSaveInvoke = pendingInvoke;
					mPendingInvokeCache.put(mIndex, pendingInvoke);
					mAppInterface.checkWorkRecord(mIndex);
				}
			}
		});

		// Restarts time-spent accounting for the page just shown; pageChanged sends it on every
		// navigation.
		mInvokeableMap.put("startTimer", new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				mTimeSpentStart = System.currentTimeMillis();
			}
		});

		mInvokeableMap.put("pauseTTS", new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				pauseAll();
			}
		});
		// The hint count arrives in the "numHints" extra. Without an args Bundle the command does
		// nothing.
		mInvokeableMap.put("updateNumHints", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (args != null) {
					final int numHints = args.getInt("numHints");
					updateNumHintsUsed(numHints);
				}
			}
		});

		mInvokeableMap.put("updateNumVideos", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (args != null) {
					final int numVideos = args.getInt("numVideos");
					updateNumVideos(numVideos);
				}
			}
		});

		mInvokeableMap.put("onMathQuillKeyPress", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (args != null) {
					final String exp = args.getString("exp");
					run(String.format("onMathQuillKeyPress('%s')", exp));
				}
			}
		});

		mInvokeableMap.put("onMoveCursor", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (args != null) {
					final int steps = args.getInt("steps");
					run(String.format("onMoveCursor(%s)", steps));
				}
			}
		});

		mInvokeableMap.put("adjustFocusedView", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				run("adjustFocusedView()");
			}
		});

		mInvokeableMap.put("onHideKeyboard", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				hideKeyboard(mWebView);
			}
		});

		mInvokeableMap.put("onShowVideoHint", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (args != null) {
					launchVideoHint(args);
				}
			}
		});
		// Next and previous keep the same WebView page and send this command to render the new
		// current page into it.
		mInvokeableMap.put("invokeAgain", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				handleOnJsReady();
			}
		});

		// Passes identical old and new scroll positions, so the custom WebView runs its scroll
		// handling without any movement.
		mInvokeableMap.put("refreshScroll", new InvokeableMethod() {

			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				if (mWebView instanceof TenMarksWebView) {
					((TenMarksWebView) mWebView).onScrollChanged(
							mWebView.getScrollX(), mWebView.getScrollY(),
							mWebView.getScrollX(), mWebView.getScrollY());
				}
			}
		});

	}

	/**
	 * The layout is inflated without a parent and not attached; the container argument is not
	 * used.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_do_assignable, null);
	}

	/**
	 * Fails fast with IllegalStateException when the activity lacks the callback interface,
	 * because every command below is forwarded through it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        if (!(activity instanceof OnAssignmentCommandsListener)) {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must implement "
                    + OnAssignmentCommandsListener.class.getName());
        }
        mAssignmentCommandsListener = (OnAssignmentCommandsListener) activity;
    }

	@Override
	public void onDetach() {
		super.onDetach();
		mAssignmentCommandsListener = null;
	}

	/**
	 * Wires the toolbar, navigation and helper buttons and the end-of-time alert, then either
	 * fetches the worksheet or renders the restored state.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Replaces the language default before initialize or onReady sends any request.
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);

		CloudUtils.setClouds(view.findViewById(R.id.clouds));
		final ViewHelper viewHelper = mWorkSheetState.getViewHelper();
		viewHelper.adjustView(view);
		mViewHints = (Button) view.findViewById(R.id.viewHints);
		mViewHints.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onHintsPressed(v);
			}
		});

		mViewHelp = (Button) view.findViewById(R.id.viewVideos);
		mViewHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onVideosPressed(v);
			}
		});
		// Placeholder counts until setVideoAndHintLabels reads the real counts from the current
		// question.
		mViewHelp.setText(getString(R.string.videos_count, "(0)"));
		mViewHints.setText(getString(R.string.hints_count, "(0)"));
		mLaunchScratchPad = (Button) view.findViewById(R.id.viewScratchPad);
		mLaunchScratchPad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAssignmentCommandsListener != null) {
					mAssignmentCommandsListener.onShowScratchPad(v,
							WindowUtils.getDrawingBounds(mWebViewFrame),
							mWorksheetData.assignableId,
							getCurrentWorkRecordData().id,
							getCurrentWorkRecordData().ccQuestionId);
				}
			}
		});

		mTitle = (TextView) view.findViewById(R.id.title);
		mOutOf = (TextView) view.findViewById(R.id.outOf);
		mNext = (ImageView) view.findViewById(R.id.next);
		mTabNext = (ImageView) view.findViewById(R.id.tab_next);
		mSubmitAssignment = (Button) view.findViewById(R.id.submit);
		mSubmitAnswer = (Button) view.findViewById(R.id.submitAnswer);

		// check type and make respective changes in UI
		if (Assessment.isAssessment(mWorksheetData)) {
			// For an assessment the bottom button starts as Next; updateNavigation switches it to
			// submit on the last page.
			mSubmitAssignment.setText(getString(R.string.next));
			mSubmitAnswer.setVisibility(View.INVISIBLE);
			mSubmitAssignment.setOnClickListener(mNextListener);
			mLaunchScratchPad.setPadding(0, 0, 0, 0);
		} else { // Homework Assignments
			mSubmitAssignment.setText(getString(R.string.submit_assignment));
			mSubmitAssignment.setOnClickListener(mSubmitAssignmentListener);
		}
		mPrevious = (ImageView) view.findViewById(R.id.previous);
		mTabPrevious = (ImageView) view.findViewById(R.id.tab_prev);
		mNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextPressed();
			}
		});

		mTabNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextPressed();
			}
		});
		mPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPreviousPressed();
			}
		});

		mTabPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPreviousPressed();
			}
		});
		Button saveAndExit = (Button) view.findViewById(R.id.saveDoLater);
		saveAndExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});

		int templateLabelId = R.string.html_template_message_below_is_correct_answer;
		mTemplateLabelBelowIsCorrectAnswer = getString(templateLabelId);

		templateLabelId = R.string.html_template_label_part;
		mTemplateLabelPart = getString(templateLabelId);

		// A fresh start, or a restore saved before the questions arrived, fetches records. Any
		// other restore reuses the restored records and questions.
		if (savedInstanceState == null || mQuestionsJson == null) {
			initialize(mWorksheetData.assignableId);
		} else {
			// Touch stays blocked while onReady rebuilds the pages from restored data, and onReady
			// unblocks it at the end.
			blockTouch();
			onReady(true);
		}

		mInputView = (LatinKeyboardView) view.findViewById(R.id.keyboard);
		// Each special key from the in-app keyboard becomes a PendingInvoke for the current page,
		// so it takes the same dispatch path as the other commands.
		mOnKeyboardActionListener = new TenMarksKeyboardActionListener(view,
				mInputView, new SpecialKeysListener() {

					@Override
					public void onMathQuillKeyPress(String exp) {
						Bundle args = new Bundle();
						args.putString("exp", exp);
						invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "onMathQuillKeyPress",
								args, null) });
					}

					@Override
					public void onHideKeyboard() {
						invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "onHideKeyboard",
								null, null) });
					}

                    @Override
                    public void onEditorAction() {
                        invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "onHideKeyboard",
                                null, null) });
                    }

                    @Override
					public void onMoveCursor(final int steps) {
						Bundle args = new Bundle();
						args.putInt("steps", steps);
						invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "onMoveCursor", args,
								null) });
					}
				});
		mWebViewFrame = view.findViewById(R.id.webviewFrame);
		mProgressFrame = view.findViewById(R.id.progressFrame);
		// The card background tracks whether this fragment is the visible page; setUserVisibleHint
		// updates it later.
		boolean userVisibleHint = getUserVisibleHint();
		mWebViewFrame
				.setBackgroundResource(userVisibleHint ? R.drawable.bg_assignment_main_card
						: R.drawable.bg_assignment_side_card);

		mEoTLayout = (LinearLayout) view.findViewById(R.id.eotAlert);
		// Measuring with UNSPECIFIED gives the natural widths before layout, which the collapse
		// animation needs for its slide distance.
		mEoTLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mMinutesView = (TextView) mEoTLayout.findViewById(R.id.labelMinutes);
		mSecondsView = (TextView) mEoTLayout.findViewById(R.id.labelSeconds);

		mEoTCollapsedLayout = mEoTLayout.findViewById(R.id.collapsedLayout);
		mChevronImage = (ImageView) mEoTLayout.findViewById(R.id.imgChevronRight);
		mCollapsedTimerImage = (ImageView) mEoTCollapsedLayout.findViewById(R.id.imgTimerCollapsed);
		// Read from the measure pass above, because getWidth would still return 0 before layout.
		mEoTChevronWith = mEoTCollapsedLayout.getMeasuredWidth();
		mEoTLayoutWidth = mEoTLayout.getMeasuredWidth();
		mEoTCollapsedLayout.setOnClickListener(mEoTAlertClickListener);

	}

	/**
	 * Asks the page to report the current answer before the state is saved. The answer arrives
	 * asynchronously through saveAnswerValue, which writes it to preferences for the restoring
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mAppInterface != null) {
			mAppInterface.saveWorkRecordBeforeGoingToBackground(mIndex);
		}

		outState.putInt("question.index", mIndex);
		outState.putInt("question.last.index", mLastIndex);
		// An empty string marks "no questions yet", and the restore path turns it back into a null
		// mQuestionsJson.
		outState.putString("question.json",
				mQuestionsJson != null ? mQuestionsJson.toString() : "");

		outState.putParcelable("work.sheet.data", mWorksheetData);
		outState.putSerializable("work.record.response", mWorkRecordResponse);

		outState.putBoolean("assessment.eot.alert.slided", isSlidedIn);
		outState.putBoolean("assessment.eot.alert.expanded", isExpanded);
		outState.putString("language.name", mLanguageName);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Pauses audio, stops the countdown and records the pause instant so onResume can leave the
	 * paused interval out of time spent.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Any after-save Runnable still queued, such as finishing the activity, is removed here
		// and does not run.
		mHandler.removeCallbacksAndMessages(null);
		mMediaPlayerHelper.pauseAll();
		mTimeOnPause = System.currentTimeMillis();
		if (mEoTAssessmentTimer != null) { // pause
			mEoTAssessmentTimer.cancel();
		}
	}

	/**
	 * Shifts the time-spent start and restarts the countdown from the due timestamp, so time away
	 * from the screen still counts down.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Example: start 1000, paused at 5000, resumed at 8000; the start moves to 4000, so the
		// next save counts 3 s less.
		if (mTimeOnPause > 0) {
			mTimeSpentStart += (System.currentTimeMillis() - mTimeOnPause);
			mTimeOnPause = 0;
		}
		// mTimeSpentOnVideo comes from the video activity's result and is used once here, then
		// cleared.
		mTimeSpentStart += mTimeSpentOnVideo;
		mTimeSpentOnVideo = 0;

		// A new timer is built for the remaining time on every resume. Once the due time has
		// passed, each resume shows the time's-up dialog again.
		if (mWorksheetData != null && Assessment.isAssessment(mWorksheetData)) {
			long now = System.currentTimeMillis();
			if (mWorksheetData.dueDateTimestamp > now) {
				// resume for remaining time
				isTimeUpForAssessment = false;
				long diff = mWorksheetData.dueDateTimestamp - now;
				mEoTAssessmentTimer = new EndOfTimeAssessmentTimer(diff, 1000);
				mEoTAssessmentTimer.start();
			} else { // Time Up
				showTimesUpDialog();
			}
		}
	}

	/**
	 * The alert is made visible when the animation starts, so it slides in from the right instead
	 * of appearing first and then moving.
	 */
	private void showEndOfTimeAlertWithAnimation() {
		Animation slideInRightAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_right);
		slideInRightAnimation.setDuration(500);
		slideInRightAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				mEoTLayout.setVisibility(View.VISIBLE);
			}
			@Override public void onAnimationEnd(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
		});
		mEoTLayout.startAnimation(slideInRightAnimation);
	}

	@Override
	public void onStop() {
		super.onStop();
		mMediaPlayerHelper.stopAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMediaPlayerHelper.releaseAll();
	}

	/**
	 * Allows a file-URL page to read other file URLs but not content from any origin. These
	 * setters exist from API 16, and setupWebView calls this only at that level or higher.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setPermissions(WebSettings webSettings) {
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
	}

    /**
     * Logs page console output tagged with the page index. Returning true marks each message as
     * handled.
     */
    private class AssignmentWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			LOGW(mIndex + ">>WebView", cm.message() + " -- From line "
					+ cm.lineNumber() + " of " + cm.sourceId());
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

    /**
     * Exposed to the page's JavaScript as "Android". Annotated methods run on a WebView background
     * thread, so those that touch views or fields post back to the UI thread through
     * mWebView.post; the methods without the annotation are called only from Java.
     */
    public class WebAppInterface {

		/**
		 * The Context argument is not stored.
		 */
		WebAppInterface(Context c) {
		}

		/**
		 * The template calls this when its script is ready, and the current page is then rendered
		 * through handleOnJsReady.
		 */
		@JavascriptInterface
		public void onJsReady() {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					handleOnJsReady();
				}
			});
		}

        /**
         * A question whose source is "LEARNOSITY" keeps the progress frame up after rendering, and
         * this callback hides it once that content has loaded.
         */
        @JavascriptInterface
        public void onLearnosityQuestionReady() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressAndUnblockTouch();
                }
            });
        }

		/**
		 * From this point saves go to the server, and time spent counts from when the question is
		 * displayed.
		 */
		@JavascriptInterface
		public void onQuestionDisplayed() {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mQuestionDisplayed = true;
					mTimeSpentStart = System.currentTimeMillis();
				}
			});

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
					hideKeyboard(mWebView);
				}
			});
		}

		/**
		 * Returns its value directly, without posting, because JavaScript expects a synchronous
		 * result.
		 */
		@JavascriptInterface
		public String getHost() {
			return com.android.tenmarks.communication.Urls.getHost();
		}

		@JavascriptInterface
		public void stopAllAudio() {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mMediaPlayerHelper.pauseAll();
				}
			});
		}

		/**
		 * Requests speech audio and marks the id busy at once; when the response arrives, sound is
		 * played only if it still belongs to the displayed question.
		 */
		@JavascriptInterface
		public void playTTS(final String url, final String id) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					Request<?> request = TextToSpeech.getTextToSpeechRequest(
							url, new Listener<TextToSpeech>() {

								@Override
								public void onResponse(
										TextToSpeech response) {
									/*
									 * Only play the sound if it belongs to the
									 * question currently shown
									 */
									try {
										// mQuestionJsonObject is replaced whenever handleOnJsReady
										// renders a page, so a late response for a page already
										// left gets reported as stopped instead of played.
										String questionId = mQuestionJsonObject
												.getString("id");
										if (!url.contains(questionId)) {
											onAudioStopped(id);
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									handleTTSResponse(id, response);
								}
							}, new ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									LOGE("TTS error", "e", error);
									onAudioError(id);
								}
							});
					addRequest(request);
					onAudioBusy(id);
				}
			});

		}

		/**
		 * Callbacks are set again before each play because MediaPlayerHelper is obtained through a
		 * static get() and could hold another listener. Nothing plays while the fragment is not
		 * visible.
		 */
		private void handleTTSResponse(String id, TextToSpeech response) {
			try {
				if (response.isSuccessful()) {
					mMediaPlayerHelper
							.setPlayerCallbacks(mMediaPlayerCallBacks);
					// The sound URL from the response is relative and gets the host prefixed.
					if (isVisible()) {
						mMediaPlayerHelper.play(
								Urls.prependHost(response.data.soundUrl), id);
					}
				} else {
					onAudioError(id);
				}
			} catch (Exception e) {
				LOGE("TTS error", "e", e);
				onAudioError(id);
			}
		}

		/**
		 * The graded branch posts the follow-up Runnable at once. The other branch asks the page
		 * for its answer, which comes back through submitAnswerValue with checkAnswer false and
		 * leads to the server save in submit.
		 */
		public void saveWorkRecord(int index) {
			long spentTime = System.currentTimeMillis() - mTimeSpentStart;
			// Truncates to whole seconds: 2999 ms adds 2 s to timeSpent.
			spentTime = TimeUnit.MILLISECONDS.toSeconds(spentTime);
			mRecordWithIndex.data.timeSpent += spentTime;
			// A graded record cannot take a new answer, so no answer is requested from the page.
			if (isGraded(mRecordWithIndex.data)) {
				PendingInvoke pendingInvoke = mPendingInvokeCache.get(index)==null?mLastSaveInvoke:mPendingInvokeCache.get(index);
				Object tag = pendingInvoke.tag;
				if (tag instanceof Runnable) {
					Runnable runnableAfterSave = (Runnable) tag;
					mHandler.post(runnableAfterSave);
				}
			} else {
				// Writes the new timeSpent into the page Bundle before the asynchronous answer
				// request, since navigation may change mRecordWithIndex before the answer returns.
				onWorkRecordDataChanged(mRecordWithIndex, mIndex);
				run(String.format("getAnswerValue(%s, %s, %s)", index, false, false));
			}
		}

		/**
		 * Adds time spent like saveWorkRecord, but passes true as the second argument, so the
		 * answer comes back to submitToCheckAnswer instead of submit.
		 */
		public void checkWorkRecord(int index) {
			long spentTime = System.currentTimeMillis() - mTimeSpentStart;
			spentTime = TimeUnit.MILLISECONDS.toSeconds(spentTime);
			mRecordWithIndex.data.timeSpent += spentTime;
			run(String.format("getAnswerValue(%s, %s, %s)", index, true, false));

		}

		/**
		 * The only caller that passes true as the third argument; saveAnswerValue is the interface
		 * method that keeps an answer in preferences for a restore.
		 */
		public void saveWorkRecordBeforeGoingToBackground(int index) {
			run(String.format("getAnswerValue(%s, %s, %s)", index, false, true));
		}

		/**
		 * Carries the page index the answer was requested for, so the answer reaches the right
		 * record even after the user has moved on.
		 */
		@JavascriptInterface
		public void submitAnswerValue(final int index,
				final String exp,
				final boolean checkAnswer) {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					if (checkAnswer) {
						submitToCheckAnswer(index, exp);
					} else {
						submit(index, exp);
					}
				}
			});

		}

		/**
		 * Skips the single-blank answer "[\" \"]" and graded records. Anything else overwrites the
		 * one stored answer and its page index.
		 */
		@JavascriptInterface
		public void saveAnswerValue(int index, String answerExp) {
			if (answerExp.equalsIgnoreCase("[\" \"]")
					|| isGraded(mRecordWithIndex.data)) {
				// do not save answer if the exp is empty
			} else {
				Context context = getContext();
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				Editor editor = sp.edit();
				editor.putString(KEY_USER_ANSWER, answerExp);
				editor.putInt(KEY_USER_ANSWER_INDEX, index);
				// commit() writes synchronously, so the answer is on disk before this method
				// returns.
				editor.commit();
			}
		}

		/**
		 * Sends the record to the server on every path. The stored answers change only when the
		 * new answer differs and is not empty.
		 */
		private void submit(final int index, final String includedAnswer) {
			String answerExp;
			// A single blank answer is sent as an empty array.
			if (includedAnswer.equalsIgnoreCase("[\" \"]")) {
				// pass just [];
				answerExp = "[]";
			} else {
				answerExp = includedAnswer;
			}

			// The record comes from the page Bundle at the reported index; mRecordWithIndex is
			// used only when that Bundle has none.
			final WorkRecordWithIndex recordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index))!=null?WorkRecordWithIndex.get(mPagesData.get(index)):mRecordWithIndex;
			final WorkRecordData data = recordWithIndex.data;
			PendingInvoke pendingInvoke = mPendingInvokeCache.get(index)==null?mLastSaveInvoke:mPendingInvokeCache.get(index);
			Type type = new TypeToken<Collection<String>>() {
			}.getType();
			// When the stored answers serialize to exactly this JSON text, the record is sent
			// unchanged without parsing again.
			if (data.userAnswers != null) {
				if (GsonUtils.toJson(data.userAnswers).equals(answerExp)) {
					onSaveWorkRecord(pendingInvoke, recordWithIndex, index);
					return;
				}
			} else { // user has not answered any question before
				// With no earlier answers, an empty result such as [] or [" "] is sent without
				// setting userAnswers.
				List<String> answers = (List<String>) GsonUtils.fromJson(
						answerExp, type);
				if (answers == null
						|| answers.size() == 0
						|| (answers.size() == 1 && TextUtils.isEmpty(answers.get(0).trim()))) {
					onSaveWorkRecord(pendingInvoke, recordWithIndex, index);
					return;
				}
			}

			data.userAnswers = (List<String>) GsonUtils.fromJson(answerExp,
					type);

			onWorkRecordDataChanged(recordWithIndex, index);
			onSaveWorkRecord(pendingInvoke, recordWithIndex, index);
		}

		private void validateAnswerBeforeChecking(int index, String answerExp) {
			if (answerExp.equalsIgnoreCase("[\" \"]")) {
				DialogFragment dialog = TextDialog
						.createInstance(
								readXmlString(R.string.fragment_assignment_lookout_label_no_answer_give),
								readXmlString(R.string.fragment_assignment_lookout_label_yes_check),
								readXmlString(R.string.general_label_no), true,
								index);
				dialog.setTargetFragment(DoAssignableFragment.this, REQUEST_CODE_CHECK_EMPTY_ANSWER);
				dialog.setCancelable(false);
				dialog.show(getFragmentManager(), "TextDialog");
			} else {
				checkValidatedAnswer();
			}
		}

		private void checkValidatedAnswer() {
		}

		/**
		 * Uses mRecordWithIndex and mLastSaveInvoke rather than the per-index cache, since a check
		 * runs on the page that is still shown.
		 */
		private void submitToCheckAnswer(final int index,
				final String answerExp) {
			WorkRecordWithIndex recordWithIndex = mRecordWithIndex;
			WorkRecordData data = recordWithIndex.data;
			PendingInvoke pendingInvoke = mLastSaveInvoke;
			Type type = new TypeToken<Collection<String>>() {
			}.getType();
			data.userAnswers = (List<String>) GsonUtils.fromJson(answerExp,
					type);

			// An unanswered check runs neither the server request nor the follow-up Runnable. The
			// first attempt shows a dialog with no target; after submitAttempted, the next
			// attempt's dialog can return REQUEST_CODE_SUBMIT_QUESTION.
			if (!isQuestionAnswered(data.userAnswers)) {
				ModalProgress.hide(getActivity());
				showQuestionNotAnsweredDialog(mRecordWithIndex
						.isSubmitAttemptedOnce());
				submitAttempted();
			} else {
				onWorkRecordDataChanged(recordWithIndex, index);
				onCheckWorkRecord(pendingInvoke, recordWithIndex, index);
			}
		}
	}// WebAppInterface

	/**
	 * A record counts as graded only when its status is one of these six values; a null record or
	 * a null status counts as not graded.
	 */
	private boolean isGraded(WorkRecordData wrd) {
		return (wrd != null
				&& wrd.getUserAnswerStatus() != null && (wrd
				.getUserAnswerStatus() == UserAnswerStatus.CORRECT
				|| wrd.getUserAnswerStatus() == UserAnswerStatus.INCORRECT
				|| wrd.getUserAnswerStatus() == UserAnswerStatus.PARTIALLY_CORRECT
				|| wrd.getUserAnswerStatus() == UserAnswerStatus.REGRADED_CORRECT
				|| wrd.getUserAnswerStatus() == UserAnswerStatus.REVISION_CHANGED || wrd
				.getUserAnswerStatus() == UserAnswerStatus.WORK_ALREADY_SUBMITTED));
	}

	/**
	 * Runs after the current page has been saved. Homework with ungraded pages stops at a dialog;
	 * assessments and fully graded homework go straight to the submit request.
	 */
	private void checkForNotAnsweredQuestions() {
		// If any question is not answered, show the not answered alert
		final int notAnswered = getNotAnsweredQuestionsCount();
		DialogFragment dialog;
		String type = mWorksheetData.type;
		// Assessments skip the unanswered check entirely.
		if (notAnswered != 0 && !Assessment.isAssessment(mWorksheetData)) {
			ModalProgress.hide(getActivity());
			dialog = QuestionsNotAnsweredDialog
					.createInstance(
							notAnswered,
							type,
							getString(R.string.question_not_answered_popup_title_assignment),
							getResources().getQuantityString(
									R.plurals.questions_not_answered_alert,
									notAnswered, notAnswered),
							"", getString(R.string.go_back), false, false);
			dialog.setTargetFragment(this, REQUEST_CODE_QUESTIONS_NOT_ANSWERED);
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), "NotAnsweredPopup");
			// Enabled again so that the user can go back, answer, and submit again.
			mSubmitAssignment.setEnabled(true);
		} else {
			ModalProgress.show(getActivity(), "Submitting", "Please wait...");
			addRequest(getSubmitRequest());
		}
	}

	/**
	 * Counts every page whose record is not graded, so answers that were saved but never checked
	 * still count as not answered.
	 */
	private int getNotAnsweredQuestionsCount() {
		final int count = mPagesData.size();
		int notAnswered = 0;
		for (int k = 0; k < count; k++) {
			final WorkRecordWithIndex rw = WorkRecordWithIndex
					.get(mPagesData.get(k));
			// Example: 10 pages with 7 graded gives 3, which becomes the dialog's plural count.
			if (!isGraded(rw.data)) {
				notAnswered++;
			}
		}
		return notAnswered;
	}

	/**
	 * False for null, an empty list, a single blank string, or a list whose elements are all
	 * empty, " " or "{}"; so ["", "{}"] is unanswered and ["", "4"] is answered.
	 */
	private boolean isQuestionAnswered(List<String> userAnswers) {
		return userAnswers == null
				|| userAnswers.size() == 0
				|| (userAnswers.size() == 1 && TextUtils.isEmpty(userAnswers
						.get(0).trim())) || isListElementsEmpty(userAnswers) ? false
				: true;
	}

	/**
	 * An empty list returns true, because no element fails the test.
	 */
	private boolean isListElementsEmpty(List<String> stringList) {
		for (String element : stringList) {
			if (!(TextUtils.isEmpty(element) || element.equalsIgnoreCase(" ") || element
					.equalsIgnoreCase("{}"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the current page and then finishes the activity from the after-save Runnable; it also
	 * pauses speech.
	 */
	public void saveAndExit() {
		ModalProgress.show(getActivity(), "Saving...", "Please wait", 3000);
		Runnable runnableAfterSave = new Runnable() {

			@Override
			public void run() {
				FragmentActivity ac = getActivity();
				if (ac != null) {
					ac.finish();
					ModalProgress.hide(ac);
				}
			}
		};
		// Commands run in array order, so the save is started before speech is paused.
		invoke(new PendingInvoke[] {
				PendingInvoke.get(mIndex, "save", null, runnableAfterSave),
				PendingInvoke.get(mIndex, "pauseTTS") });
	}

	/**
	 * Saves the current page first, so that the unanswered count sees its latest state.
	 */
	private void performSubmission() {
		ModalProgress.show(getActivity(), "Submitting", "Please wait...");
		Runnable runnableAfterSave = new Runnable() {

			@Override
			public void run() {
				checkForNotAnsweredQuestions();
			}
		};
		invoke(new PendingInvoke[] {
				PendingInvoke.get(mIndex, "save", null, runnableAfterSave),
				PendingInvoke.get(mIndex, "pauseTTS") });
	}

	/**
	 * Builds the worksheet submit request from the state, the work records and this listener.
	 */
	private Request<?> getSubmitRequest() {
		return mWorksheetData.buildSubmitRequest(getActivity(), mWorkSheetState,
				mWorkRecordResponse, 0, new RequestStatusListener() {

					@Override
					public void onSuccess() {
						// Once submitted, the scratch-pad upload service starts before the
						// activity finishes.
						FragmentActivity ac = getActivity();
						if (ac != null) {
							submitScratchPads();
							ModalProgress.hide(ac);
							ac.finish();
						}
					}

					@Override
					public void onError(VolleyError error) {
						mSubmitAssignment.setEnabled(true);

						String errMessage = null;
						if (error != null) {
							errMessage = error.getMessage();
						}
						if (!TextUtils.isEmpty(errMessage)) {
							Context ac = getActivity();
							if (ac != null) {
								ModalProgress.hide(getActivity());

								// These two server messages mean the work was cancelled; a toast
								// shows them and the activity finishes instead of the generic
								// error handling.
								if (errMessage
										.equalsIgnoreCase("Cannot submit a cancelled assignment.")
										|| errMessage
												.equalsIgnoreCase("Cannot submit a cancelled assessment.")) {
									Toast.makeText(getActivity(), errMessage,
											Toast.LENGTH_LONG).show();
									getActivity().finish();
								} else {
									DoAssignableFragment.this.onError(error);
								}
							}
						} else {
							DoAssignableFragment.this.onError(error);
						}
					}
				});
	}

	/**
	 * Hands the work records and worksheet to the service that attaches scratch paper.
	 */
	private void submitScratchPads() {
		AttachScratchPaperService.launchAttachScratchPadService(getActivity(),
				mWorkRecordResponse, mWorksheetData);
	}

	/**
	 * Saves the page being left, moves mIndex forward and renders the new page into the same
	 * WebView. The progress frame shown here is hidden by handleOnJsReady once the page is drawn.
	 */
	private void onNextPressed() {
		final boolean hasNext = mIndex < (mPagesData.size() - 1);
		if (hasNext) {
			showProgressAndBlockTouch();
			// The save is dispatched while mIndex still names the page being left, and the index
			// travels with the answer request, so the later callback updates that page and not the
			// new one.
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "save"),
					PendingInvoke.get(mIndex, "pauseTTS") });
			mLastIndex = mIndex;
			// Pre-increment: moving from 3 to 4 loads page 4's record before invokeAgain renders
			// it.
			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(++mIndex));
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "invokeAgain", null, null) });
			pageChanged(mIndex);
		}
	}

	/**
	 * Checks the answer on the server; the after-check Runnable then re-renders the page with the
	 * graded result and swaps the button to view the explanation.
	 */
	private void onSubmitAnswerPressed() {
		ModalProgress.show(getActivity(), "Checking...", "");
		Runnable runnableAfterSave = new Runnable() {

			@Override
			public void run() {
				FragmentActivity ac = getActivity();
				if (ac != null) {
					handleOnSubmitAnswer();
					ModalProgress.hide(ac);
				}
			}
		};
		invoke(new PendingInvoke[] {
				PendingInvoke.get(mIndex, "checkAnswer", null, runnableAfterSave),
				PendingInvoke.get(mIndex, "pauseTTS") });
		mLastIndex = mIndex;
	}

	/**
	 * Mirrors onNextPressed going backwards. On the first page it only refreshes the arrows.
	 */
	private void onPreviousPressed() {
		final boolean hasPrevious = mIndex > 0;
		if (hasPrevious) {
			showProgressAndBlockTouch();
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "save"),
					PendingInvoke.get(mIndex, "pauseTTS") });
			mLastIndex = mIndex;
			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(--mIndex));
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "invokeAgain", null, null) });
			pageChanged(mIndex);
		} else {
			// disable the previous arrows
			updateNavigation();
		}
	}

	/**
	 * Hints come from the question in mQuestionsJson for the current record's ccQuestionId, and
	 * the number already used goes with them.
	 */
	private void onHintsPressed(View v) {
		WorkRecordData data = getCurrentWorkRecordData();
		if (mAssignmentCommandsListener != null && mQuestionsJson != null
				&& data != null) {
			String ccQuestionId = data.ccQuestionId;
			JsonObject jsonQuestion = mQuestionsJson.getAsJsonObject(ccQuestionId);
			if (jsonQuestion != null) {
				mAssignmentCommandsListener.onShowHints(v,
						jsonQuestion.toString(), data.numHintsUsed, false);
			}
		} else {
			// Enabled again when hints can't be shown yet, so the button is not left disabled.
			mViewHints.setEnabled(true);
		}
	}

	/**
	 * A second tap closes an open popup. Otherwise several videos open a list, and a single video
	 * plays directly.
	 */
	private void onVideosPressed(View v) {
		if (mPopup != null && mIsVideoPopupShowing) {
			mPopup.dismiss();
			mIsVideoPopupShowing = false;
		} else if (mAssignmentCommandsListener != null
				&& mQuestionsJson != null) {
			mAssignmentCommandsListener.onShowVideosList(v);

			WorkRecordData data = getCurrentWorkRecordData();
			if (data != null) {
				String ccQuestionId = data.ccQuestionId;
				JsonObject jsonQuestion = mQuestionsJson.getAsJsonObject(ccQuestionId);

				if (jsonQuestion != null) {
					Question question = GsonUtils.fromJson(jsonQuestion.toString(),
							Question.class);

					if (question != null) {
						List<Video> arrVideos = question.videos;
						if (arrVideos != null && arrVideos.size() > 0) {
							// The popup list is needed only when there is more than one video to
							// choose from.
							if (arrVideos.size() > 1) {
								showVideosList(v, arrVideos);
							} else { // size = 1
								getOrFetchVideoUrl(v, arrVideos.get(0).videoId,
										arrVideos.get(0).title);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a popup list of the question's videos, sized to the longest title and placed under
	 * the tapped view.
	 */
	private void showVideosList(final View v, List<Video> arrVideos) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String maxVideoTitle = getLongestVideoTitle(arrVideos);
		View popView = layoutInflater.inflate(R.layout.layout_video_list_popup,
				null);

		ListView popupListView = (ListView) popView
				.findViewById(R.id.popupListView);
		View popupCloseButton = popView.findViewById(R.id.popupClose);
		TextView titleView = (TextView) popView.findViewById(R.id.videoTitle);
		TextPaint textPaint = titleView.getPaint();
		Rect textBounds = new Rect();
		// The width is measured with the title view's own Paint, so it matches how the rows are
		// drawn.
		textPaint.getTextBounds(maxVideoTitle, 0, maxVideoTitle.length(), textBounds);

		// popup width = text bounds width + 4 * padding
		int popUpWidth = textBounds.width() + (int) (4 * getResources().getDimension(
				R.dimen.video_hint_popup_padding));
		// Example: a 200 px title with 12 px padding gives a 248 px popup. The final true makes
		// the popup focusable, so an outside touch dismisses it.
		mPopup = new PopupWindow(popView, popUpWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		mPopup.setAnimationStyle(android.R.style.Animation_Toast);
		mPopup.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));

		VideoPopupAdapter popupAdapter = new VideoPopupAdapter(getActivity(),
				layoutInflater, arrVideos);
		popupListView.setAdapter(popupAdapter);
		// The click passes the row id, which VideoPopupAdapter.getItemId sets to the video's id.
		popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mPopup.dismiss();
				mIsVideoPopupShowing = false;
				getOrFetchVideoUrl(v, id, "");
			}
		});
		popupCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopup != null) {
					mPopup.dismiss();
					mIsVideoPopupShowing = false;
				}
			}
		});
		mPopup.setOnDismissListener(this);
		popView.measure(0, 0);
		Activity ac = getActivity();
		int[] wh = new int[] { popUpWidth, popView.getMeasuredHeight() };
		Rect sourceBounds = WindowUtils.getDrawingBounds(v);
		Rect windowBounds = new Rect();
		ac.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowBounds);
		// right-align the popup with the source view
		int left = windowBounds.right - wh[0]
				- (windowBounds.right - sourceBounds.right);
		// left works out to sourceBounds.right minus the popup width; for a source right edge at
		// 900 and a 248 px popup, left is 652, so the right edges line up.
		int top = sourceBounds.bottom;

		mPopup.showAtLocation(v, Gravity.LEFT | Gravity.TOP, left, top);

		mIsVideoPopupShowing = true;
	}

	/**
	 * Uses >= so that among titles of equal length the later one wins; an empty list returns "".
	 */
	private String getLongestVideoTitle(List<Video> arrVideos) {
		String toRet = "";
		int prev = 0;
		for (Video vid : arrVideos) {
			if (vid.title.length() >= prev) {
				toRet = vid.title;
				prev = vid.title.length();
			}
		}
		return toRet;
	}

	/**
	 * Called on every dismissal, including outside touches, which the close button and row clicks
	 * do not handle.
	 */
	@Override
	public void onDismiss() {
		mIsVideoPopupShowing = false;
	}

	/**
	 * Plays a cached hint when there is one; otherwise fetches it, caches it and plays it.
	 */
	private void getOrFetchVideoUrl(final View v, long videoId, String title) {
		// An id of 0 is ignored, and VideoPopupAdapter.getItemId returns 0 for an out-of-range
		// position.
		if (videoId != 0) {
			final String videoHintUrl = Urls.makeUri(
					String.format("/binary/video/%s", Long.toString(videoId))).toString();
			if (mVideoHintMap.containsKey(videoHintUrl)) {
				VideoHint vHint = mVideoHintMap.get(videoHintUrl);
				if (vHint != null) {
					playVideo(v, vHint.url, vHint.closeCaptioned, vHint);
				} else {
					// If video was previously unavailable, attempt once more
					mVideoHintMap.remove(videoHintUrl);
				}
			} else {
				ModalProgress.show(getActivity(),
						getString(R.string.loader_popup_title), "working...");
				// On a null response the progress is hidden and nothing plays or is cached.
				addRequest(VideoHint.getVideoRequest(videoHintUrl,
						new Listener<VideoHint>() {

							@Override
							public void onResponse(final VideoHint response) {
								ModalProgress.hide(getActivity());
								if (response != null) {
									mVideoHintMap.put(videoHintUrl, response);
									playVideo(v, response.url,
											response.closeCaptioned, response);
								}
							}

						}, new ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								ModalProgress.hide(getActivity());
								onError(error);
							}
						}));
			}
		}
	}

	/**
	 * Marks the video count as 1 rather than adding to it, then hands the hint to launchVideoHint
	 * through the command map.
	 */
	private void playVideo(View v, String videoUrl, boolean closeCaptioned,
			VideoHint videoHint) {
		if (mAssignmentCommandsListener != null) {
			setNumVideosWatched(1);
			Bundle args = new Bundle();
			videoHint.putSelf(args);
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "onShowVideoHint", args, null) });
		}
	}

	/**
	 * Returns true only when it actually closed a showing popup, so a caller can tell whether the
	 * back action was used up.
	 */
	public boolean hideVideosList() {
		boolean toRet = false;
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
			mIsVideoPopupShowing = false;
			toRet = true;
		}
		return toRet;
	}

    /**
     * First step of a fresh load; a successful response continues in onWorkRecordReady, and
     * failures go to onError.
     */
    protected void initialize(long assignableId) {
		final Request<?> request = WorkRecordResponse.getWorkRecordRequest(
				mLanguageName, assignableId,
				new Response.Listener<WorkRecordResponse>() {

					@Override
					public void onResponse(WorkRecordResponse response) {
						mWorkRecordResponse = response;
						onWorkRecordReady();
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onError(error);
					}
				});
		addRequest(request);
	}

	private void onWorkRecordReady() {
		// Without work records, disable the controls and show an error
		if (mWorkRecordResponse != null && mWorkRecordResponse.data != null
				&& mWorkRecordResponse.data.studentWorkViews != null
				&& mWorkRecordResponse.data.studentWorkViews.size() > 0) {
			fetchQuestionsList();
		} else {
			FragmentActivity ac = getActivity();
			if (ac != null) {
				ModalProgress.hide(ac);

				if (mProgressFrame != null) {
					mProgressFrame.setVisibility(View.GONE);
				}

				unblockTouch();
				mSubmitAssignment.setEnabled(false);
				mSubmitAnswer.setEnabled(false);

				mTabNext.setEnabled(false);
				mTabPrevious.setEnabled(false);

				mNext.setEnabled(false);
				mPrevious.setEnabled(false);
				mViewHints.setEnabled(false);
				mViewHelp.setEnabled(false);

				mLaunchScratchPad.setEnabled(false);

				// The dialog has no target fragment, so closing it sends nothing back to
				// onActivityResult.
				DialogFragment f = TextDialog
						.createInstance(readXmlString(R.string.general_error),
								readXmlString(R.string.general_label_ok), "", false,
								-1);
				f.setCancelable(false);
				f.show(getFragmentManager(), "TextDialog");
			}

		}
	}

	/**
	 * Saves an answer through the check-work-record request, telling the server whether this is an
	 * assessment and whether the question has an answer. The follow-up Runnable runs after any
	 * response, successful or not.
	 */
	public void onSaveWorkRecord(final PendingInvoke pendingInvoke,
			final WorkRecordWithIndex recordWithIndex,
			final int index) {

		final boolean isAssessment = Assessment.isAssessment(mWorksheetData);
		boolean isQuestionAnswered = isQuestionAnswered(recordWithIndex.data.userAnswers);
		// The request refers to itself inside its own error listener before it exists, so this
		// holder is filled right after construction.
		final PendingGetRequest getRequest = new PendingGetRequest();

		final Request<?> request = StudentWorkRecordResponse
				.getCheckWorkRecordRequest(mLanguageName, recordWithIndex.data,
						isAssessment, isQuestionAnswered,
						new PendingResponseListener<StudentWorkRecordResponse>(
								pendingInvoke) {

							@Override
							public void onResponse(
									StudentWorkRecordResponse response) {
								// On success the server's record replaces the local one in both
								// the master list and the page Bundle before any usage events are
								// sent.
								if (response.isSuccessful()) {
									recordWithIndex.data = response.data;
									onWorkRecordDataChanged(recordWithIndex,
											index);
									// track hints used
									if (recordWithIndex.data != null
											&& recordWithIndex.data.numHintsUsed > 0) {
										triggerHintsOrVideosUsageEvents(
												recordWithIndex.data.assignableId,
												false);
									}
									// track videos used
									if (recordWithIndex.data != null
											&& recordWithIndex.data.numVideosUsed > 0) {
										triggerHintsOrVideosUsageEvents(
												recordWithIndex.data.assignableId,
												true);
									}
								}
								// mPendingInvoke comes from PendingResponseListener and is the
								// pendingInvoke passed in here.
								Object tag = mPendingInvoke.tag;
								if (tag instanceof Runnable) {
									Runnable runnableAfterSave = (Runnable) tag;
									mHandler.post(runnableAfterSave);
								}
							}
						}, new ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								mSubmitAssignment.setEnabled(true);
								// On a network error the follow-up Runnable is cleared from the
								// failed request before onRequestFailed receives it, so the
								// request no longer carries the after-save action, such as
								// finishing the activity.
								if (error instanceof NetworkError) {
									if (getActivity() != null) {
										ModalProgress.hide(getActivity());
									}
									PendingGsonRequest pendingGetWorkRecords = (PendingGsonRequest) getRequest
											.getRequest();
									final Object tag = pendingGetWorkRecords
											.getPendingRespListener()
											.getPendingInvoke().tag;
									if (tag instanceof Runnable) {
										pendingGetWorkRecords
												.getPendingRespListener()
												.getPendingInvoke().tag = null;
									}
									onRequestFailed(getRequest.getRequest());
									onError(error);
								} else {
									onError(error);
								}

							}
						});

		// Must be set before addRequest, because the error listener reads it.
		getRequest.setRequest(request);
		addRequest(request);
	}

	/**
	 * Sends a fire-and-forget POST that records hint or video use for the worksheet; errors are
	 * only logged.
	 */
	private void triggerHintsOrVideosUsageEvents(final long assignableId,
			boolean isVideo) {

		// Example: assignableId 42 gives the path /tenmarket/hint_used?assignableId=42, or
		// /tenmarket/video_used with the same query for videos.
		final String url = Urls
				.makeUri(
						isVideo ? "/tenmarket/video_used"
								: "/tenmarket/hint_used").buildUpon()
				.appendQueryParameter("assignableId", Long.toString(assignableId)).toString();

		final String urltoSend = Urls.makeUri(String.format(
				isVideo ? "/tenmarket/video_used?assignableId=%s"
						: "/tenmarket/hint_used?assignableId=%s",
				String.valueOf(assignableId))).toString();

		GsonRequest<TenMarksResponse> request = new GsonRequest<TenMarksResponse>(Request.Method.POST, url,
				TenMarksResponse.class, null, new Listener<TenMarksResponse>() {
					@Override
					public void onResponse(TenMarksResponse response) {
						// Do nothing
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Silent fail
						LOGE(TAG, "Error while triggering hints used event.", error);
					}
				});
		addRequest(request);
	}

	/**
	 * Checks the answer with both flags false, stores the graded record and re-renders through the
	 * follow-up Runnable. When the response has no data, a non-empty server message is shown in an
	 * alert instead.
	 */
	public void onCheckWorkRecord(final PendingInvoke pendingInvoke,
			final WorkRecordWithIndex recordWithIndex,
			final int index) {
		Request<?> request = StudentWorkRecordResponse.getCheckWorkRecordRequest(
				mLanguageName, recordWithIndex.data, false, false,
				new PendingResponseListener<StudentWorkRecordResponse>(pendingInvoke) {

					@Override
					public void onResponse(StudentWorkRecordResponse response) {

						// The alert's request code makes a confirmed result finish the activity,
						// but the record is still stored and the Runnable still runs.
						if (response.data != null) {
							// graded Learnosity questions must carry their question string
							if (isGraded(response.data)
									&& response.data.source.equalsIgnoreCase("LEARNOSITY")
									&& !isLearnosityQuestionWellFormed(response)) {
								showGeneralAlert(
										getString(R.string.learnosity_question_loading_error),
										REQ_CODE_LEARNOSITY_LOAD_ERROR);
							}

							recordWithIndex.data = response.data;
							onWorkRecordDataChanged(recordWithIndex, index);
							// track hints used
							if (recordWithIndex.data.numHintsUsed > 0) {
								triggerHintsOrVideosUsageEvents(
										recordWithIndex.data.assignableId, false);
							}
							// track videos used
							if (recordWithIndex.data.numVideosUsed > 0) {
								triggerHintsOrVideosUsageEvents(
										recordWithIndex.data.assignableId, true);
							}
						} else if (!TextUtils.isEmpty(response.message)) {
							showGeneralAlert(response.message,
									REQUEST_CODE_VALIDATE_ANSWER_SERVER_MESSAGE);
							LOGE(TAG, "Error in submit answer, server message: "
									+ response.message);
						}

						// Posted after any response, including one with no data, so the progress
						// always gets hidden.
						Object tag = mPendingInvoke.tag;
						if (tag instanceof Runnable) {
							Runnable runnableAfterSave = (Runnable) tag;
							mHandler.post(runnableAfterSave);
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mSubmitAssignment.setEnabled(true);
						ModalProgress.hide(getActivity());
						onError(error);
					}
				});

		addRequest(request);
	}

	/**
	 * Shows a non-cancelable message whose OK result reaches onActivityResult with reqCode.
	 */
	private void showGeneralAlert(String message, int reqCode) {
		final DialogFragment f = TextDialog.createInstance(message);
		f.setTargetFragment(DoAssignableFragment.this, reqCode);
		f.setCancelable(false);
		f.show(getFragmentManager(), ("TextDialog"));
	}

	/**
	 * Well formed means that the first element of the question's "contents" array has a
	 * "learnosityQuestionString" key, whatever its value.
	 */
	private boolean isLearnosityQuestionWellFormed(
			StudentWorkRecordResponse response) {
		boolean isWellFormed = false;
		Question question = response.data.question;
		if (question != null) {
			JsonParser parser = new JsonParser();
			// Serializes the typed Question back to JSON so its fields can be read by name.
			JsonObject objQuestion = parser.parse(GsonUtils.toJson(question)).getAsJsonObject();

			if (objQuestion != null) {
				JsonArray arrContents = objQuestion.get("contents")
						.getAsJsonArray();
				if (arrContents != null && arrContents.size() > 0) {
					JsonObject objContent = null;
					objContent = arrContents.get(0).getAsJsonObject();

					if (objContent != null) {
						JsonElement learnosityQuestionStringExp = objContent
								.get("learnosityQuestionString");

						if (learnosityQuestionStringExp != null) {
							isWellFormed = true;
						} else {
							LOGE(TAG,
									"learnosityQuestionString not found in /student_work/v/2/ response");
						}
					}
				}
			}
		} else {
			LOGE(TAG,
					"Learnosity question object not found in /student_work/v/2/ response");
		}

		return isWellFormed;
	}

	/**
	 * Used when no question is displayed yet: there is no answer to save, so only the follow-up
	 * action runs.
	 */
	public void onSkipSaveWorkRecord(PendingInvoke pendingInvoke) {
		Object tag = pendingInvoke.tag;
		if (tag instanceof Runnable) {
			Runnable runnableAfterSave = (Runnable) tag;
			mHandler.post(runnableAfterSave);
		}
	}

	/**
	 * Requests every question in one call, with ids and versions in two lists kept in the same
	 * record order.
	 */
	private void fetchQuestionsList() {
        List<String> ccQuestionIds = new ArrayList<String>();
        List<Integer> versions = new ArrayList<Integer>();
        for (WorkRecordData d : mWorkRecordResponse.data.studentWorkViews) {
            ccQuestionIds.add(d.ccQuestionId);
            versions.add(d.version);
        }
        addRequest(Question.getStringQuestionsListRequest(mLanguageName,
                ccQuestionIds, versions, new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
						JsonParser parser = new JsonParser();
						JsonObject responseObject = parser.parse(response).getAsJsonObject();
						if (responseObject != null) {
							// Only the "data" object is kept; it maps each ccQuestionId to that
							// question's JSON.
							mQuestionsJson = responseObject.getAsJsonObject("data");
						}

                        onReady(false);
                    }
                }, new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error);
                    }
                }));
    }

	/**
	 * Pages must exist before the WebView is set up, because its ready callback reads mPagesData,
	 * and updateNavigation reads the page list too.
	 */
	protected void onReady(boolean isSavedInstanceState) {
		initPagesData(isSavedInstanceState);
		setupWebView();
		updateNavigation();
		setVideoAndHintLabels();

		unblockTouch();
	}

	private void blockTouch() {
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onBlockTouch();
		}
	}

	private void unblockTouch() {
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onUnblockTouch();
		}
	}

	/**
	 * Refreshes arrows, title, the "n / total" counter, the bottom button and the answer button
	 * for the current page, and closes any hints or video list.
	 */
	private void updateNavigation() {
		if (mWorkRecordResponse == null) {
			return;
		}
		final int count = mPagesData.size();
		if (count == 0) {
			return;
		}
		int index = mIndex;
		final boolean hasNext = index < (count - 1);
		mNext.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
		mTabNext.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);

		final boolean hasPrevious = index > 0;
		mPrevious.setVisibility(hasPrevious ? View.VISIBLE : View.INVISIBLE);
		mTabPrevious.setVisibility(hasPrevious ? View.VISIBLE : View.INVISIBLE);
		mTitle.setText(mWorksheetData.getDisplayTitle(mLanguageName));
		// The counter uses the record's own index, not the page position: record index 2 of 10
		// records shows "3 / 10".
		mOutOf.setText(WorkRecordWithIndex.get(mPagesData.get(index)).index + 1
				+ " / " + mWorkRecordResponse.data.studentWorkViews.size());

		if (mNavHelper != null) {
			mNavHelper.adjustView(getView(), hasNext, hasPrevious);
		}

		Button submitButton = mSubmitAssignment;
		boolean isAssessment = Assessment.isAssessment(mWorksheetData);
		// Only the last page submits an assessment; earlier pages keep Next. A homework assignment
		// keeps its submit listener on every page.
		if (!hasNext) {
			submitButton.setText(isAssessment ? R.string.submit_assessment
					: R.string.submit_assignment);
			submitButton.setOnClickListener(mSubmitAssignmentListener);
		} else {
			submitButton.setText(isAssessment ? R.string.next
					: R.string.submit_assignment);
			if (isAssessment) {
				submitButton.setOnClickListener(mNextListener);
			} // assignment onClickListener holds good
		}

		// Prefers the record in the page Bundle, which carries the latest graded status.
		WorkRecordWithIndex recordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index))!=null?WorkRecordWithIndex.get(mPagesData.get(index)):mRecordWithIndex;

		// Override onClick for Submit Answer for assignments
		Button submitAnswerButton = mSubmitAnswer;
		if (isAssessment) {
			submitAnswerButton.setVisibility(View.INVISIBLE);
		} else {
			submitAnswerButton.setVisibility(View.VISIBLE);
			if (isGraded(recordWithIndex.data)) {
				// Override onclick
				submitAnswerButton.setText(R.string.view_explanation);
				submitAnswerButton.setOnClickListener(mViewExplanationListener);
			} else {
				submitAnswerButton.setText(R.string.submit_answer);
				submitAnswerButton.setOnClickListener(mSubmitAnswerListener);
			}
		}
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onHideHints();
			mAssignmentCommandsListener.onHideVideosList();
		}
	}

	private Bundle getNextPageData(int index) {
		return index < mPagesData.size() ? mPagesData.get(index) : null;
	}

	private Bundle getPreviousPageData(int index) {
		return index > 0 ? mPagesData.get(mIndex) : null;
	}

	/**
	 * Walks the navigation helper from index -1 until it returns null, creating one Bundle per
	 * record. The start page is the one matching the helper's first record, unless a restored
	 * index is kept.
	 */
	private void initPagesData(boolean isSavedInstance) {
		View v = getView();
		if (v != null) {
			int index = -1;
			NavigationHelper nav = (mNavHelper = mWorkSheetState
					.getNavigationHelper());
			ViewHelper vh = mWorkSheetState.getViewHelper();
			vh.adjustView(v);
			int pos = 0;
			WorkRecordWithIndex firstRW = nav
					.getFirstWorkRecordData(mWorkRecordResponse);
			WorkRecordWithIndex nextRW;
			// nav.increment decides the next cursor from the current one and the record just
			// visited, so the page order is whatever the helper defines.
			while ((nextRW = nav.getNextWorkRecordData(
					mWorkRecordResponse, index)) != null) {
				Bundle data = new Bundle();
				nextRW.putSelf(data);
				// A graded record is shown with the question returned by the server; an ungraded
				// one uses the fetched question for its ccQuestionId.
				if (isGraded(nextRW.data)) {
					// Graded records carry their own question
					data.putString("question_json", GsonUtils
							.toJson(nextRW.data.question).toString());
				} else {
					data.putString(
							"question_json",
							mQuestionsJson
									.getAsJsonObject(nextRW.data.ccQuestionId).toString());
				}
				vh.putSelf(data);
				data.putInt("index", mPagesData.size());
				mPagesData.add(data);
				// When several pages match the first record, the last match wins.
				if ((firstRW != null) && firstRW.index == nextRW.index) {
					pos = mPagesData.size() - 1;
				}
				index = nav.increment(index, nextRW.index);
			}

			View progressLayout = v.findViewById(R.id.viewPagerEmptyView);
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}

			// A restore keeps the saved page; a fresh load jumps to the helper's first record.
			mIndex = isSavedInstance ? mIndex : pos;
			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
		}
	}

	/**
	 * Counts the hints and videos of the current question from mQuestionsJson and shows them on
	 * the two buttons.
	 */
	private void setVideoAndHintLabels() {
		WorkRecordData data = getCurrentWorkRecordData();
		if (data != null && isAdded()) {
			String ccQuestionId = data.ccQuestionId;
			JsonObject jsonQuestion = mQuestionsJson.getAsJsonObject(ccQuestionId);
			Question question = new Gson().fromJson(jsonQuestion.toString(), Question.class);

			int hintCount = 0;
			if (question.hints != null) {
				hintCount = question.hints.size();
			}

			int videosCount = 0;
			if (question.videos != null) {
				videosCount = question.videos.size();
			}

			mViewHelp.setText(getString(R.string.videos_count, "(" + videosCount + ")"));
			mViewHints.setText(getString(R.string.hints_count, "(" + hintCount + ")"));
		}

	}

	/**
	 * Keeps the master record list and the page Bundle in step after any change to a record.
	 */
	public void onWorkRecordDataChanged(final WorkRecordWithIndex data,
			int index) {
		// The master list is indexed by the record's own index; the page list below is indexed by
		// page position.
		mWorkRecordResponse.data.studentWorkViews.set(data.index, data.data);
		Bundle pageData = mPagesData.get(index);
		WorkRecordWithIndex prev = WorkRecordWithIndex.get(pageData);
		// Keeps the page's existing record index and submit-attempted flag while taking the new
		// record data.
		new WorkRecordWithIndex(prev.index, data.data, prev.isSubmitAttemptedOnce())
				.putSelf(mPagesData.get(index));
	}

	/**
	 * Called after mIndex changes; it refreshes the views, restarts time-spent accounting and
	 * hides the in-app keyboard if it is showing.
	 */
	public void pageChanged(int position) {
		int lastPage = mLastIndex;
		mIndex = position;

		this.updateNavigation();
		this.setVideoAndHintLabels();
		invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "startTimer") });
		this.onHideKeyboard();
	}

	public AssignableData getCurrentWorkSheetData() {
		return mWorksheetData;
	}

	/**
	 * Indexes the master list with the page position mIndex, not with a record index.
	 */
	public WorkRecordData getCurrentWorkRecordData() {
		return mWorkRecordResponse == null ? null
				: mWorkRecordResponse.data.studentWorkViews.get(mIndex);
	}

	/**
	 * Updates the current record's hint count and sends it through "updateNumHints", which also
	 * writes it into the page Bundle.
	 */
	public void setHintsUsed(int numHintsUsed) {
		WorkRecordData data = getCurrentWorkRecordData();
		if (data != null) {
			data.numHintsUsed = numHintsUsed;
			Bundle args = new Bundle();
			args.putInt("numHints", data.numHintsUsed);
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "updateNumHints", args, null) });
		}
	}

	/**
	 * Same flow as setHintsUsed, for the video count.
	 */
	public void setNumVideosWatched(int numVideos) {
		WorkRecordData data = getCurrentWorkRecordData();
		if (data != null) {
			data.numVideosUsed = numVideos;
			Bundle args = new Bundle();
			args.putInt("numVideos", data.numVideosUsed);
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "updateNumVideos", args, null) });

		}
	}

	/**
	 * Also switches the card background once the view exists; before that, onViewCreated reads the
	 * hint itself.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mWebViewFrame != null) {
			mWebViewFrame
					.setBackgroundResource(isVisibleToUser ? R.drawable.bg_assignment_main_card
							: R.drawable.bg_assignment_side_card);
		}
	}

	/**
	 * Video time arrives with any result that has extras and is added back in onResume. A
	 * RESULT_OK is then matched against the dialog request codes, and for a cancelled review
	 * confirmation the activity finishes when nothing was loaded or time has run out.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// getLong returns 0 when the extra is absent, so results from other dialogs reset the
		// video time to 0.
		if (data != null) {
			Bundle args = data.getExtras();
			if (args != null) {
				mTimeSpentOnVideo = args.getLong("timeSpentVideoHint");
			}
		}
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// The user chose to submit an unanswered question, so the current record is sent
				// for checking with whatever answers it holds.
				case REQUEST_CODE_SUBMIT_QUESTION:
					ModalProgress.show(getActivity(), "Submitting",
							"Please wait...");
					WorkRecordWithIndex recordWithIndex = mRecordWithIndex;
					WorkRecordData userAnsweredRecord = recordWithIndex.data;
					// Only records whose source is "LEARNOSITY" get the placeholder answer; others
					// are sent unchanged.
					boolean isLearnosityQuestion = mRecordWithIndex.data.source
							.equalsIgnoreCase("LEARNOSITY");
					if (isLearnosityQuestion
							&& !isQuestionAnswered(userAnsweredRecord.userAnswers)) {
						// Replace the answers with a single {responseId: "{}"}
						String emptyAnswer = makeLearnosityUnAnsweredResponse(recordWithIndex);
						boolean isValidEmptyAnswer = !TextUtils.isEmpty(emptyAnswer);
						if (isValidEmptyAnswer) {
							userAnsweredRecord.userAnswers.clear();
							userAnsweredRecord.userAnswers.add(0, emptyAnswer);
						}
					}
					onWorkRecordDataChanged(recordWithIndex, mIndex);
					onCheckWorkRecord(mLastSaveInvoke, recordWithIndex, mIndex);
					break;
				// Fetches again only when no questions were loaded.
				case REQUEST_CODE_REVIEW_CONFIRMED:
					if (mQuestionsJson == null) {
						initialize(mWorksheetData.assignableId);
					}
					break;
				// On time up the current answer is saved and the activity finishes.
				case REQ_CODE_ASSESSMENT_END_OF_TIME:
                    saveAndExit();
                    break;
				case REQUEST_CODE_CHECK_EMPTY_ANSWER:
					mAppInterface.checkValidatedAnswer();
					break;
				case REQ_CODE_LEARNOSITY_LOAD_ERROR:
					getActivity().finish();
					break;
				// The user confirmed submitting with unanswered questions, so the submit request
				// is sent without checking again.
				case REQUEST_CODE_QUESTIONS_NOT_ANSWERED:
					ModalProgress.show(getActivity(),
							"Submitting", "Please wait...");
					addRequest(getSubmitRequest());
					break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
				// Both conditions mean there is nothing further for the user to do here.
				case REQUEST_CODE_REVIEW_CONFIRMED:
					if (mQuestionsJson == null) {
						// Nothing to show to user
						getActivity().finish();
					}
					if (isTimeUpForAssessment) {
						getActivity().finish();
					}
					break;

			}

		}
	}

	/**
	 * Builds a one-key JSON object whose key is the first content's responseId and whose value is
	 * the string "{}"; returns "" when the question has no contents.
	 */
	private String makeLearnosityUnAnsweredResponse(WorkRecordWithIndex recordWithIndex) {
		String emptyAnswer = "";
		List<Object> contentsList = recordWithIndex.data.question.contents;
		if (contentsList != null && contentsList.size() > 0) {
			Gson gson = new Gson();
			String objJson = GsonUtils.toJson(contentsList.get(0));
			JsonElement objContent = gson.fromJson(objJson, JsonElement.class);
			if (objContent != null) {
				JsonObject objJsonContent = objContent.getAsJsonObject();
				if (objJsonContent != null) {
					// toString on a JSON string keeps its quotes, so "r1" becomes "\"r1\"", the
					// parsed text is {"r1": "{}"} and the result is {"r1":"{}"}.
					String respId = objJsonContent.get("responseId").toString();

					JsonParser jsonParser = new JsonParser();
					JsonObject newEmptyJson = (JsonObject) jsonParser
							.parse("{" + respId + ": \"{}\"}");
					emptyAnswer = newEmptyJson.toString();
				}
			}
		}
		return emptyAnswer;
	}

	/**
	 * Shows the in-app keyboard for the given toolbox level and pushes the receiver up if the
	 * keyboard covers it, while keeping the system soft input hidden.
	 */
	public void showKeyboard(final View receiver, int level) {
		initKeyboard(level);
		mInputView.bringToFront();
		mInputView.setVisibility(View.VISIBLE);
		mInputView.setEnabled(true);
		// The 200 ms delay lets layout place the keyboard before positions are read.
		mInputView.postDelayed(new Runnable() {

			@Override
			public void run() {
				int[] location = new int[2];
				mInputView.getLocationInWindow(location);
				int inputTop = location[1];
				receiver.getLocationInWindow(location);
				int receiverBottom = location[1] + receiver.getMeasuredHeight();
				// Example: receiver bottom 1500, keyboard top 1200 and margin 0 give a new margin
				// of 300, which lifts the receiver clear.
				if (receiverBottom > inputTop) {
					MarginLayoutParams params = (MarginLayoutParams) receiver
							.getLayoutParams();
					// Once the relayout has run, the page is asked to bring its focused element
					// back into view.
					params.bottomMargin = receiverBottom + params.bottomMargin
							- inputTop;
					receiver.requestLayout();
					receiver.post(new Runnable() {

						@Override
						public void run() {
							invoke(new PendingInvoke[] { PendingInvoke.get(mIndex,
									"adjustFocusedView", null, null) });
						}
					});
				}
			}
		}, 200);

		{
			// The soft input is hidden three times, now, on the next frame and after one second,
			// so that the system keyboard does not cover the in-app one.
			final View v = getView();
			if (v != null) {
				IMMUtils.hideSoftInput(v);

				// Make sure that the soft input is indeed hidden
				v.post(new Runnable() {

					@Override
					public void run() {
						IMMUtils.hideSoftInput(v);
					}
				});

				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						IMMUtils.hideSoftInput(v);
					}
				}, 1000);
			}
		}
	}

	/**
	 * Posted so that the view has been measured before the keyboard is sized to it.
	 */
	private void initKeyboard(final int level) {
		final View view = getView();
		if (view != null) {
			view.post(new Runnable() {

				@Override
				public void run() {
					// The keyboard gets the view width minus padding on both sides: 1080 px with
					// 16 px padding gives 1048 px.
					int padding = getResources().getDimensionPixelSize(
							R.dimen.keyboard_padding);
					KeyboardFactory keyboardFactory = KeyboardTools
							.getKeyboardFactory(level, view.getMeasuredWidth()
									- padding * 2, view.getMeasuredHeight());
					mOnKeyboardActionListener
							.setKeyboardFactory(keyboardFactory);
					Keyboard curKeyboard = keyboardFactory
							.getDefaultKeyboard(getActivity());
					if (curKeyboard instanceof LatinKeyboard) {
						((LatinKeyboard) curKeyboard).setImeOptions(
								getResources(), EditorInfo.IME_ACTION_DONE);
					}
					mInputView.setKeyboard(curKeyboard);
					mInputView
							.setOnKeyboardActionListener(mOnKeyboardActionListener);
					mInputView.setPreviewEnabled(false);
				}
			});
		}

	}

	/**
	 * Resetting the bottom margin to 0 undoes any lift added by showKeyboard.
	 */
	public void hideKeyboard(View keyboardAssociatedView) {
		if (mInputView != null) {
			mInputView.setVisibility(View.INVISIBLE);
			mInputView.setEnabled(false);

			MarginLayoutParams params = (MarginLayoutParams) keyboardAssociatedView
					.getLayoutParams();
			params.bottomMargin = 0;
			keyboardAssociatedView.requestLayout();
		}
	}

	/**
	 * Returns true when it hid a visible keyboard, so a caller can treat that as handling a back
	 * action.
	 */
	public boolean onHideKeyboard() {
		if ((mInputView != null) && mInputView.getVisibility() == View.VISIBLE) {
			invoke(new PendingInvoke[] { PendingInvoke.get(mIndex, "onHideKeyboard", null, null) });
			return true;
		}
		return false;
	}

	/**
	 * Sets up the WebView, attaches the "Android" interface and loads the question template. The
	 * template's ready callback then renders the current page.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
		mQuestionDisplayed = false;
		final View v = this.getView();
		if (v != null) {
			WebView webView = (WebView) v.findViewById(R.id.tenMarksWebView);
			mWebView = webView;
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setSupportZoom(true);
			// Greater than ICE_CREAM_SANDWICH_MR1 means API 16 or later, matching setPermissions.
			final boolean jellyBeanPlus = Build.VERSION.SDK_INT >
					Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
			if (jellyBeanPlus) {
				setPermissions(webSettings);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}

			webView.setWebViewClient(new AssignmentWebViewClient(getActivity()
					.getAssets()));
			webView.setWebChromeClient(new AssignmentWebChromeClient());

			// Create JavaScript Interfaces
			mAppInterface = new WebAppInterface(getActivity());
			// The interface must be registered before the page loads so the template's script can
			// call it.
			webView.addJavascriptInterface(mAppInterface, "Android");

			// load the question template
			String html = AssetUtils.getHtmlStringForQuestionTemplate(getContext(),
					"html/question_template.html");
			// The server host is the base URL, so relative URLs in the template resolve against
			// it.
			webView.loadDataWithBaseURL(Urls.getHost(), html, "text/html",
					"UTF-8", null);
		}
	}

	private void pauseAll() {
		if (mMediaPlayerHelper != null) {
			mMediaPlayerHelper.pauseAll();
		}
	}

	/**
	 * Runs script in the page by loading a javascript: URL on the UI thread; before setupWebView
	 * it does nothing.
	 */
	public void run(final String scriptSrc) {
		if (mWebView != null) {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + scriptSrc);
				}
			});
		}
	}

	/**
	 * Holds a request so that the request's own callbacks can reach it.
	 */
	private static class PendingGetRequest {

		private Request<?> mRequest;

		public void setRequest(Request<?> request) {
			mRequest = request;
		}

		public Request<?> getRequest() {
			return mRequest;
		}
	}

	/**
	 * Starts the video activity with request code 0. Its result matters only for the
	 * "timeSpentVideoHint" extra read in onActivityResult.
	 */
	private void launchVideoHint(Bundle args) {
		Context context = getActivity();
		if (context != null) {
			Intent intent = new Intent(context, VideoActivity.class);
			intent.putExtras(args);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Renders the current page. A graded record with an embedded question shows that question with
	 * its result; otherwise the page's stored question JSON is used.
	 */
	private void handleOnJsReady() {
		final boolean hasWorkRecordData = mRecordWithIndex != null && mRecordWithIndex.data != null
				&& mRecordWithIndex.data.question != null;
		final boolean haveToShowAnsweredAlready = isGraded(mRecordWithIndex.data);
		Bundle data = mPagesData.get(mIndex);
		// Example: a graded record carrying a question renders the server's question, while an
		// ungraded record renders the question fetched by ccQuestionId.
		String questionJson = (haveToShowAnsweredAlready && hasWorkRecordData) ? GsonUtils
				.toJson(mRecordWithIndex.data.question) : data
				.getString("question_json");
		mViewHelper = ViewHelper.get(data);
		try {
			mQuestionJsonObject = new JSONObject(questionJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		/*
		 * Setting saved user answer response to work record response object
		 * when user moves to the specific question screen.
		 */
		if (mSavedUserAnswerIndex != -1
				&& mSavedUserAnswerIndex == mRecordWithIndex.index
				&& !TextUtils.isEmpty(mSavedUserAnswer)) {
			Type type = new TypeToken<Collection<String>>() {
			}.getType();
			// The answer kept before recreation is applied only when its record index matches the
			// page being rendered, and it is then cleared.
			List<String> userAnswers = (List<String>) GsonUtils.fromJson(mSavedUserAnswer,
					type);
			mRecordWithIndex.data.userAnswers = userAnswers;

			// For cleaning up once the saved answer is restored.
			mSavedUserAnswerIndex = -1;
			mSavedUserAnswer = null;
		}

		String answerStatus = "";
		if (mRecordWithIndex.data.isCorrect()) {
			int statusStringId = R.string.html_template_status_correct;
			answerStatus = getString(statusStringId);
		} else if (mRecordWithIndex.data.isIncorrect()) {
			int statusStringId = R.string.html_template_status_incorrect;
			answerStatus = getString(statusStringId);
		} else if (mRecordWithIndex.data.isPartiallyCorrect()) {
			int statusStringId = R.string.html_template_status_partially_correct;
			answerStatus = getString(statusStringId);
		}

		// Part level setting
		Classroom classroom = LoginUtils.getSelectedClassroom(getActivity());
		long classroomLevelId = classroom.classLevelId;
		boolean isLowerGradeClassroom = (classroomLevelId == 14) ? true : false;

		// The answer status caption shown comes from ResourceUtils, not from the answerStatus
		// string built above.
		mViewHelper.onQuestionReady(mJSInvoker, questionJson,
				mRecordWithIndex.data, mRecordWithIndex.index,
				haveToShowAnsweredAlready,
				ResourceUtils.getAnswerStatusCaption(getActivity(), mRecordWithIndex.data),
				mTemplateLabelBelowIsCorrectAnswer, mTemplateLabelPart,
				isLowerGradeClassroom);

		/*
		 * Learnosity questions hide the progress themselves once loaded,
		 * through onLearnosityQuestionReady.
		 */
		boolean isLearnosityQuestion = false;
		if (hasWorkRecordData
				&& !TextUtils.isEmpty(mRecordWithIndex.data.question.source)
				&& mRecordWithIndex.data.question.source
						.equalsIgnoreCase("LEARNOSITY")) {
			isLearnosityQuestion = true;
		}
		// A question whose source is "LEARNOSITY" keeps the progress frame until
		// onLearnosityQuestionReady.
		if (!isLearnosityQuestion) {
			hideProgressAndUnblockTouch();
		}
	}

	/**
	 * Re-renders the current page after a check, using the question from the page Bundle that
	 * onCheckWorkRecord updated, and then swaps the button between submit and view explanation.
	 */
	private void handleOnSubmitAnswer() {
		if (mViewHelper != null) {
			final WorkRecordWithIndex workRecordwithIndex = WorkRecordWithIndex
					.get(mPagesData.get(mIndex));
			final boolean hasWorkRecordData = workRecordwithIndex != null
					&& workRecordwithIndex.data != null;
			final boolean haveToShowAnsweredAlready = hasWorkRecordData
					&& isGraded(workRecordwithIndex.data);

			if (hasWorkRecordData
					&& workRecordwithIndex.data.question != null) {
				String questionJson = GsonUtils
						.toJson(workRecordwithIndex.data.question);
				String answerStatus = "";
				if (mRecordWithIndex.data.isCorrect()) {
					int statusStringId = R.string.html_template_status_correct;
					answerStatus = getString(statusStringId);
				} else if (mRecordWithIndex.data.isIncorrect()) {
					int statusStringId = R.string.html_template_status_incorrect;
					answerStatus = getString(statusStringId);
				} else if (mRecordWithIndex.data.isPartiallyCorrect()) {
					int statusStringId = R.string.html_template_status_partially_correct;
					answerStatus = getString(statusStringId);
				}

				// Part level setting

				Classroom classroom = LoginUtils
						.getSelectedClassroom(getActivity());
				long classroomLevelId = classroom.classLevelId;
				boolean isLowerGradeClassroom = (classroomLevelId == 14) ? true
						: false;

				// Here the answerStatus string built above is passed as the caption.
				mViewHelper.onQuestionReady(mJSInvoker, questionJson,
						workRecordwithIndex.data, workRecordwithIndex.index,
						haveToShowAnsweredAlready, answerStatus,
						getString(R.string.html_template_message_below_is_correct_answer),
						getString(R.string.html_template_label_part),
						isLowerGradeClassroom);
			}

			// The button follows the graded state of the page Bundle's record.
			Button submitAnswerButton = mSubmitAnswer;
			if (haveToShowAnsweredAlready) {
				submitAnswerButton.setText(R.string.view_explanation);
				submitAnswerButton.setOnClickListener(mViewExplanationListener);
			} else {
				submitAnswerButton.setText(R.string.submit_answer);
				submitAnswerButton.setOnClickListener(mSubmitAnswerListener);
			}
			hideProgressAndUnblockTouch();
		}
	}

	public void respondToData(String urlData) {
		LOGD("@shouldOverrideUrlLoading", "urlData:" + urlData);
	}

	/**
	 * Opens the in-app keyboard at the level given by the current question's "toolboxId".
	 */
	private void showKeyboard() {
		final Bundle data = mPagesData.get(mIndex);
		String questionJson = data.getString("question_json");
		JsonParser p = new JsonParser();
		// The question JSON must contain an integer "toolboxId".
		int level = p.parse(questionJson).getAsJsonObject()
				.get("toolboxId").getAsInt();

		int[] loc = new int[2];
		mWebView.getLocationInWindow(loc);
		showKeyboard(mWebView, level);
	}

	private void performEoTAlertClick() {
		// Collapsing slides the alert right by layout width minus chevron width, and expanding
		// returns it to 0. Width 400 with chevron 60 slides it 340 px.
		ObjectAnimator collapseAnimator = ObjectAnimator.ofFloat(mEoTLayout, "translationX",
				isCollapsed ? 0 : (mEoTLayoutWidth - mEoTChevronWith));
		collapseAnimator.setDuration(500);
		collapseAnimator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {
				// Disable clicks until the animation completes
				mEoTCollapsedLayout.setEnabled(false);
				if (isCollapsed) {
					mChevronImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_eot_chevron_right));
					mCollapsedTimerImage.setVisibility(View.GONE);
					mEoTLayout.setBackgroundColor(getResources()
							.getColor(R.color.eot_alert_bg_color_expanded));
				}
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// The flag flips only when the animation ends, and clicks stay disabled until
				// then, so taps can't reverse a slide halfway.
				isCollapsed = !isCollapsed;
				mChevronImage.setImageDrawable(getResources()
						.getDrawable(isCollapsed
								? R.drawable.ic_eot_chevron_left : R.drawable.ic_eot_chevron_right));
				mCollapsedTimerImage.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);
				mEoTLayout.setBackgroundColor(getResources()
						.getColor(isCollapsed
								? R.color.eot_alert_bg_color_collapsed : R.color.eot_alert_bg_color_expanded));
				mEoTCollapsedLayout.setEnabled(true);
			}
			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		});
		collapseAnimator.start();
	}

	/**
	 * Together with showProgressAndBlockTouch, brackets the rendering of a page.
	 */
	private void hideProgressAndUnblockTouch() {
		mProgressFrame.setVisibility(View.GONE);
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onUnblockTouch();
		}
	}

	private void showProgressAndBlockTouch() {
		mProgressFrame.setVisibility(View.VISIBLE);
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onBlockTouch();
		}
	}

	/**
	 * Runs the commands in array order; null entries and names missing from mInvokeableMap are
	 * skipped.
	 */
	public void invoke(PendingInvoke[] cmds) {
		for (PendingInvoke pendingInvoke : cmds) {
			if (pendingInvoke != null) {
				InvokeableMethod iMethodRunner = mInvokeableMap
						.get(pendingInvoke.method);
				if (iMethodRunner != null) {
					iMethodRunner.invoke(pendingInvoke);
				}
			}
		}

	}

	/**
	 * Writes into the record of the current page and then copies it to both the master list and
	 * the page Bundle.
	 */
	private void updateNumHintsUsed(int numHintsUsed) {
		WorkRecordData data = mRecordWithIndex.data;
		data.numHintsUsed = numHintsUsed;

		onWorkRecordDataChanged(mRecordWithIndex, mIndex);
	}

	private void updateNumVideos(int numVideosUsed) {
		WorkRecordData data = mRecordWithIndex.data;
		data.numVideosUsed = numVideosUsed;

		onWorkRecordDataChanged(mRecordWithIndex, mIndex);
	}

	/**
	 * These audio callbacks pass the id to the page's JavaScript as a single-quoted string
	 * argument.
	 */
	public void onAudioBusy(String id) {
		run(String.format("onAudioBusy('%s')", id));
	}

	public void onAudioError(String id) {
		run(String.format("onAudioError('%s')", id));
	}

	public void onAudioStopped(String id) {
		run(String.format("onAudioStopped('%s')", id));
	}

	/**
	 * A player that starts while the fragment is hidden is paused at once and reported as stopped.
	 */
	public void onAudioPlaying(String id) {
		if (isVisible()) {
			run(String.format("onAudioPlaying('%s')", id));
		} else {
			pauseAll();
			run(String.format("onAudioStopped('%s')", id));
		}
	}

	/**
	 * The flag is written back into the page Bundle, since handleOnJsReady and navigation rebuild
	 * records from it.
	 */
	private void submitAttempted() {
		mRecordWithIndex.setSubmitAttempted(true);
		mRecordWithIndex.putSelf(mPagesData.get(mIndex));
	}

	/**
	 * Only a repeat attempt gets a target fragment, so only that dialog's submit-now choice
	 * reaches onActivityResult.
	 */
	private void showQuestionNotAnsweredDialog(boolean isSubmitAttemptedOnce) {
		DialogFragment dialog = QuestionsNotAnsweredDialog
				.createInstance(
							0,
							"",
							"",
							"",
							getString(R.string.submission_popup_btn_label_submit_now),
							getString(R.string.submission_popup_btn_label_go_back),
							true, isSubmitAttemptedOnce);
		if (isSubmitAttemptedOnce) {
			dialog.setTargetFragment(this, REQUEST_CODE_SUBMIT_QUESTION);
		}
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "NotAnsweredPopup");
	}

	/**
	 * Counts down to the assessment due time, updating the mm:ss labels and the end-of-time alert;
	 * onPause cancels it and onResume creates a new one.
	 */
	private class EndOfTimeAssessmentTimer extends CountDownTimer {

		private EndOfTimeAssessmentTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 125000 ms gives 2 minutes and 5 seconds, shown as "02" and "05".
			long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
			long secs = TimeUnit.MILLISECONDS.toSeconds(
					millisUntilFinished - TimeUnit.MINUTES.toMillis(mins));

			mMinutesView.setText((mins < 10 ? "0" + mins : "" + mins));
			mSecondsView.setText((secs < 10 ? "0" + secs : "" + secs));

			// Slides the alert in once, the first time the remaining time reaches the threshold
			// from onCreate.
			if (millisUntilFinished <= mMillisBeforeEoTAlert && !isSlidedIn) { // time to slide the alert in
				isSlidedIn = true;
				showEndOfTimeAlertWithAnimation();
			}

			// At 5 minutes left (300000 ms) a collapsed alert is expanded once and then stays
			// open.
			if (millisUntilFinished <= 300000L && !isExpanded) { // 5 mins to go
				// once expand, will remain
				isExpanded = true;
				if (isCollapsed) {
					performEoTAlertClick();
				}
			}

		}

		@Override
		public void onFinish() {
			showTimesUpDialog();
		}
	}

	/**
	 * Zeroes the clock and shows a non-cancelable dialog whose OK result leads to saveAndExit.
	 */
	private void showTimesUpDialog() {
		isTimeUpForAssessment = true; // Indicates TIME'S UP.
		mMinutesView.setText("00");
		mSecondsView.setText("00");
		DialogFragment dialog = TextDialog.createInstance(
				readXmlString(R.string.fragment_assessment_end_of_time_popup_message));
		dialog.setTargetFragment(this, REQ_CODE_ASSESSMENT_END_OF_TIME);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "TextDialog");
	}

	/**
	 * Shows one video title per row. Row ids are video ids, so the list click listener can fetch
	 * the chosen video directly.
	 */
	private static class VideoPopupAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;

		final List<Video> arrVideos;
		final int totalVideos;

		private VideoPopupAdapter(Context ctx, LayoutInflater inflater2,
				List<Video> arrVideos) {
			super();
			this.context = ctx;
			this.inflater = inflater2;
			this.arrVideos = arrVideos;
			this.totalVideos = arrVideos != null ? arrVideos.size() : 0;
		}

		@Override
		public int getCount() {
			return totalVideos;
		}

		@Override
		public Object getItem(int position) {
			return position < totalVideos ? arrVideos.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions return 0, which getOrFetchVideoUrl ignores.
			return position < totalVideos ? arrVideos.get(position).videoId : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep the ViewHolder stored in their tag, so the title view is looked
			// up only once per row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_video_popup, null);
				ViewHolder.setTag(convertView);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title
					.setText(arrVideos.get(position).title);

			return convertView;
		}

		private static class ViewHolder {
			FontTextView title;

			public static void setTag(View v) {
				ViewHolder holder = new ViewHolder();
				holder.title = (FontTextView) v.findViewById(R.id.title);
				v.setTag(holder);
			}
		}

	}
}
