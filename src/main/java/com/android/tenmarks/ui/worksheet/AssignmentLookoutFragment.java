/*
 * Runs one worksheet or assessment as a series of question pages shown in a single WebView. It
 * fetches the student's work records and then the question JSON for them, builds one Bundle per
 * page in mPagesData, and loads an HTML template whose scripts call back through the
 * WebAppInterface bridge registered as "Android". Saving, checking and redrawing go through
 * invoke(), which looks up named InvokeableMethod entries. A save or check asks the page for its
 * answer with getAnswerValue; the page replies through submitAnswerValue, that reply becomes a
 * Volley request, and the request's listener posts the Runnable carried in the PendingInvoke tag.
 * mIndex, mRecordWithIndex, mPagesData and mWorkRecordResponse are shared by most paths, and
 * onWorkRecordDataChanged keeps the record list and the page Bundles in step, while dialog results
 * return through onActivityResult and a CountDownTimer started in onResume drives the end-of-time
 * alert.
 */
package com.android.tenmarks.ui.worksheet;

import static com.android.tenmarks.utils.LogUtils.LOGD;
import static com.android.tenmarks.utils.LogUtils.LOGE;
import static com.android.tenmarks.utils.LogUtils.LOGW;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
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
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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
import com.android.tenmarks.communication.responses.HelpEventResponse;
import com.android.tenmarks.communication.responses.Question;
import com.android.tenmarks.communication.responses.StudentWorkRecordResponse;
import com.android.tenmarks.communication.responses.TextToSpeech;
import com.android.tenmarks.communication.responses.Video;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.communication.responses.WorkRecordResponse.WorkRecordData;
import com.android.tenmarks.communication.responses.WorkRecordWithIndex;
import com.android.tenmarks.services.AttachScratchPaperService;
import com.android.tenmarks.toolbox.PendingGsonRequest;
import com.android.tenmarks.toolbox.PendingResponseListener;
import com.android.tenmarks.toolbox.RequestStatusListener;
import com.android.tenmarks.ui.DialogRedoQuestion;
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
import com.android.tenmarks.utils.CommonKeys;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement OnAssignmentCommandsListener, which onAttach enforces. The
 * fragment is also the dismiss listener of the video list popup, so mIsVideoPopupShowing is
 * cleared however that popup closes.
 */
public class AssignmentLookoutFragment extends FailSafeConnectedFragment implements OnDismissListener  {

	private static final String TAG = "AssignmentLookoutFragment";
	/**
	 * Language names compared case-insensitively with the classroom language. playTTS also appends
	 * one of them to the speech URL, so the spelling must match what the server expects.
	 */
	private static final String ENGLISH = "ENGLISH";
	private static final String SPANISH = "SPANISH";

	/**
	 * Preference keys for a draft answer. saveAnswerValue writes them; on recreation onCreate
	 * reads them and removes them at once, and handleOnJsReady puts the answer back on the
	 * matching page a single time.
	 */
	private static final String KEY_USER_ANSWER = "KEY_USER_ANSWER";
	private static final String KEY_USER_ANSWER_INDEX = "KEY_USER_ANSWER_INDEX";
	
	// Kindergarten grade ID
	private static final int KINDERGARTEN_CLASS_LEVEL_ID = 14;
	
	/**
	 * Bundle keys for the state written by onSaveInstanceState and read back by onCreate when the
	 * fragment is recreated.
	 */
	private static final String KEY_PAGE_INDEX = "question.index";
	private static final String KEY_PAGE_INDEX_LAST = "question.last.index";
	private static final String KEY_PAGES_JSON = "question.json";
	private static final String KEY_WORK_SHEET_DATA = "work.sheet.data";
	private static final String KEY_WORK_RECORD_RESPONSE = "work.record.response";
	private static final String KEY_ASSESSMENT_EOT_ALERT_SLIDED = "assessment.eot.alert.slided";
	private static final String KEY_ASSESSMENT_EOT_ALERT_EXPANDED = "assessment.eot.alert.expanded";
	private static final String KEY_LANGUAGE_NAME = "language.name";

	/**
	 * Request codes given to dialogs through setTargetFragment. Each dialog reports back to
	 * onActivityResult, which switches first on the result code and then on these values to choose
	 * the follow-up action.
	 */
	private static final int REQUEST_CODE_NO_ACTION = 0;
	
	private static final int REQ_CODE_ASSESSMENT_END_OF_TIME = 121;
	private static final int REQ_CODE_ASSIGNMENT_END_OF_TIME = 122;
	
	private static final int REQ_CODE_LEARNOSITY_LOAD_ERROR = 1228;
	
	private static final int REQUEST_CODE_SUBMIT_QUESTION = 886;
	private static final int REQ_CODE_UNANSWERED_QUESTIONS = 608;
	private static final int REQ_CODE_UNSUBMITTED_ANSWERS = 609;
	private static final int REQ_CODE_REDO_QUESTIONS = 610;
	private static final int REQ_CODE_SAME_AS_PREV_ANSWER = 611;

	/**
	 * Position of the shown page in mPagesData. It is also the key for mPendingInvokeCache, the
	 * index passed to the page scripts and the position read by getCurrentWorkRecordData.
	 */
	private int mIndex;
	/**
	 * Page that was current before the last navigation or check. It is saved and restored with the
	 * instance state.
	 */
	private int mLastIndex;
	/**
	 * Record index of a draft answer recovered from preferences, or -1 when there is none.
	 * handleOnJsReady resets it to -1 once it has applied the answer.
	 */
	private int mSavedUserAnswerIndex = -1; 
	/**
	 * The "data" object of the question-list reply, keyed by ccQuestionId. It stays null until
	 * fetchQuestionsList succeeds, and onViewCreated and onActivityResult test that null to decide
	 * whether to load everything again.
	 */
	private JsonObject mQuestionsJson;
	/**
	 * Worksheet or assessment being worked. It is read from the arguments on first creation and
	 * from the saved state afterwards; when it is null, onCreate finishes the activity.
	 */
	private AssignableData mWorksheetData;
	/**
	 * Work records from the server. Its data.studentWorkViews list is indexed by each record's own
	 * index and is rewritten by onWorkRecordDataChanged whenever a page's record changes.
	 */
	private WorkRecordResponse mWorkRecordResponse;
	private NavigationHelper mNavHelper;
	private ViewHelper mViewHelper;

	private TextView mOutOf;
	private ImageView mTabNext;
	private ImageView mTabPrevious;
	private Button mHints;
	private Button mVideos;
	private Button mLaunchScratchPad;
	private TextView mTextViewQuestionSourceAndTypeForAutomation;
	private Button mSaveDoLater;
	private Button mSubmitAnswer;
	private Button mViewExplanation;
	private TextView mTitle;
	private WebView mWebView;
	private View mWebViewFrame;
	private View mProgressFrame;
	private LatinKeyboardView mInputView;
	private TenMarksKeyboardActionListener mOnKeyboardActionListener;
	private OnAssignmentCommandsListener mAssignmentCommandsListener;
	/**
	 * Runs JavaScript through run(). It is handed to ViewHelper.onQuestionReady so the helper can
	 * drive the page without reaching into the fragment.
	 */
	private JSInvoker mJSInvoker;

	/**
	 * Video descriptions already fetched, keyed by the full video URL, so playing the same video
	 * again needs no request.
	 */
	private Map<String, VideoHint> mVideoHintMap = new HashMap<String, VideoHint>();

	/**
	 * Main-thread handler that runs the post-save Runnables. onPause removes every callback and
	 * message queued on it.
	 */
	private Handler mHandler = new Handler();
	private MediaPlayerHelper mMediaPlayerHelper;
	private MediaPlayerCallbacks mMediaPlayerCallBacks;

	private WorkSheetState mWorkSheetState;

	/**
	 * Bridge object exposed to the page. It is created in setupWebView, so it is null until the
	 * pages have been built, and onSaveInstanceState checks for that.
	 */
	private WebAppInterface mAppInterface;
	private PopupWindow mPopup = null;
	/**
	 * True while the video chooser popup is up. A second tap on the videos button then dismisses
	 * the popup instead of opening another flow.
	 */
	private boolean mIsVideoPopupShowing = false;
	/**
	 * Start of the time counted toward the current question. onResume moves it forward by the time
	 * spent paused or watching a video, so those intervals are not added to the record's
	 * timeSpent.
	 */
	private long mTimeSpentStart;
	private long mTimeSpentOnVideo;
	private long mTimeOnPause;

	/**
	 * Named actions run by invoke(). initInvokeableMap fills it once in onCreate, and names
	 * missing from it are ignored.
	 */
	private Map<String, InvokeableMethod> mInvokeableMap = new HashMap<String, InvokeableMethod>();
	/**
	 * Most recent save or check request. It serves as the fallback when mPendingInvokeCache holds
	 * nothing for a page index.
	 */
	private PendingInvoke mLastSaveInvoke;
	/**
	 * Set by the page through onQuestionDisplayed and cleared in setupWebView. While it is false,
	 * save and checkAnswer skip the round trip to the page and post their follow-up Runnable at
	 * once.
	 */
	private boolean mQuestionDisplayed = false;
	private TextView mSecondsView;
	private TextView mMinutesView;
	private View mEoTCollapsedLayout;
	private LinearLayout mEoTLayout;
	/**
	 * Latest save or check request for each page index, so a reply from the page that names an
	 * index finds the request that started it, even after the user has moved on.
	 */
	private SparseArray<PendingInvoke> mPendingInvokeCache = new SparseArray<PendingInvoke>();

	/**
	 * State of the end-of-time alert panel. isCollapsed flips at the end of each slide animation;
	 * isSlidedIn and isExpanded are one-way flags saved with the instance state so the slide-in
	 * and the forced expand each happen once.
	 */
	private boolean isCollapsed = false;
	private boolean isSlidedIn = false;
	private boolean isExpanded = false;

	private ImageView mChevronImage;
	private ImageView mCollapsedTimerImage;

	/**
	 * Remaining time, in milliseconds, at or below which the timer slides the alert in. onCreate
	 * sets it only for assessments, so it stays 0 for worksheets.
	 */
	private long mMillisBeforeEoTAlert = 0;

	/**
	 * Widths measured in onViewCreated. The collapsed offset is the panel width less the chevron
	 * strip, which keeps the chevron on screen.
	 */
	private int mEoTLayoutWidth = 0;
	private int mEoTChevronWith = 0;

	/**
	 * Countdown to the due time. It is rebuilt in each onResume from the current clock and
	 * cancelled in onPause.
	 */
	private  EndOfTimeAssessmentTimer mEoTAssessmentTimer = null;
	/**
	 * Set when the time's-up dialog is shown and cleared whenever a new timer starts. A cancelled
	 * result with code 9999 finishes the activity while it is set.
	 */
	private boolean isTimeUpForAssessment = false;

	private String mLanguageName = ENGLISH;
	private boolean isSpanish = false;

	/**
	 * Question JSON of the current page as an org.json object. playTTS reads its id to drop speech
	 * replies that belong to a different question.
	 */
	private JSONObject mQuestionJsonObject;
	/**
	 * Created on the first redo alert and reused afterwards.
	 */
	private Random mRedoRandomMessage = null;

	private ImageView mBadgeThumbsUp = null;
	/**
	 * Running point total. updatePoints and each repeat of the coin animation add to it, and
	 * getSubmitRequest sends it with the submission.
	 */
	private int mTotalPoints = 0;
	/**
	 * Localized HTML labels loaded in onViewCreated and passed to ViewHelper.onQuestionReady on
	 * every redraw.
	 */
	private String mTemplateLabelBelowIsCorrectAnswer = null;
	private String mTemplateLabelPart = null;
	/**
	 * Page to open first, taken from the work-record reply. initPagesData uses it once and resets
	 * it to -1, so later rebuilds fall back to the restored or default page.
	 */
	private int nextStudentWorkIndex = -1;

	/**
	 * Whether mWorksheetData is an assessment; onResume recomputes it. Assessments hide the points
	 * module and the per-question submit and explanation buttons, and look for unanswered rather
	 * than unsubmitted questions.
	 */
	private boolean isAssessment = false;
	
	/**
	 * The bundle must carry the AssignableData that onCreate reads with AssignableData.get.
	 */
	public static AssignmentLookoutFragment createInstance(Bundle bundle) {
		final AssignmentLookoutFragment questionFragment = new AssignmentLookoutFragment();
		questionFragment.setArguments(bundle);
		return questionFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// First creation reads the worksheet from the arguments. A recreation restores the
		// indexes, question JSON, work records, alert flags and language from the Bundle written
		// by onSaveInstanceState.
		if (null == savedInstanceState) {
			mWorksheetData = AssignableData.get(getArguments());
		} else {
			mIndex = savedInstanceState.getInt(KEY_PAGE_INDEX);
			mLastIndex = savedInstanceState.getInt(KEY_PAGE_INDEX_LAST);
			JsonParser parser = new JsonParser();

			// onSaveInstanceState writes an empty string when no questions were loaded; the parse
			// then yields something that is not a JSON object, mQuestionsJson stays null, and
			// onViewCreated fetches everything again.
			final JsonElement pagesJson = parser.parse(savedInstanceState.getString(KEY_PAGES_JSON));
			mQuestionsJson = pagesJson.isJsonObject() ? pagesJson.getAsJsonObject() : null;
			mWorksheetData = savedInstanceState.getParcelable(KEY_WORK_SHEET_DATA);
			mWorkRecordResponse = (WorkRecordResponse) savedInstanceState.getSerializable(KEY_WORK_RECORD_RESPONSE);
			isSlidedIn = savedInstanceState.getBoolean(KEY_ASSESSMENT_EOT_ALERT_SLIDED);
			isExpanded = savedInstanceState.getBoolean(KEY_ASSESSMENT_EOT_ALERT_EXPANDED);
			mLanguageName = savedInstanceState.getString(KEY_LANGUAGE_NAME);
			
			// The draft answer is read and then removed from preferences in the same step, so it
			// can only be restored into this one recreation.
			try{				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()); 
				mSavedUserAnswer = prefs.getString(KEY_USER_ANSWER, "");
				mSavedUserAnswerIndex = prefs.getInt(KEY_USER_ANSWER_INDEX, -1);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.remove(KEY_USER_ANSWER);
				editor.remove(KEY_USER_ANSWER_INDEX);
				editor.commit();                      			
		
			}catch(ClassCastException cce){
				LOGE(TAG, "CCE while reading from preferences", cce);
			}catch (Exception e) {
				LOGE(TAG, "Exception while reading from preferences", e);
			}
		}
		// With no worksheet there is nothing to show. The activity is finished and the rest of the
		// setup is skipped, which leaves the state, media helpers and invoke map unset.
		if (null == mWorksheetData) {
			getActivity().finish();
		}else{
			
			isAssessment = Assessment.isAssessment(mWorksheetData);
			if(isAssessment){
				// A CUSTOM assessment slides the alert in at 1,800,000 ms (30 minutes) before the
				// due time; any other assessment type does so at 900,000 ms (15 minutes).
				mMillisBeforeEoTAlert = ((Assessment) mWorksheetData).assessmentType.equalsIgnoreCase("CUSTOM")?1800000L: 900000L;
			}

			if (null == savedInstanceState){
				if(mWorksheetData.isInReview()) {
					// A worksheet opened for review is treated as started so that getState builds
					// a viewing strategy that shows the answers.
					mWorksheetData.status = "STARTED";
				}
				
			}
			
			// The viewing strategy decides which NavigationHelper and ViewHelper the state hands
			// out. Those helpers order the pages and draw each question.
			ViewingStrategy viewingStrategy = mWorksheetData.getViewingStrategy();
			mWorkSheetState = mWorksheetData.getState(viewingStrategy,false);
			initInvokeableMap();
			// Forwards media player events to the page as onAudio* JavaScript calls, keyed by the
			// reference id that was passed to play.
			mMediaPlayerCallBacks = new MediaPlayerCallbacks() {
				@Override
				public void onComplete(String url, String ref) {
					onAudioStopped(ref);
				}

				@Override
				public void onWorking(String url, String ref) {
					onAudioBusy(ref);
				}

				@Override
				public void onStarted(String url, String ref) {
					onAudioPlaying(ref);
				}

				@Override
				public void onError(String url, String ref) {
					onAudioError(ref);
				}
			};
			mMediaPlayerHelper = MediaPlayerHelper.get();
			mJSInvoker = new JSInvoker() {
				@Override
				public void invokeJs(String jsCode) {
					run(jsCode);
				}
			};
		}
	}

	/**
	 * Each entry receives the PendingInvoke built by its caller. args carries its parameters, and
	 * tag may hold a Runnable that is posted when the work finishes.
	 */
	private void initInvokeableMap() {
		mInvokeableMap.put("save", new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				// Until the page reports that the question is shown there is no answer to read, so
				// the follow-up Runnable is posted straight away.
				if(!mQuestionDisplayed){
					onSkipSaveWorkRecord(pendingInvoke);
				}else{
					// The request is stored under the page index so that submitAnswerValue, which
					// arrives later from JavaScript with that index, can find it. The save then
					// starts by asking the page for its answer.
					mLastSaveInvoke = pendingInvoke;
					mPendingInvokeCache.put(mIndex, pendingInvoke);
					mAppInterface.saveWorkRecord(mIndex);
				}
			}
		});

		mInvokeableMap.put("checkAnswer", new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				if(!mQuestionDisplayed){
					onSkipSaveWorkRecord(pendingInvoke);
				}else{
					mLastSaveInvoke = pendingInvoke;
					mPendingInvokeCache.put(mIndex, pendingInvoke);
					// Same as save, except the page is asked to reply with checkAnswer set, which
					// routes the answer to submitToCheckAnswer instead of submit.
					mAppInterface.checkWorkRecord(mIndex);
				}
			}
		});

		mInvokeableMap.put("startTimer",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				// Restarts the time count for the page just shown; pageChanged calls this on every
				// page change.
				mTimeSpentStart = System.currentTimeMillis();
			}
		});

		mInvokeableMap.put("pauseTTS",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				pauseAll();
			}
		});

		mInvokeableMap.put("updateNumHints",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (null != args) {
					final int numHints = args.getInt("numHints");
					updateNumHintsUsed(numHints);
				}
			}
		});

		mInvokeableMap.put("updateNumVideos",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (null != args) {
					final int numVideos = args.getInt("numVideos");
					final String[] arrVideoIds = args.getStringArray("video_ids");
					updateNumVideos(numVideos, arrVideoIds);
				}
			}
		});

		mInvokeableMap.put("onMathQuillKeyPress",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (null != args) {
					final String exp = args.getString("exp");
					// The expression is placed between single quotes exactly as given.
					run(String.format("onMathQuillKeyPress('%s')", exp));
				}
			}
		});

		mInvokeableMap.put("onMoveCursor",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (null != args) {
					final int steps = args.getInt("steps");
					run(String.format("onMoveCursor(%s)", steps));
				}
			}
		});

		mInvokeableMap.put("adjustFocusedView",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				run("adjustFocusedView()");
			}
		});

		mInvokeableMap.put("onHideKeyboard",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				hideKeyboard(mWebView);
			}
		});

		mInvokeableMap.put("onShowVideoHint",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				final Bundle args = pendingInvoke.args;
				if (null != args) {
					launchVideoHint(args);
				}
			}
		});

		// Redraws the current page. Navigation calls this after moving mIndex and
		// mRecordWithIndex, so handleOnJsReady draws the new question.
		mInvokeableMap.put("invokeAgain",
				new InvokeableMethod() {
			@Override
			public void invoke(final PendingInvoke pendingInvoke) {
				handleOnJsReady();
			}
		});

		// Re-sends the current scroll position through onScrollChanged so the custom WebView
		// subclass reacts as if the page had scrolled.
		mInvokeableMap.put("refreshScroll",
				new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				if(mWebView instanceof TenMarksWebView){
					((TenMarksWebView)mWebView).onScrollChanged(mWebView.getScrollX(), mWebView.getScrollY(), mWebView.getScrollX(), mWebView.getScrollY());
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_assignment_lookout, null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		if (!(activity instanceof OnAssignmentCommandsListener)) {
			throw new IllegalStateException(activity.getClass().getName()
				+ " must implement " + OnAssignmentCommandsListener.class.getName());
		}
		mAssignmentCommandsListener = (OnAssignmentCommandsListener) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so callbacks that arrive after detach skip the activity; the uses of this
		// listener check it for null first.
		mAssignmentCommandsListener = null;
	}
	

	/**
	 * Binds the controls and then either starts the fetch chain or rebuilds the pages from
	 * restored state. The keyboard, card, progress frame and alert views are bound after that
	 * step.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The language is read again from the login state here, replacing the value restored in
		// onCreate. isSpanish then selects the string set for every label below.
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(),true);

		isSpanish = mLanguageName.equalsIgnoreCase(SPANISH);

		CloudUtils.setClouds(view.findViewById(R.id.clouds));
		mWorkSheetState.getViewHelper().adjustView(view);

		mHints = (Button) view.findViewById(R.id.btn_hints);
		mHints.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onHintsPressed(v, true);
			}
		});

		Classroom classroom = LoginUtils.getSelectedClassroom(getActivity());
		// Hints are hidden for kindergarten classrooms. onHintsPressed and showRedoAlert both test
		// this visibility.
		if (classroom != null && classroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID){
			mHints.setVisibility(View.INVISIBLE);
		}

		mVideos = (Button) view.findViewById(R.id.btn_videos);
		mVideos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Touch is blocked and the button disabled for three seconds, so repeated taps
				// cannot start several video flows at once.
				blockTouch();
				mVideos.setEnabled(false);
				onVideosPressed(v);
				mVideos.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						unblockTouch();
						mVideos.setEnabled(true);
					}
				}, 3 * DateUtils.SECOND_IN_MILLIS);
			}
		});
		
		// Counts of zero until setVideoAndHintLabels fills in the real numbers for the page.
		mVideos.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.videos_count), "(0)"));
		mHints.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.hints_count), "(0)"));

		mTextViewQuestionSourceAndTypeForAutomation = (TextView) view.findViewById(R.id.question_source_and_type_for_automation_text_view);

		mLaunchScratchPad = (Button) view.findViewById(R.id.btn_scratch_pad);
		mLaunchScratchPad.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.scratch_paper));
		mLaunchScratchPad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the on-screen bounds of the question card together with the ids of the
				// assignable and of the current work record.
				if(null != mAssignmentCommandsListener){
					mAssignmentCommandsListener.onShowScratchPad(v,
						WindowUtils.getDrawingBounds(mWebViewFrame),
						mWorksheetData.assignableId,
						getCurrentWorkRecordData().id,
						getCurrentWorkRecordData().ccQuestionId);
				}
			}
		});

		mTitle = (TextView) view.findViewById(R.id.title);
		mOutOf = (TextView) view.findViewById(R.id.out_of);
		mTabNext = (ImageView) view.findViewById(R.id.tab_next);
		mTabPrevious = (ImageView) view.findViewById(R.id.tab_prev);
		mSubmitAnswer = (Button) view.findViewById(R.id.btn_submit_answer);
		mViewExplanation = (Button) view.findViewById(R.id.btn_view_explanation);

		mTabNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextPressed();
			}
		});

		mTabPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPreviousPressed();
			}
		});


		mSaveDoLater = (Button) view.findViewById(R.id.saveDoLater);
		// Starts as save-and-quit. setSaveAndQuitButtonTextAndAction and updateNavigation may
		// later swap its label and listener for submission.
		mSaveDoLater.setOnClickListener(mSaveAndQuitListener);
		
		mTemplateLabelBelowIsCorrectAnswer = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.html_template_message_below_is_correct_answer);
		mTemplateLabelPart = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.html_template_label_part);
		
		// Without restored questions, the work records and the questions are fetched from the
		// server. Otherwise the pages are rebuilt from the restored JSON without fetching them
		// again, with touch blocked until onReady finishes.
		if (null == savedInstanceState || null == mQuestionsJson) {
			initialize(mWorksheetData.assignableId);
		} else {
			blockTouch();
			onReady(true);
		}

		mInputView = (LatinKeyboardView) view.findViewById(R.id.keyboard);
		// Special keys become named invokes tagged with the current page. Both the hide key and
		// the editor Done action end up hiding the keyboard.
		mOnKeyboardActionListener = new TenMarksKeyboardActionListener(view, mInputView, new SpecialKeysListener() {
			@Override
			public void onMathQuillKeyPress(String exp) {
				Bundle args = new Bundle();
				args.putString("exp",  exp);
				invoke(PendingInvoke.get(mIndex, "onMathQuillKeyPress", args, null));
			}
			@Override
			public void onHideKeyboard() {
				invoke(PendingInvoke.get(mIndex, "onHideKeyboard", null, null));
			}
			@Override
			public void onEditorAction() {
				invoke(PendingInvoke.get(mIndex, "onHideKeyboard", null, null));
			}
			@Override
			public void onMoveCursor(int steps) {
				Bundle args = new Bundle();
				args.putInt("steps", steps);
				invoke(PendingInvoke.get(mIndex, "onMoveCursor", args, null));
			}
		});

		mWebViewFrame = view.findViewById(R.id.bg_card);
		mProgressFrame = view.findViewById(R.id.progressFrame);
		
		boolean isVisibleToUser = getUserVisibleHint();
		// A page that is visible gets the main card background and one off screen the side card;
		// setUserVisibleHint switches it later.
		mWebViewFrame.setBackgroundResource(isVisibleToUser ? R.drawable.bg_assignment_main_card
				: R.drawable.bg_assignment_side_card);

		mEoTLayout = (LinearLayout) view.findViewById(R.id.eotAlert);
		// Measured once with unspecified specs so the natural widths are known before layout;
		// performEoTAlertClick needs them for the collapse offset.
		mEoTLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mMinutesView = (TextView) mEoTLayout.findViewById(R.id.labelMinutes);
		mSecondsView = (TextView) mEoTLayout.findViewById(R.id.labelSeconds);
		mEoTCollapsedLayout = mEoTLayout.findViewById(R.id.collapsedLayout);
		mChevronImage = (ImageView)mEoTLayout.findViewById(R.id.imgChevronRight);
		mCollapsedTimerImage = (ImageView)mEoTCollapsedLayout.findViewById(R.id.imgTimerCollapsed);

		mEoTChevronWith = mEoTCollapsedLayout.getMeasuredWidth();
		mEoTLayoutWidth = mEoTLayout.getMeasuredWidth();

		mEoTCollapsedLayout.setOnClickListener(mEoTAlertClickListener);

		mBadgeThumbsUp = (ImageView) view.findViewById(R.id.badge_thumbs_up);

		View pointsLayout = view.findViewById(R.id.points_module);

		// Assessments hide the points module and only copy the starting total. Worksheets show it
		// through updatePoints.
		if(isAssessment){
			pointsLayout.setVisibility(View.INVISIBLE);
			mTotalPoints = mWorksheetData.totalPoints;

		}else{
			pointsLayout.setVisibility(View.VISIBLE);
			updatePoints(mWorksheetData.totalPoints);
		}
	}


	/**
	 * Writes the question source, a bar and a question type into a text view, for example
	 * "source|NUMBERLINE". Nothing is appended when there are no contents or the first content
	 * item has no answerType.
	 */
	private void updateQAAutomationTextView() {
		WorkRecordData data = getCurrentWorkRecordData();
		if (data != null){
			String questionSource = data.source;
			List<Object> contentsList = null;
			
			//For some questions, they are in data.question.contents. For some, we have to look them up by ccQuestionId
			if (data.question != null && data.question.contents != null){
				contentsList = data.question.contents;
			}else{
				// Otherwise the question is taken from the fetched question list by its
				// ccQuestionId.
				JsonObject questionJsonObject = mQuestionsJson.getAsJsonObject(data.ccQuestionId);
				Question question = GsonUtils.fromJson(questionJsonObject.toString(), Question.class);
				contentsList = question.contents;
			}
			
			
			if (contentsList != null && contentsList.size() > 0){
				Gson gson = new Gson();
				// The first content item is an untyped object, so it is serialized again and
				// parsed as a tree to read its fields.
				JsonElement contentElement = gson.fromJson(GsonUtils.toJson(contentsList.get(0)), JsonElement.class);
				if (contentElement != null){
					JsonObject contentObject = contentElement.getAsJsonObject();
					if (contentObject != null){
						
						JsonElement answerTypeElement = contentObject.get("answerType");
						if (answerTypeElement != null){
							String answerType = answerTypeElement.toString();
							// answerType is wrapped in double quotes, e.g. "CLOZEDRAGDROP".
							answerType = answerType.replace("\"", "");
							if (answerType.equals("LEARNOSITY")){
								
								try{
									JsonElement learnosityQuesString = contentObject.get("learnosityQuestionString");
									String asString = learnosityQuesString.toString();
									
									// The question string is searched case-insensitively and the
									// first match in this order wins. CLOZEASSOCIATION is skipped
									// when IMAGECLOZEASSOCIATION is present so the later branch
									// can name it, and the bare ASSOCIATION test comes last
									// because both longer names contain it. Example: a string
									// containing "imageclozeassociation" is tagged
									// IMAGECLOZEASSOCIATION.
									if (asString.toLowerCase().contains("CLASSIFICATION".toLowerCase())){
										questionSource = questionSource + "|" +  "CLASSIFICATION";
									}else if (asString.toLowerCase().contains("CLOZEASSOCIATION".toLowerCase()) && !asString.toLowerCase().contains("IMAGECLOZEASSOCIATION".toLowerCase())){
										questionSource = questionSource + "|"  + "CLOZEASSOCIATION";
									}else if (asString.toLowerCase().contains("NUMBERLINE".toLowerCase())){
										questionSource = questionSource + "|" +  "NUMBERLINE";
									}else if (asString.toLowerCase().contains("SIMPLESHADING".toLowerCase())){
										questionSource = questionSource + "|"  + "SIMPLESHADING";
									}else if (asString.toLowerCase().contains("CLOZEDROPDOWN".toLowerCase())){
										questionSource = questionSource + "|" +  "CLOZEDROPDOWN";
									}else if (asString.toLowerCase().contains("imageDrag&Drop".toLowerCase())){
										questionSource = questionSource + "|" +  "imageDrag&Drop";
									}else if (asString.toLowerCase().contains("TOKENHIGHLIGHT".toLowerCase())){
										questionSource = questionSource + "|" +  "TOKENHIGHLIGHT";
									}else if (asString.toLowerCase().contains("GRAPHPLOTTING".toLowerCase())){
										questionSource = questionSource + "|" +  "GRAPHPLOTTING";
									}else if (asString.toLowerCase().contains("SIMPLECHART".toLowerCase())){
										questionSource = questionSource + "|" +  "SIMPLECHART";														
									}else if (asString.toLowerCase().contains("IMAGECLOZEASSOCIATION".toLowerCase())){
										questionSource = questionSource + "|" +  "IMAGECLOZEASSOCIATION";														
									}else if (asString.toLowerCase().contains("ASSOCIATION".toLowerCase())){
										questionSource = questionSource + "|" +  "ASSOCIATION";														
									}else if (asString.toLowerCase().contains("ORDERLIST".toLowerCase())){
										questionSource = questionSource + "|" +  "ORDERLIST";														
									}
								}catch(IllegalStateException ilse){
									ilse.printStackTrace();
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}else{
								// Any other answer type is appended as it is.
								questionSource = questionSource + "|"  + answerType;
							}
						}			
					}
				}
			}
			
			mTextViewQuestionSourceAndTypeForAutomation.setText(questionSource);

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Runs getAnswerValue in the page with the background flag set. saveAnswerValue is the
		// bridge method that stores a draft answer in preferences for onCreate to restore.
		if(null != mAppInterface){
			mAppInterface.saveWorkRecordBeforeGoingToBackground(mIndex);
		}
		outState.putInt(KEY_PAGE_INDEX, mIndex);
		outState.putInt(KEY_PAGE_INDEX_LAST, mLastIndex);
		// An empty string marks that no questions were loaded, and onCreate then leaves
		// mQuestionsJson null.
		outState.putString(KEY_PAGES_JSON, mQuestionsJson != null ? mQuestionsJson.toString(): "");
		outState.putParcelable(KEY_WORK_SHEET_DATA, mWorksheetData);
		outState.putSerializable(KEY_WORK_RECORD_RESPONSE, mWorkRecordResponse);
		outState.putBoolean(KEY_ASSESSMENT_EOT_ALERT_SLIDED, isSlidedIn);
		outState.putBoolean(KEY_ASSESSMENT_EOT_ALERT_EXPANDED, isExpanded);
		outState.putString(KEY_LANGUAGE_NAME, mLanguageName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the queued Runnables, including post-save callbacks, so none of them run while
		// paused.
		mHandler.removeCallbacksAndMessages(null);
		mMediaPlayerHelper.pauseAll();
		// The pause time is stored so onResume can push mTimeSpentStart forward by the gap.
		mTimeOnPause = System.currentTimeMillis();
		// The timer is cancelled here and rebuilt from the due time in onResume, so the countdown
		// stays tied to the clock rather than to ticks missed while paused.
		if(mEoTAssessmentTimer != null){
			mEoTAssessmentTimer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Example: paused at 10,000 ms and resumed at 16,000 ms moves the start 6,000 ms later, so
		// those six seconds are not counted as time on the question. Time reported back from a
		// video is excluded the same way.
		if (mTimeOnPause > 0) {
			mTimeSpentStart += (System.currentTimeMillis() - mTimeOnPause);
			mTimeOnPause = 0;
		}
		mTimeSpentStart += mTimeSpentOnVideo;
		mTimeSpentOnVideo = 0;

		isAssessment = mWorksheetData != null? Assessment.isAssessment(mWorksheetData):false;

		// Only assessments and WORKSHEET types with a hard due date get a timer. A soft due date
		// never shows the alert or the time's-up dialog.
		if (mWorksheetData != null && (Assessment.isAssessment(mWorksheetData) || (mWorksheetData.type.equalsIgnoreCase("WORKSHEET")))) {
			long now = System.currentTimeMillis();
			if (!mWorksheetData.softDue) {
				if (mWorksheetData.dueDateTimestamp > now) {

					isTimeUpForAssessment = false;

					// The new timer runs for the time left and ticks every second. When the due
					// time has already passed, the time's-up dialog opens at once instead.
					long diff = mWorksheetData.dueDateTimestamp - now;

					mEoTAssessmentTimer = new EndOfTimeAssessmentTimer(diff, 1000L);
					mEoTAssessmentTimer.isAssessment = Assessment.isAssessment(mWorksheetData);
					mEoTAssessmentTimer.start();

				} else {
					showTimesUpDialog(isAssessment);
				}
			}
		}

	}

	/**
	 * Slides the alert in over half a second and makes it visible as soon as the animation starts.
	 */
	private void showEndOfTimeAlertWithAnimation() {
		Animation slideInRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		slideInRightAnimation.setDuration(500);
		slideInRightAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mEoTLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		mEoTLayout.startAnimation(slideInRightAnimation);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops playback when the fragment is no longer visible; onDestroy later releases the
		// players.
		mMediaPlayerHelper.stopAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMediaPlayerHelper.releaseAll();
	}

	/**
	 * Shows the app's own keyboard for the given toolbox level. If the keyboard covers the bottom
	 * of receiver, receiver's bottom margin grows by the overlap so its content sits above the
	 * keyboard.
	 */
	public void showKeyboard(final View receiver, final int level) {

		initKeyboard(level);
		mInputView.bringToFront();
		mInputView.setVisibility(View.VISIBLE);
		mInputView.setEnabled(true);
		// Waits 200 ms so the keyboard has been laid out before its position is read.
		mInputView.postDelayed(new Runnable() {
			@Override
			public void run() {
				final int[] keyboardLocation = new int[2];
				mInputView.getLocationInWindow(keyboardLocation);
				final int keyboardTop = keyboardLocation[1];

				final int[] webViewLocation = new int[2];
				receiver.getLocationInWindow(webViewLocation);
				final int webViewBottom = webViewLocation[1] + receiver.getMeasuredHeight();

				// Example: a web view bottom at 1,500 px, a keyboard top at 1,100 px and a current
				// margin of 0 give a new margin of 400 px. The page then runs adjustFocusedView
				// after the relayout.
				if (webViewBottom > keyboardTop) {
					final ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) receiver.getLayoutParams();
					final int webViewMarginBottom = webViewBottom + oldParams.bottomMargin - keyboardTop;
					oldParams.bottomMargin = webViewMarginBottom;
					receiver.requestLayout();

					receiver.post(new Runnable() {
						@Override
						public void run() {
							invoke(PendingInvoke.get(mIndex, "adjustFocusedView", null, null));
						}
					});
				}
			}
		}, 200);

		//hide IME if any
		final View v = getView();
		// The system keyboard is hidden now, again after the next layout pass and again after one
		// second, so it cannot stay open over the custom keyboard.
		if (null != v) {
			IMMUtils.hideSoftInput(v);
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
			}, DateUtils.SECOND_IN_MILLIS);
		}
	}

	/**
	 * Hides the custom keyboard, sets the margin added by showKeyboard back to 0 and runs
	 * removeFocusFromCRBox in the page.
	 */
	public void hideKeyboard(final View receiverView) {
		if (null != mInputView) {
			mInputView.setVisibility(View.INVISIBLE);
			mInputView.setEnabled(false);

			final ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) receiverView.getLayoutParams();
			oldParams.bottomMargin = 0;
			receiverView.requestLayout();

			run("removeFocusFromCRBox()");
		}
	}

	/**
	 * Returns true only when the custom keyboard was visible and is now being hidden, so the
	 * caller can treat a back press as handled.
	 */
	public boolean onHideKeyboard() {
		boolean shouldInterceptBackPress = false;
		if(null != mInputView && mInputView.getVisibility() == View.VISIBLE){
			shouldInterceptBackPress =true;
			invoke(PendingInvoke.get(mIndex, "onHideKeyboard", null, null));
		}
		return shouldInterceptBackPress;
	}

	/**
	 * Posted so the view has been measured. The keyboard factory gets the view width less padding
	 * on both sides and the view height, and its default keyboard is given a Done action.
	 */
	private void initKeyboard(final int level) {
		final View view = getView();
		if (null != view) {
			view.post(new Runnable() {
				@Override
				public void run() {
					final int padding = getResources().getDimensionPixelSize(R.dimen.keyboard_padding);
					KeyboardFactory factory = KeyboardTools.getKeyboardFactory(level, view.getMeasuredWidth() - padding * 2, view.getMeasuredHeight());
					mOnKeyboardActionListener.setKeyboardFactory(factory);
					final Keyboard defaultKeyboard = factory.getDefaultKeyboard(getActivity());
					if (defaultKeyboard instanceof LatinKeyboard) {
						((LatinKeyboard) defaultKeyboard).setImeOptions(getResources(), EditorInfo.IME_ACTION_DONE);
					}
					mInputView.setKeyboard(defaultKeyboard);
					mInputView.setOnKeyboardActionListener(mOnKeyboardActionListener);
					mInputView.setPreviewEnabled(false);
				}
			});
		}
	}

	private OnClickListener mSubmitAssignmentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			performSubmission(true);
		}
	};

	private OnClickListener mSaveAndQuitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			saveAndQuit();
		}
	};

	private OnClickListener mNextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mTabNext.performClick();
		}
	};

	/**
	 * Back does whatever the save button currently does, which is either save-and-quit or
	 * submission.
	 */
	public void handleBackPress() {
		mSaveDoLater.performClick();
	}

	/**
	 * Saves the current page and pauses audio. When the save finishes, an assessment just closes,
	 * while a worksheet first checks for answered but unchecked questions.
	 */
	public void saveAndQuit() {
		if (isAdded())
			ModalProgress.show(getActivity(), ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_saving), 3000);

		final Runnable runnableAfterSave;
		if(isAssessment){
			runnableAfterSave = new Runnable() {
				@Override
				public void run() {
					final FragmentActivity ac = getActivity();
					if (null != ac) {
						ac.finish();
						ModalProgress.hide(ac);
					}
				}
			};
		}else{
			runnableAfterSave = new Runnable() {
				@Override
				public void run() {
					handleUnSubmittedAnswersOnSaveAndQuit();
					ModalProgress.hide(getActivity());
				}
			};
		}
		// Both invokes run in order: save starts the answer round trip and pauseTTS pauses audio
		// right away.
		invoke(PendingInvoke.get(mIndex, "save", null, runnableAfterSave),
				PendingInvoke.get(mIndex, "pauseTTS"));
	}

	/**
	 * Saves the current page, then moves to the next one before that save completes. The save is
	 * stored in mPendingInvokeCache under the old index and sent with it, so its reply is still
	 * matched to the old page.
	 */
	private void onNextPressed() {
		final boolean hasNext = mIndex < (mPagesData.size() - 1);
		if(hasNext){
			showProgressAndBlockTouch();
			invoke(PendingInvoke.get(mIndex, "save"),
					PendingInvoke.get(mIndex, "pauseTTS"));

			mLastIndex = mIndex;

			// The pre-increment moves mIndex to the new page and loads that page's record in one
			// step. invokeAgain then redraws the question and pageChanged refreshes the controls.
			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(++mIndex));
			invoke(PendingInvoke.get(
					mIndex,
					"invokeAgain",
					null, null));
			pageChanged(mIndex);
		}

	}

	private OnClickListener mSubmitAnswerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onSubmitAnswerPressed();
		}
	};

	private OnClickListener mViewExplanationListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != mAssignmentCommandsListener) {
				final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
				mAssignmentCommandsListener.onShowExplanation(v, null, workRecordWithIndex.data);
			}
		}
	};

	private OnClickListener mEoTAlertClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			performEoTAlertClick();
		}
	};

	private static final int REQUEST_CODE_SUBMIT_ANSWER = 1103;

	/**
	 * Sends the current answer for grading. After the reply, handleOnSubmitAnswer redraws the page
	 * in its graded or redo state and the progress dialog closes.
	 */
	private void onSubmitAnswerPressed() {
		if (isAdded())
			ModalProgress.show(getActivity(),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_checking),"");

		final Runnable runnableAfterSave = new Runnable() {
			@Override
			public void run() {
				final FragmentActivity ac = getActivity();
				if(null != ac){
					handleOnSubmitAnswer();
					ModalProgress.hide(ac);
				}
			}
		};
		invoke(PendingInvoke.get(mIndex, "checkAnswer", null, runnableAfterSave),
				PendingInvoke.get(mIndex, "pauseTTS"));

		mLastIndex = mIndex;
	}

	/**
	 * One Bundle per page in display order. Each holds the WorkRecordWithIndex, the question JSON
	 * under question_json, the ViewHelper state and the page's own position under index.
	 */
	private List<Bundle> mPagesData = new ArrayList<Bundle>();
	/**
	 * Record of the page being shown. It is replaced on every page change and read by save, check
	 * and redraw.
	 */
	private WorkRecordWithIndex mRecordWithIndex;

	/**
	 * Any of the listed statuses counts as graded. A null record or a null status counts as not
	 * graded.
	 */
	private boolean isGraded(final WorkRecordData wrd) {

		if (null == wrd || null == wrd.getUserAnswerStatus()) {
			return false;
		} else {
			switch (wrd.getUserAnswerStatus()) {
				case CORRECT:
				case INCORRECT:
				case PARTIALLY_CORRECT:
				case REGRADED_CORRECT:
				case REVISION_CHANGED:
				case WORK_ALREADY_SUBMITTED:
					return true;
				default:
					return false;
			}
		}
	}
	
	/**
	 * Counts the entries in a list such as "1, 3 & 5" by splitting on commas and ampersands; that
	 * example gives 3.
	 */
	private int countListedQuestions(String questionsList) {
		return questionsList.split("[,&]").length;
	}

	/**
	 * If any question lacks an answer, the user is asked to confirm with
	 * REQ_CODE_UNANSWERED_QUESTIONS. Otherwise the assessment is submitted at once.
	 */
	private void handleUnAnsweredAssessmentQuestions() {
		final String notAnsweredQuestions = getUnAnsweredQuestionsListForAssessments();
		if (!TextUtils.isEmpty(notAnsweredQuestions)) {
			ModalProgress.hide(getActivity());
			final DialogFragment dialog;
			final int count = countListedQuestions(notAnsweredQuestions);
			final String message = ResourceUtils.getResourceQuantityString(getActivity(), isSpanish, R.plurals.questions_not_answered_submit_assessment, count, notAnsweredQuestions);
			dialog = QuestionsNotAnsweredDialog.createInstance(0, "", 
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_not_answered_popup_title_for_submit_assessment),
					message,
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_not_answered_popup_label_submit_incomplete_assessment),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_not_answered_popup_label_go_back_for_submit_assessment), false, true);
			dialog.setTargetFragment(this, REQ_CODE_UNANSWERED_QUESTIONS);
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), "NotAnsweredPopup");
		} else {
			ModalProgress.show(getActivity(),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_submitting));
			addRequest(getSubmitRequest());
		}
	}
	
	/**
	 * Finishes the activity when nothing is pending. Otherwise it lists the answered but unchecked
	 * questions and lets the user go back or quit; the choice returns as
	 * REQ_CODE_UNSUBMITTED_ANSWERS, where OK jumps to the first such page and cancel finishes.
	 */
	private void handleUnSubmittedAnswersOnSaveAndQuit() {
		if (!isAssessment) {
			final String notAnsweredQuestions = getUnSubmittedAnswersListForAssignments();
			final FragmentActivity ac = getActivity();
			if (TextUtils.isEmpty(notAnsweredQuestions)) {
				if (null != ac) ac.finish();
			} else {
				ModalProgress.hide(ac);
				final DialogFragment dialog;
				final int count = countListedQuestions(notAnsweredQuestions);
				final String message = ResourceUtils.getResourceQuantityString(getActivity(), isSpanish, R.plurals.questions_not_answered_save_quit_assignment, count, notAnsweredQuestions);
				dialog = QuestionsNotAnsweredDialog.createInstance(0, "",
						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_not_answered_popup_save_quit_title_assignments),
						message,
						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_not_answered_popup_save_quit_asgmnts_label_go_back),
						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_not_answered_popup_save_quit_asgmnts_label_quit), false, true);
				dialog.setTargetFragment(this, REQ_CODE_UNSUBMITTED_ANSWERS);
				dialog.setCancelable(false);
				if(isAdded()){
					dialog.show(getFragmentManager(), "NotAnsweredPopup");
				}
			}
		}
	}
	
	/**
	 * Counts pages whose record is neither graded nor open for another attempt. Zero lets the save
	 * button turn into submission.
	 */
	private int getNotGradedQuestionsCount() {
		final int totalPages = mPagesData.size();
		int notGradedQuestions = 0;

		for (int index = 0; index < totalPages; ++index) {
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex.data != null && !isGraded(workRecordWithIndex.data) && !workRecordWithIndex.data.isSecondAttempt()) {
				++notGradedQuestions;
			}
		}
		return notGradedQuestions;
	}
	
	/**
	 * Lists, one-based, the answered pages that are neither graded nor open for another attempt.
	 * If any page has no record or is still unviewed, the result is empty and save-and-quit does
	 * not prompt. Example: pages 2, 4 and 5 pending give "2, 4 & 5".
	 */
	private String getUnSubmittedAnswersListForAssignments() {
		final int totalPages = mPagesData.size();
		StringBuilder toReturn = new StringBuilder();
		boolean isEveryQuestionViewed = true;

		for (int index = 0; index < totalPages; ++index) {
			boolean haveData = false;
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex != null){
				if (workRecordWithIndex.data != null){
					haveData = true;
				}
			}
			if (!haveData){
				isEveryQuestionViewed = false;
				toReturn = new StringBuilder();
				break;
			}else	if (workRecordWithIndex.data.isUnViewed()) {
				isEveryQuestionViewed = false;
				toReturn = new StringBuilder();
				break;
			} else {
				if (isQuestionAnswered(workRecordWithIndex.data.userAnswers) && !isGraded(workRecordWithIndex.data) && !workRecordWithIndex.data.isSecondAttempt()) {
					if (toReturn.length() >= 1) {
						toReturn.append(", ");
					}
					toReturn.append(index + 1);
				}
			}
		}

		if (isEveryQuestionViewed && !TextUtils.isEmpty(toReturn)) {
			//We are going to replace the last comma with &
			int lastCommaIndex = toReturn.lastIndexOf(",");
			if (lastCommaIndex > -1) {
				toReturn.setCharAt(lastCommaIndex, ' ');
				toReturn.insert(lastCommaIndex + 1, '&');
			}
		}

		return toReturn.toString();
	}

	/**
	 * Counts pages whose record allows another attempt and is not yet graded.
	 */
	private int getRedoableQuestionsCount() {
		final int totalPages = mPagesData.size();
		int redoableQuestionsCount = 0;

		for (int index = 0; index < totalPages; ++index) {
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex.data != null 
				&& workRecordWithIndex.data.isSecondAttempt()
				&& !isGraded(workRecordWithIndex.data)) {
				++redoableQuestionsCount;
			}
		}

		return redoableQuestionsCount;
	}
	
	/**
	 * The badge rises from the bottom of the screen over 300 ms, holds, and from one second after
	 * the start moves up past the top edge over 300 ms, then is hidden.
	 */
	private void playThumbsUpAnimation() {
		final DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		final int[] originalPosition = new int[2];
		mBadgeThumbsUp.getLocationOnScreen(originalPosition);

		final TranslateAnimation slideInBottom = new TranslateAnimation(0, 0, dm.heightPixels, 0);
		slideInBottom.setDuration(300);
		slideInBottom.setFillAfter(true);
		slideInBottom.setInterpolator(new AccelerateInterpolator());

		// Example: a badge top at 200 px and a height of 80 px give a 280 px climb, ending just
		// above the screen.
		final TranslateAnimation slideOutTop = new TranslateAnimation(0, 0, 0, -(originalPosition[1] + mBadgeThumbsUp.getMeasuredHeight()));
		slideOutTop.setDuration(300);
		slideOutTop.setStartOffset(1000l);

		final AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(slideInBottom);
		animSet.addAnimation(slideOutTop);
		animSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				mBadgeThumbsUp.setVisibility(View.INVISIBLE);
			}
		});

		mBadgeThumbsUp.setAnimation(animSet);
		animSet.start();
	}

	/**
	 * Lists, one-based, every page whose record has no usable answer, with the last comma turned
	 * into an ampersand. Example: pages 1 and 4 give "1 & 4".
	 */
	private String getUnAnsweredQuestionsListForAssessments() {
		final int totalPages = mPagesData.size();
		StringBuilder toReturn = new StringBuilder();

		for (int index = 0; index < totalPages; ++index) {
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex.data != null){
				if (!isQuestionAnswered(workRecordWithIndex.data.userAnswers)) {
					if (toReturn.length() >= 1) {
						toReturn.append(", ");
					}
					toReturn.append(index + 1);
				}
			}
		}

		if (!TextUtils.isEmpty(toReturn)) {
			//We are going to replace the last comma with &
			int lastCommaIndex = toReturn.lastIndexOf(",");
			if (lastCommaIndex > -1) {
				toReturn.setCharAt(lastCommaIndex, ' ');
				toReturn.insert(lastCommaIndex + 1, '&');
			}
		}

		return toReturn.toString();
	}


	/**
	 * Moves to the first answered page that is neither graded nor open for another attempt.
	 * Nothing happens when that is the current page or there is none.
	 */
	private void jumpToFirstAnswerToSubmit() {
		final int total = mPagesData.size();
		int indexToLoad = -1;
		for (int index = 0; index < total; ++index) {
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex.data != null 
				&& !isGraded(workRecordWithIndex.data) 
				&& !workRecordWithIndex.data.isSecondAttempt()
				&& isQuestionAnswered(workRecordWithIndex.data.userAnswers)) {
				indexToLoad = index;
				break;
			}
		}

		if (indexToLoad > -1 && indexToLoad != mIndex) {
			mIndex = indexToLoad;

			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
			invoke(PendingInvoke.get(
					mIndex,
					"invokeAgain",
					null, null));
			pageChanged(mIndex);
		}
	}

	/**
	 * Moves to the first page that allows another attempt and is not graded, unless it is already
	 * shown or none exists.
	 */
	private void jumpToFirstRedoableQuestion() {
		final int total = mPagesData.size();
		int indexToLoad = -1;
		for (int index = 0; index < total; ++index) {
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex.data != null 
				&& workRecordWithIndex.data.isSecondAttempt() 
				&& !isGraded(workRecordWithIndex.data)) {
				indexToLoad = index;
				break;
			}
		}

		if (indexToLoad > -1 && indexToLoad != mIndex) {
			mIndex = indexToLoad;

			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
			invoke(PendingInvoke.get(
					mIndex,
					"invokeAgain",
					null, null));
			pageChanged(mIndex);
		}
	}
	
	/**
	 * Moves to the first page without a usable answer, unless it is already shown or none exists.
	 */
	private void jumpToFirstUnAnsweredQuestion() {
		final int total = mPagesData.size();
		int indexToLoad = -1;
		for (int index = 0; index < total; ++index) {
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
			if (workRecordWithIndex.data != null && !isQuestionAnswered(workRecordWithIndex.data.userAnswers)) {
				indexToLoad = index;
				break;
			}
		}

		if (indexToLoad > -1 && indexToLoad != mIndex) {
			mIndex = indexToLoad;

			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
			invoke(PendingInvoke.get(
					mIndex,
					"invokeAgain",
					null, null));
			pageChanged(mIndex);
		}
	}

	/**
	 * An answer list counts only when it is non-empty, is not a single blank entry, and has at
	 * least one entry that is not empty, a lone space or "{}". Example: [" ", "{}"] is unanswered
	 * while ["", "7"] is answered.
	 */
	private boolean isQuestionAnswered(List<String> userAnswers) {
		return (userAnswers != null && userAnswers.size() != 0)
			&& !(userAnswers.size() == 1 && TextUtils.isEmpty(userAnswers.get(0).trim())) 
			&& !isListElementsEmpty(userAnswers);
	}
	
	private boolean isListElementsEmpty(List<String> userAnswers) {
		for (String userAnswer: userAnswers){
			// Blank answers and empty Learnosity responses ("{}") count as empty.
			if(!TextUtils.isEmpty(userAnswer) 
					&& !userAnswer.equalsIgnoreCase(" ")
					&& !userAnswer.equalsIgnoreCase("{}")
					){
				return false;
			}
			
		}
		
		return true;
	}

	/**
	 * Assessments save the current page first and then look for unanswered questions. Worksheets
	 * warn about questions that can be redone unless checkForRedoableQuestions is false, which the
	 * follow-up paths pass after the user confirmed or time ran out.
	 */
	private void performSubmission(boolean checkForRedoableQuestions) {
		if (isAssessment) {
			ModalProgress.show(getActivity(),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_saving));

			Runnable runnableAfterSave = new Runnable() {
				@Override
				public void run() {	
					handleUnAnsweredAssessmentQuestions();
				}
			};
			
			invoke(PendingInvoke.get(mIndex, "save", null, runnableAfterSave),
					PendingInvoke.get(mIndex, "pauseTTS"));

		} else {
			//1. Get a count of re-doable questions
			//if this > 0 then show alert
			final int redoableCount = getRedoableQuestionsCount();
			if (redoableCount > 0 && checkForRedoableQuestions) {
				ModalProgress.hide(getActivity());

				String message = ResourceUtils.getResourceQuantityString(getActivity(), isSpanish, R.plurals.questions_you_can_redo_message, redoableCount, redoableCount);
				DialogFragment dialog = QuestionsNotAnsweredDialog.createInstance(0, "", ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.question_you_can_redo_title), message,
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_redo_popup_button_label_submit_assignment),
					ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.questions_redo_popup_button_label_go_back), false, true);
				dialog.setTargetFragment(this, REQ_CODE_REDO_QUESTIONS);
				dialog.setCancelable(false);
				dialog.show(getFragmentManager(), "RedoQuestionsPopup");
			} else {
				ModalProgress.show(getActivity(),
						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_submitting));
				addRequest(getSubmitRequest());
			}
		}
	}
	
	/**
	 * On success the scratch pads are handed to a service and the activity finishes. The two
	 * cancelled-item server messages show a toast and end the activity; any other error goes to
	 * the shared onError handler.
	 */
	private Request<?> getSubmitRequest() {
		return mWorksheetData.buildSubmitRequest(getActivity(),
				mWorkSheetState,
				mWorkRecordResponse,
				mTotalPoints,
				new RequestStatusListener() {

					@Override
					public void onSuccess() {
						final FragmentActivity context = getActivity();
						if (context != null) {
							submitScratchPads();
							ModalProgress.hide(context);
							context.finish();
						}
					}

					@Override
					public void onError(VolleyError error) {

						String errMessage = null;
						if (null != error) {
							errMessage = error.getMessage();
						}

						if(!TextUtils.isEmpty(errMessage)){

							final Context context = getActivity();
							if (null != context) {
								ModalProgress
									.hide(getActivity());

								if (errMessage
									.equalsIgnoreCase("Cannot submit a cancelled assignment.")
									|| errMessage
									.equalsIgnoreCase("Cannot submit a cancelled assessment.")) {
									Toast.makeText(
										getActivity(),
										errMessage,
									Toast.LENGTH_LONG).show();
									getActivity().finish();
								} else {
									AssignmentLookoutFragment.this
									.onError(error);
								}
							}
						}else{
							AssignmentLookoutFragment.this.onError(error);
						}

					}

				});
	}
	
	private void submitScratchPads(){
		AttachScratchPaperService.launchAttachScratchPadService(getActivity(), mWorkRecordResponse, mWorksheetData);
	}

	/**
	 * Mirrors onNextPressed in the other direction. On the first page it only refreshes the
	 * arrows.
	 */
	private void onPreviousPressed() {
		if (mIndex > 0) {
			showProgressAndBlockTouch();
			invoke(PendingInvoke.get(mIndex, "save"),
					PendingInvoke.get(mIndex, "pauseTTS"));
			mLastIndex = mIndex;
			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(--mIndex));
			invoke(PendingInvoke.get(
					mIndex,
					"invokeAgain",
					null, null));
			pageChanged(mIndex);
		} else {
			updateNavigation();
		}
	}

	/**
	 * Lets the error listener reach the request it belongs to, since the request is built after
	 * its listener. setRequest must run before the request is queued.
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
	 * Does nothing while the hints button is hidden. When the listener, questions or record are
	 * missing, it only re-enables the button.
	 */
	private void onHintsPressed(View v, boolean triggerEvent) {
		if(!(mHints.getVisibility() == View.INVISIBLE || mHints.getVisibility() == View.GONE)){
			final WorkRecordData data = getCurrentWorkRecordData();
			if (null != mAssignmentCommandsListener && null != mQuestionsJson && null != data) {
				final String ccQuestionId = data.ccQuestionId;
				JsonObject jsonQuestion = mQuestionsJson.getAsJsonObject(ccQuestionId);
				if (null != jsonQuestion) {
					// The question JSON must carry a hints array.
					final int totalHints = jsonQuestion.getAsJsonArray("hints").size();
					int hintIndex = data.numHintsUsed;
					// The hint view opens one past the hints used, capped at the hint count.
					// Example: with 4 hints and 1 used, index 2 is passed; with 4 used, it stays
					// 4.
					if (data.numHintsUsed > -1
							&& data.numHintsUsed < totalHints) {
						hintIndex = data.numHintsUsed + 1;
					}
					mAssignmentCommandsListener.onShowHints(v,
							jsonQuestion.toString(),
							hintIndex,
						triggerEvent);
				}

			} else {
				mHints.setEnabled(true);
			}
		}
	}

	/**
	 * A tap while the chooser popup is showing closes it. Otherwise several videos open the
	 * chooser, a single video is fetched and played directly, and with no videos only the host's
	 * onShowVideosList is called.
	 */
	private void onVideosPressed(final View v) {

		//A second press closes the popup if it is showing
		if (null != mPopup && mIsVideoPopupShowing) {
			mPopup.dismiss();
			mIsVideoPopupShowing = false;
		}else
			if (null != mAssignmentCommandsListener && null != mQuestionsJson) {
				mAssignmentCommandsListener.onShowVideosList(v);
				final WorkRecordData data = getCurrentWorkRecordData();
				if (data != null) {

					final String ccQuestionId = data.ccQuestionId;
					JsonObject jsonQuestion = mQuestionsJson.getAsJsonObject(ccQuestionId);
					if (null != jsonQuestion) {
						final Question question = GsonUtils.fromJson(jsonQuestion.toString(), Question.class);

						if (question != null) {
							List<Video> arrVideos = question.videos;
							if (arrVideos != null && arrVideos.size() > 0) {
								if (arrVideos.size() > 1) {
									showVideosList(v, arrVideos);
								} else {
									getOrFetchVideoUrl(v,
											arrVideos.get(0).videoId, arrVideos.get(0).title);
								}
							}
						}
					}
				}
			}
	}

	/**
	 * Builds the chooser popup, sizes it from the longest title and places it just under the
	 * button with the two right edges aligned.
	 */
	private void showVideosList(final View v,final List<Video> arrVideos){
		final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final String maxVideoTitle = getLongestVideoTitle(arrVideos);

		final View popupView = layoutInflater.inflate(R.layout.layout_video_list_popup, null);
		final ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);
		final View popupCloseButton =  popupView.findViewById(R.id.popupClose);
		final TextView titleView = (TextView) popupView.findViewById(R.id.videoTitle);
		final TextPaint textPaint = titleView.getPaint();
		final Rect textBounds = new Rect();

		textPaint.getTextBounds(maxVideoTitle, 0, maxVideoTitle.length(), textBounds);
		// Example: a 300 px title with 10 px padding gives a 340 px popup.
		final int popUpWidth = textBounds.width() + (int) (4 * getResources().getDimension(R.dimen.video_hint_popup_padding));

		mPopup = new PopupWindow(popupView, popUpWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setAnimationStyle(android.R.style.Animation_Toast);
		mPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		final VideoPopupAdapter popupAdapter = new VideoPopupAdapter(getActivity(), layoutInflater, arrVideos);
		popupListView.setAdapter(popupAdapter);
		popupListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopup.dismiss();
				mIsVideoPopupShowing = false;
				// The adapter's item id is the videoId, so the chosen video is fetched with an
				// empty title.
				getOrFetchVideoUrl(v, id, "");
			}
		});

		popupCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mPopup) {
					mPopup.dismiss();
					mIsVideoPopupShowing = false;
				}
			}
		});

		mPopup.setOnDismissListener(this);
		popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		final int[] wh = new int[2];
		final Activity ac = getActivity();

		wh[0] = popUpWidth;
		wh[1] = popupView.getMeasuredHeight();
		final Rect sourceBounds = WindowUtils.getDrawingBounds(v);

		final Rect windowBounds = new Rect();
		ac.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowBounds);

		// left works out to the button's right edge less the popup width: a button right edge at
		// 900 and a 340 px popup give 560.
		final int left = windowBounds.right - wh[0] - (windowBounds.right - sourceBounds.right);
		final int top = sourceBounds.bottom;

		mPopup.showAtLocation(v,  Gravity.TOP | Gravity.LEFT, left, top);
		mIsVideoPopupShowing = true;
	}

	/**
	 * Returns the longest title, taking the later one on ties; an empty list gives an empty
	 * string.
	 */
	private String getLongestVideoTitle(List<Video> arrVideos) {
		int prev = 0;
		String toRet = "";

		for (Video vid : arrVideos) {
			toRet = vid.title.length() >= prev ? vid.title: toRet;
			prev = Math.max(prev, vid.title.length());
		}

		return toRet;
	}

	@Override
	public void onDismiss() {
		mIsVideoPopupShowing = false;
	}

	/**
	 * A videoId of 0 is ignored. A cached description plays at once; otherwise the description is
	 * fetched, cached under its URL and then played. A cached null entry is removed without
	 * playing.
	 */
	private void getOrFetchVideoUrl(final View v, final long videoId, final String title ) {
		if(videoId != 0){
			final String videoHintUrl = Urls.makeUri(String.format("/binary/video/%s", Long.toString(videoId))).toString();
			if (mVideoHintMap.containsKey(videoHintUrl)) {
				VideoHint vHint = mVideoHintMap.get(videoHintUrl);
				if (null != vHint) {
					playVideo(v, vHint.url, vHint.closeCaptioned, vHint,videoId);
				} else {
					mVideoHintMap.remove(videoHintUrl);
				}
			}else{
				if (isAdded()){
					ModalProgress.show(getActivity(), ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title), ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title_working));
				}
				addRequest(VideoHint.getVideoRequest(videoHintUrl, new Response.Listener<VideoHint>() {
					@Override
					public void onResponse(final VideoHint response) {
						ModalProgress.hide(getActivity());
						if (null != response) {
							mVideoHintMap.put(videoHintUrl, response);
							playVideo(v, response.url, response.closeCaptioned, response, videoId);
						}
					}
				}, new Response.ErrorListener() {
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
	 * Does nothing without a listener or a current record. Otherwise it records the video as
	 * watched and starts the player through the onShowVideoHint invoke, with the hint's fields in
	 * the args.
	 */
	private void playVideo(View v, String url, boolean closeCaptioned,VideoHint videoHint,long videoId) {
		if (null != mAssignmentCommandsListener) {
			final WorkRecordData data = getCurrentWorkRecordData();
			if(null != data) {
				// Reports one video used and adds its id to the watched set before the player
				// opens.
				setNumVideosWatched(1, videoId);
				Bundle args = new Bundle();
				videoHint.putSelf(args);
				 invoke(PendingInvoke.get(
				 mIndex,
				 "onShowVideoHint",
				 args, null));
			}
		}
	}

	/**
	 * Adapter for the chooser list. The item id is the videoId, which the click listener passes
	 * on, and positions past the end give null and 0.
	 */
	private static class VideoPopupAdapter extends BaseAdapter {

		Context context;
		LayoutInflater inflater;
		final List<Video> arrVideos;
		final int totalVideos;

		private VideoPopupAdapter(Context context, LayoutInflater inflater, List<Video> videos) {
			this.context = context;
			this.inflater = inflater;
			arrVideos = videos;
			totalVideos = null != arrVideos ? arrVideos.size() : 0;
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
			return position < totalVideos ? arrVideos.get(position).videoId : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.row_video_popup, null);
				ViewHolder.setTag(convertView);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(arrVideos.get(position).title);
			return convertView;
		}

		private static class ViewHolder {
			FontTextView title;

			public static void setTag(View convertView) {
				final ViewHolder holder = new ViewHolder();
				holder.title = (FontTextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
		}

	}

	/**
	 * Returns whether a showing popup was dismissed.
	 */
	public boolean hideVideosList() {
		boolean willHidePopup = false;
		if (null != mPopup && mPopup.isShowing()) {
			mPopup.dismiss();
			mIsVideoPopupShowing = false;
			willHidePopup = true;
		}

		return willHidePopup;
	}



	/**
	 * First network step: fetches the work records for the assignable in the current language.
	 * Success moves on to onWorkRecordReady, which fetches the questions.
	 */
	protected void initialize(final long assignableId) {
		addRequest(WorkRecordResponse.getWorkRecordRequest(mLanguageName, assignableId, new Response.Listener<WorkRecordResponse>() {
			@Override
			public void onResponse(WorkRecordResponse response) {
				mWorkRecordResponse = response;						
				
				//Remember the next student work index so that the matching question is shown first.
				try {
					nextStudentWorkIndex = mWorkRecordResponse.data.nextStudentWorkIndex;						
				}catch(NullPointerException npe) {
					 //Even if mWorkRecordResponse is null, we continue to use the default pipeline.
					 npe.printStackTrace();
				}
				
				onWorkRecordReady();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onError(error);
			}
		}));
	}

	/**
	 * With at least one work record, the question list is fetched. Otherwise the progress is
	 * cleared, every action button is disabled and a general error dialog with no result code is
	 * shown.
	 */
	private void onWorkRecordReady() {

		if(mWorkRecordResponse !=null && mWorkRecordResponse.data != null && mWorkRecordResponse.data.studentWorkViews != null && mWorkRecordResponse.data.studentWorkViews.size() > 0){
			fetchQuestionsList();
		}else{
			//No work records were returned. Show an alert.
			final FragmentActivity ac = getActivity();
			if (null != ac) {
				ModalProgress.hide(ac);
				if(mProgressFrame != null)
					mProgressFrame.setVisibility(View.GONE);

				unblockTouch();

				mSubmitAnswer.setEnabled(false);
				mTabNext.setEnabled(false);
				mTabPrevious.setEnabled(false);
				mHints.setEnabled(false);
				mVideos.setEnabled(false);
				mLaunchScratchPad.setEnabled(false);

				DialogFragment fragment = TextDialog.createInstance(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.general_error), 
						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.general_label_ok), "", false, -1); //-1 requestcode.. we dont use one

				fragment.setCancelable(false);
				fragment.show(getFragmentManager(), "TextDialog");				
				
			}

		}


	}

	/**
	 * Sends the record to the server marked as answered or not. On a successful reply the server's
	 * record replaces the local one while keeping the locally watched video ids, and the post-save
	 * Runnable is posted in either case.
	 */
	public void onSaveWorkRecord(final PendingInvoke pendingInvoke,
			final WorkRecordWithIndex recordWithIndex, final int pageIndex) {
		boolean isQuestionAnswered = isQuestionAnswered(recordWithIndex.data.userAnswers);
		final PendingGetRequest getRequest = new PendingGetRequest();
		final Request<?> request = StudentWorkRecordResponse
			.getCheckWorkRecordRequest(
				mLanguageName,
				recordWithIndex.data,
				isAssessment,
				isQuestionAnswered,
				new PendingResponseListener<StudentWorkRecordResponse>(
					pendingInvoke) {

					@Override
					public void onResponse(
							StudentWorkRecordResponse response) {

						HashSet<String>  videoIds = null;
						if(recordWithIndex != null && recordWithIndex.data != null && recordWithIndex.data.videosWatchedIds !=null){
							//Keep the watched video ids; the response data does not carry them.
							videoIds = (HashSet<String>) recordWithIndex.data.videosWatchedIds.clone();
						}
						// A failed reply leaves the local record as it was.
						if (response.isSuccessful()
								&& null != response.data) {

							recordWithIndex.data = response.data;
							recordWithIndex.data.videosWatchedIds = videoIds;


							onWorkRecordDataChanged(recordWithIndex,
									pageIndex);
						}
						
						final Object tag = mPendingInvoke.tag;
						if (tag instanceof Runnable) {
							final Runnable runnableAfterSave = (Runnable) tag;
							mHandler.post(runnableAfterSave);
						}
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(
							VolleyError error) {
						// On a network failure the progress dialog closes and the Runnable tag is
						// cleared from the request's PendingInvoke before the request is passed to
						// onRequestFailed.
						if (error instanceof NetworkError) {
							if (getActivity() != null) {
								ModalProgress
								.hide(getActivity());
							}
							Object tag = ((PendingGsonRequest) getRequest.getRequest()).getPendingRespListener().getPendingInvoke().tag;
							if (tag instanceof Runnable) {
								((PendingGsonRequest) getRequest.getRequest()).getPendingRespListener().getPendingInvoke().tag = null;
							}

							onRequestFailed(getRequest.getRequest());

							AssignmentLookoutFragment.this.onError(error);
						} else {
							AssignmentLookoutFragment.this.onError(error);
						}

					}
				});

		// The holder is filled before the request is queued, so the error listener can reach the
		// request.
		getRequest.setRequest(request);
		addRequest(request);

	}

	/**
	 * Reports hint or video use for a work record. Points earned in the reply are added with the
	 * coin animation, and errors are only logged.
	 */
	private void triggerHelpUsedEvent(boolean isVideo,long assignableId,long studentWorkId){
		addRequest(HelpEventResponse.getHelpEventRequest(isVideo,assignableId,studentWorkId, new Response.Listener<HelpEventResponse>() {

			@Override
			public void onResponse(HelpEventResponse response) {
				if(response != null && response.isSuccessful() && response.data != null && response.data.pointsEarned > 0){
					updatePointsWithAnimation(response.data.pointsEarned);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LOGE(TAG, "Error in triggering help event", error);
			}
		}));
	}

	/**
	 * Sends the answer for grading. The reply's record replaces the local one; an ungraded reply
	 * that allows another attempt is marked unsubmitted and the redo dialog opens, and a graded
	 * reply adds its points and plays the badge when correct. Without data, a server message is
	 * shown as an alert.
	 */
	public void onCheckWorkRecord(final PendingInvoke pendingInvoke,
			final WorkRecordWithIndex recordWithIndex, final int pageIndex) {

		final Request<?> request = StudentWorkRecordResponse
				.getCheckWorkRecordRequest(
						mLanguageName,
						recordWithIndex.data, isAssessment,false,
						new PendingResponseListener<StudentWorkRecordResponse>(
								pendingInvoke) {

							@Override
							public void onResponse(final StudentWorkRecordResponse response) {
								boolean haveData = false;
								if(null != response.data ) {
									haveData = true;
								}
								if (haveData) {
									final boolean isGraded = isGraded(response.data);
									
									if(!isGraded && response.data.isSecondAttempt()) {
										//Another attempt is allowed: mark as not submitted and offer a redo.
										response.data.submitted = false;
										showRedoAlert();
									}
									
									// If that question is learnosity, is it well formed?
									if (isGraded && response.data.source.equalsIgnoreCase("LEARNOSITY")) {
										// A graded reply whose source is LEARNOSITY must carry a
										// question string. Otherwise an alert opens whose OK
										// result finishes the activity.
										if (!isLearnosityQuestionWellFormed(response)) {
											showGeneralAlert(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.learnosity_question_loading_error), REQ_CODE_LEARNOSITY_LOAD_ERROR);
										}
									}
									recordWithIndex.data = response.data;
									onWorkRecordDataChanged(recordWithIndex, pageIndex);
									

									if (isGraded) {
										updatePointsWithAnimation(response.data.pointsGained);
									}

								} else {
									if (!TextUtils.isEmpty(response.message)) {
										showGeneralAlert(response.message,
										REQUEST_CODE_NO_ACTION);
										LOGE(TAG,
												"Error in submit answer, server message: "
														+ response.message);
									}
								}

								// The Runnable in the PendingInvoke tag is posted whether or not
								// data came back.
								final Object tag = mPendingInvoke.tag;
								if (tag instanceof Runnable) {
									final Runnable runnableAfterSave = (Runnable) tag;
									mHandler.post(runnableAfterSave);
								}
								
								//If the answer is correct, show the badge animation
								if(haveData)
									if(response.data.isCorrect())
										playThumbsUpAnimation();
							
							}

						},

						new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								ModalProgress
								.hide(getActivity());
								AssignmentLookoutFragment.this
								.onError(error);

							}
						});

		addRequest(request);
	}

	/**
	 * Opens a non-cancelable text dialog whose result returns to this fragment with reqCode.
	 */
	private void showGeneralAlert(String message, int reqCode) {
		DialogFragment dialog = TextDialog.createInstance(message);
		dialog.setTargetFragment(this, reqCode);

		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "TextDialog");
	}
	
	
	/**
	 * Picks a random message from the localized array. With the hints button hidden, a fixed redo
	 * title is used instead.
	 */
	private void showRedoAlert(){
		if(mRedoRandomMessage == null)
			mRedoRandomMessage = new Random();

		String message;

		String messages[] = ResourceUtils.getResourceStringArrayWithLocale(getActivity(), isSpanish, R.array.fragment_work_dashboard_redo_modal_messages);
		int nextRandom = mRedoRandomMessage.nextInt(messages.length);
		nextRandom = nextRandom >= messages.length?0:nextRandom;
		message = messages[nextRandom];
		if(mHints.getVisibility() == View.INVISIBLE || mHints.getVisibility() == View.GONE){
			message = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.question_you_can_redo_title);
		}
		
		DialogRedoQuestion redoDialog = new DialogRedoQuestion();
		redoDialog.setTargetFragment(this, REQUEST_CODE_SUBMIT_ANSWER);
		DialogRedoQuestion.show(getActivity(), this, message, true, true, -1);
	}
	
	/**
	 * Asks whether to submit an answer identical to the previous attempt. Confirming returns as
	 * REQ_CODE_SAME_AS_PREV_ANSWER and starts the check again.
	 */
	private void showSecondAttemptSameAnswerAlert() {
		final DialogFragment dialog;
		final String message = "";
		dialog = QuestionsNotAnsweredDialog.createInstance(
				0,
				"",
				ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_work_dashboard_message_same_answer),
				message,
				ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_work_dashboard_redo_modal_button_label_submit) ,
				ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_work_dashboard_redo_modal_button_label_go_back), false, true);
		dialog.setTargetFragment(this, REQ_CODE_SAME_AS_PREV_ANSWER);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "SameAnswerPopup");
	}

	/**
	 * Well formed means the reply has a question whose first contents item has a
	 * learnosityQuestionString field. A missing question or field is logged and gives false.
	 */
	private boolean isLearnosityQuestionWellFormed(StudentWorkRecordResponse response) {
		boolean isWellFormed = false;
		Question question = response.data.question;
		if (question != null) {
			JsonParser parser = new JsonParser();

			JsonObject objQuestion = parser.parse(GsonUtils.toJson(question)).getAsJsonObject();
			if (objQuestion != null) {
				JsonArray arrContents = objQuestion.get("contents").getAsJsonArray();
				if (arrContents != null && arrContents.size() > 0) {
					JsonObject objContent = arrContents.get(0).getAsJsonObject();
					if (objContent != null) {
						if (objContent.get("learnosityQuestionString") != null) {
							isWellFormed = true;
						} else {
							LOGE(TAG, "learnosityQuestionString not found in /student_work/v/2/ response");
						}
					}
				}
			}

		} else {
			LOGE(TAG, "Learnosity question object not found in /student_work/v/2/ response");
		}

		return isWellFormed;
	}
	
	/**
	 * Runs the follow-up Runnable without saving, posted to the handler rather than run inline.
	 */
	public void onSkipSaveWorkRecord(PendingInvoke pendingInvoke) {
		final Object tag = pendingInvoke.tag;
		if (tag instanceof Runnable) {
			final Runnable runnableAfterSave = (Runnable) tag;
			mHandler.post(runnableAfterSave);
		}
	}
	/**
	 * Requests every question named by the work records, each with the version stored in its
	 * record. The "data" object of the reply becomes mQuestionsJson before onReady builds the
	 * pages.
	 */
	private void fetchQuestionsList(){
		List<String> ccQuestionIds = new ArrayList<String>();
		List<Integer> versions = new ArrayList<Integer>();
		for(WorkRecordData d: mWorkRecordResponse.data.studentWorkViews){
			ccQuestionIds.add(d.ccQuestionId);
			versions.add(d.version);
		}

		addRequest(Question.getStringQuestionsListRequest(mLanguageName, ccQuestionIds, versions, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				final JsonParser parser = new JsonParser();

				JsonObject questionsJson = parser.parse(response).getAsJsonObject();
				if(null != questionsJson){
					mQuestionsJson = questionsJson.getAsJsonObject("data");					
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
	 * The pages must exist before the WebView loads, because its page calls back into
	 * handleOnJsReady, and before the navigation, labels and save button read the current page.
	 */
	protected void onReady(boolean isSavedInstanceState) {
		initPagesData(isSavedInstanceState);
		setupWebView();
		updateNavigation();
		setVideoAndHintLabels();
		setSaveAndQuitButtonTextAndAction();
		unblockTouch();
	}

	private void blockTouch() {
		if (null != mAssignmentCommandsListener) {
			mAssignmentCommandsListener.onBlockTouch();
		}
	}

	private void unblockTouch() {
		if (null != mAssignmentCommandsListener) {
			mAssignmentCommandsListener.onUnblockTouch();
		}
	}

	/**
	 * Refreshes the arrows, title, "n / total" counter and the submit and explanation buttons for
	 * mIndex. Example: a page whose record index is 2, out of 10 records, shows "3 / 10".
	 */
	private void updateNavigation() {
		if (mWorkRecordResponse != null) {
			final int count = mPagesData.size();
			if (count != 0) {
				final int index = mIndex;
				final boolean hasNext = index < (count - 1);
				mTabNext.setVisibility(hasNext? View.VISIBLE : View.INVISIBLE);

				final boolean hasPrevious = index > 0;
				mTabPrevious.setVisibility(hasPrevious? View.VISIBLE : View.INVISIBLE);

				mTitle.setText(mWorksheetData.getDisplayTitle(mLanguageName));
				mOutOf.setText(WorkRecordWithIndex.get(mPagesData.get(index)).index + 1 + " / " + mWorkRecordResponse.data.studentWorkViews.size());

				NavigationHelper navHelper = mNavHelper;
				if (null != navHelper) {
					navHelper.adjustView(getView(), hasNext, hasPrevious);
				}
				
				WorkRecordWithIndex recordWithIndex = (WorkRecordWithIndex.get(mPagesData.get(index)) != null)
						? WorkRecordWithIndex.get(mPagesData.get(index)) 
						: mRecordWithIndex;
				
				// Assessments hide both buttons. On a worksheet a graded question offers the
				// explanation, and any other offers submission, worded as a new answer when
				// another attempt is allowed.
				final Button submitAnswer = mSubmitAnswer ;
				final Button viewExplanation = mViewExplanation;
				
				//if is assessment, then hide both submit and explanation
				if(isAssessment){
					submitAnswer.setVisibility(View.INVISIBLE);
					viewExplanation.setVisibility(View.INVISIBLE);
					
					// On the last page of an assessment the save button turns into submission.
					if(!hasNext){
						mSaveDoLater.setText(R.string.submit_assessment);
						mSaveDoLater.setOnClickListener(mSubmitAssignmentListener);
					}

				}else{
					//not assessment
					//then, if graded show explanation, else, just submit
					if (isGraded(recordWithIndex.data)) {
						submitAnswer.setVisibility(View.INVISIBLE);
						viewExplanation.setVisibility(View.VISIBLE);
						viewExplanation.setOnClickListener(mViewExplanationListener);
					} else { //no attempt. so start from the scratch with the submit button
						
						submitAnswer.setVisibility(View.VISIBLE);
						viewExplanation.setVisibility(View.INVISIBLE);
						submitAnswer.setOnClickListener(mSubmitAnswerListener);
						boolean isSecondAttempt = recordWithIndex.data.isSecondAttempt();
						//If the question has been submitted and you want to redo it, the text should be "submit new answer". For regular unsubmitted question, it should just be "submit answer"
						if(isSecondAttempt)
							submitAnswer.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submit_new_answer));
						else
							submitAnswer.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submit_answer));
					}
					
				}
				

				if(null != mAssignmentCommandsListener){
					mAssignmentCommandsListener.onHideHints();
					mAssignmentCommandsListener.onHideVideosList();
				}

				updateQAAutomationTextView();

			}
		}
	}

	/**
	 * Returns the page Bundle at index, or null past the end.
	 */
	private Bundle getNextPageData(final int index) {
		return index < mPagesData.size() ? mPagesData.get(index) : null;
	}

	private Bundle getPreviousPageData(final int index) {
		return index > 0 ? mPagesData.get(mIndex) : null;
	}

	/**
	 * Walks the records in the order the NavigationHelper gives and adds one Bundle per record.
	 * Graded records take their question JSON from the record itself, others from the fetched
	 * list. The start page is the server's next-work index when present, else the restored index,
	 * else the helper's first record.
	 */
	private void initPagesData(boolean isSavedInstanceState) {

		final View v = getView();
		if (null != v) {
			final NavigationHelper navHelper = mWorkSheetState.getNavigationHelper();
			mNavHelper = navHelper;

			final ViewHelper viewHelper = mWorkSheetState.getViewHelper();
			viewHelper.adjustView(v);

			int index = 0;
			int sourceIndex = -1;


			final WorkRecordWithIndex firstRecord = navHelper.getFirstWorkRecordData(mWorkRecordResponse);
			// sourceIndex starts at -1 and the helper advances it from each record's index, so the
			// helper alone decides the order and which records are skipped.
			for (WorkRecordWithIndex data = navHelper.getNextWorkRecordData(mWorkRecordResponse,
					sourceIndex); null != data; sourceIndex = navHelper.increment(sourceIndex,
							data.index), data = navHelper.getNextWorkRecordData(mWorkRecordResponse,
									sourceIndex)) {

				final Bundle args = new Bundle();
				data.putSelf(args);
				if (isGraded(data.data)) {
					args.putString("question_json", GsonUtils.toJson(data.data.question).toString());
				} else {
					args.putString("question_json", mQuestionsJson.getAsJsonObject(data.data.ccQuestionId).toString());
				}
				viewHelper.putSelf(args);
				// The position is stored before the add, so it equals the page's index in
				// mPagesData.
				args.putInt("index", mPagesData.size());
				mPagesData.add(args);

				// Remembers the page holding the helper's first record as the default start page.
				if (firstRecord != null && firstRecord.index == data.index) {
					index = mPagesData.size() - 1;
				}
			}

			final View frgContainer = v.findViewById(R.id.viewPagerEmptyView);
			if (frgContainer != null) {
				frgContainer.setVisibility(View.GONE);
			}

			if(nextStudentWorkIndex >= 0){				
				// The server's next-work index is used as a page position and is consumed once.
				mIndex = nextStudentWorkIndex;
				nextStudentWorkIndex = -1;
			} else {
				mIndex = isSavedInstanceState ?  mIndex : index;
			}
			mRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
		}
	}

	/**
	 * Shows the hint and video counts of the current question, such as "(3)" and "(0)"; a missing
	 * list counts as zero.
	 */
	private void setVideoAndHintLabels() {
		final WorkRecordData data = getCurrentWorkRecordData();
		if (null != data && isAdded()) {
			final String ccQuestionId = data.ccQuestionId;
			JsonObject jsonQuestion = mQuestionsJson.getAsJsonObject(ccQuestionId);
			final Question question = new Gson().fromJson(jsonQuestion.toString(), Question.class);
			int hintCount =0, videoCount =0;

			if (null != question.hints) {
				hintCount = question.hints.size();
			}

			if (null != question.videos) {
				videoCount = question.videos.size();
			}

			mVideos.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.videos_count), "(" + videoCount + ")"));
			mHints.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.hints_count), "(" + hintCount + ")"));
		}
	}

	/**
	 * Keeps both copies of a record in step: the entry in studentWorkViews at the record's own
	 * index, and the WorkRecordWithIndex stored in the page Bundle at the given page index, which
	 * keeps that page's submit-attempted flag.
	 */
	public void onWorkRecordDataChanged(final WorkRecordWithIndex data, final int index) {
		mWorkRecordResponse.data.studentWorkViews.set(data.index, data.data);

		final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(index));
		final WorkRecordWithIndex newWorkRecordWithIndex = new WorkRecordWithIndex(workRecordWithIndex.index,
			data.data, workRecordWithIndex.isSubmitAttemptedOnce());
		newWorkRecordWithIndex.putSelf(mPagesData.get(index));
	}

	/**
	 * Called once mIndex and mRecordWithIndex have moved. It redraws the controls and labels,
	 * restarts the time count and hides the custom keyboard.
	 */
	public void pageChanged(final int position) {
		final int last = mLastIndex;

		mIndex = position;

		updateNavigation();

		setVideoAndHintLabels();

		invoke(PendingInvoke.get(mIndex, "startTimer"));

		onHideKeyboard();
	}

	public AssignableData getCurrentWorkSheetData() {
		return mWorksheetData;
	}

	/**
	 * Null until the work records arrive; otherwise the record at position mIndex of
	 * studentWorkViews.
	 */
	public WorkRecordData getCurrentWorkRecordData() {
		return mWorkRecordResponse == null ? null : mWorkRecordResponse.data.studentWorkViews.get(mIndex);
	}

	/**
	 * Sets the hint count on the current record and forwards it through updateNumHints. A help
	 * event is sent only when asked for and only while the question is not graded.
	 */
	public void setHintsUsed(int numHints, boolean triggerEvent) {
		final WorkRecordData data = getCurrentWorkRecordData();
		if (null != data) {
			data.numHintsUsed = numHints;
			final Bundle args = new Bundle();
			args.putInt("numHints", data.numHintsUsed);
			invoke(PendingInvoke.get(
					mIndex,
					"updateNumHints",
					args, null));

			if (triggerEvent && !isGraded(data)) {
				triggerHelpUsedEvent(false, data.assignableId, data.id);
			}
		}
	}

	/**
	 * Adds the video id to the watched set and sends the whole set with the count to
	 * updateNumVideos, which merges it into mRecordWithIndex.
	 */
	public void setNumVideosWatched(int numVideos, long videoId) {
		final WorkRecordData data = getCurrentWorkRecordData();
		if (null != data) {
			if(data.videosWatchedIds == null){
				data.videosWatchedIds = new HashSet<String>();				
			}
			data.videosWatchedIds.add(Long.toString(videoId));
			data.numVideosUsed = numVideos;

			final String[] videoIdArr = data.videosWatchedIds.toArray(new String[] {});
			final Bundle args = new Bundle();
			args.putInt("numVideos", data.numVideosUsed);
			args.putStringArray("video_ids", videoIdArr);

			invoke(PendingInvoke.get(
				mIndex,
				"updateNumVideos",
				args, null));
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(null != mWebViewFrame)
			mWebViewFrame.setBackgroundResource(isVisibleToUser ? R.drawable.bg_assignment_main_card
				: R.drawable.bg_assignment_side_card);
	}


	/**
	 * Extras on any result are read as time spent in a video: the time is stored for onResume to
	 * exclude, and a video help event is sent. The result code and request code then choose the
	 * follow-up.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (null != data) {
			final Bundle args = data.getExtras();
			if (null != args) {
				mTimeSpentOnVideo = args.getLong("timeSpentVideoHint");
				
				final WorkRecordData workRecordData = getCurrentWorkRecordData();
				if(null != workRecordData) {
					triggerHelpUsedEvent(true, workRecordData.assignableId, workRecordData.id);
				}
			}
		}

		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					case REQUEST_CODE_SUBMIT_QUESTION:
						
						if (isAdded()) {
							ModalProgress.show(
									getActivity(),
									ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_submitting),
									ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title));
						}

						// Forced submission of the current page after the not-answered dialog,
						// using the record of the page being shown.
						final WorkRecordWithIndex recordWithIndex = mRecordWithIndex;
						final WorkRecordData recordData = recordWithIndex.data;
						//If the question is a Learnosity question and not answered, construct an empty response for the server
						if (recordWithIndex.data.source.equalsIgnoreCase("LEARNOSITY") && !isQuestionAnswered(recordData.userAnswers)){
							// The unanswered list is replaced by one constructed response keyed by
							// the question's responseId. When none can be built, the answers are
							// left as they are.
							final String emptyAnswer = makeLearnosityUnAnsweredResponse(recordWithIndex);
							if (!TextUtils.isEmpty(emptyAnswer)){
								recordData.userAnswers.clear();
								recordData.userAnswers.add(0, emptyAnswer);
							}
						}							
						// The record is written back to the page and then checked with
						// mLastSaveInvoke, whose Runnable comes from the last save or check.
						onWorkRecordDataChanged(recordWithIndex, mIndex);							
						onCheckWorkRecord(mLastSaveInvoke, recordWithIndex, mIndex);
						
						break;
					case REQ_CODE_ASSESSMENT_END_OF_TIME:
						saveAndQuit();
						break;
					case REQ_CODE_ASSIGNMENT_END_OF_TIME:
						performSubmission(false);
						break;
					case REQ_CODE_UNANSWERED_QUESTIONS:
						if (isAdded()) {
							ModalProgress.show(getActivity(),
									ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_submitting),
									ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title));
						}
						addRequest(getSubmitRequest());
						break;
					case REQ_CODE_UNSUBMITTED_ANSWERS:
						jumpToFirstAnswerToSubmit();
						break;
					case REQ_CODE_REDO_QUESTIONS:
						performSubmission(false);
						break;
					case REQ_CODE_SAME_AS_PREV_ANSWER:
						onSubmitAnswerPressed();
						break;
					// 806 is the code set by the no-answer dialog in validateAnswerBeforeChecking.
					case 806:
						mAppInterface.checkValidatedAnswer();
						break;
					case REQ_CODE_LEARNOSITY_LOAD_ERROR:
						getActivity().finish();
						break;
					case CommonKeys.REDO_QUESTION:
						onHintsPressed(mHints, false);
						break;
					// With code 9999, OK reloads everything when the questions never loaded; the
					// cancel branch below finishes the activity when questions are missing or time
					// is up.
					case 9999:
						if(mQuestionsJson == null){
							//The questions were never loaded, so load everything again.
							initialize(mWorksheetData.assignableId);
						}
						break;
				}
				break;

			case Activity.RESULT_CANCELED:
				switch (requestCode) {
					case REQ_CODE_UNANSWERED_QUESTIONS:
						jumpToFirstUnAnsweredQuestion();
						break;
					case REQ_CODE_REDO_QUESTIONS:
						jumpToFirstRedoableQuestion();
						break;
					case REQ_CODE_UNSUBMITTED_ANSWERS:
						getActivity().finish();
						break;
					case 9999:
						if(mQuestionsJson == null){
							getActivity().finish();
						}

						if(isTimeUpForAssessment){
							getActivity().finish();
						}

						break;
				}
				break;
		}
	}

	/**
	 * Builds a one-field object keyed by the first content item's responseId, with the string "{}"
	 * as its value. Example: responseId "r1" gives {"r1":"{}"}. An empty string is returned when
	 * there are no contents.
	 */
	private String makeLearnosityUnAnsweredResponse(WorkRecordWithIndex recordWithIndex) {
		List<Object> contentsList = recordWithIndex.data.question.contents;
		if (contentsList != null && contentsList.size() > 0){
			Gson gson = new Gson();
			JsonElement contentElement = gson.fromJson(GsonUtils.toJson(contentsList.get(0)), JsonElement.class);
			if (contentElement != null){
				JsonObject contentObject = contentElement.getAsJsonObject();
				if (contentObject != null){
					String respId = contentObject.get("responseId").toString();
					//Constructs an object of the form {responseId: "{}"}
					JsonParser jsonParser = new JsonParser();
					JsonObject constructedAnswer = (JsonObject) jsonParser.parse("{" + respId + ": \"{}\"}");
					return constructedAnswer.toString();
				}
			}
		}
		return "";
	}
	
	/**
	 * Enables JavaScript and file access, registers the bridge as "Android" and loads the question
	 * template with the server host as base URL, so relative links resolve against the host.
	 * mQuestionDisplayed is cleared until the page reports that the question is shown.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		mQuestionDisplayed = false;
		final View view = getView();
		if (null != view) {
			mWebView = (WebView) view.findViewById(R.id.tenmarks_web_view);
			final WebView wv = mWebView;
			final WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setSupportZoom(true);

			// An SDK above ICE_CREAM_SANDWICH_MR1 is Jelly Bean or later, where the file-URL
			// access settings exist.
			final boolean isJellyBeanOrHigher = (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
			if (isJellyBeanOrHigher) {
				setPermissions(webSettings);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Allow mixing of http and https content
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
			wv.setWebViewClient(new AssignmentWebViewClient(getActivity().getAssets()));
			wv.setWebChromeClient(new AssignmentWebChromeClient());
			wv.addJavascriptInterface(mAppInterface = new WebAppInterface(getActivity()), "Android");
		
			String questionTemplateHtml = AssetUtils.getHtmlStringForQuestionTemplate(getContext(), "html/question_template.html");
			wv.loadDataWithBaseURL(Urls.getHost(), questionTemplateHtml, "text/html", "UTF-8",null);		
		}
	}

	private void pauseAll() {
		if (null != mMediaPlayerHelper) {
			mMediaPlayerHelper.pauseAll();
		}
	}

	/**
	 * Sends page console messages to the warning log, tagged with the page index. Returning true
	 * marks them as handled.
	 */
	private class AssignmentWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			LOGW(mIndex + ">>WebView", cm.message() + " -- From line "
					+ cm.lineNumber() + " of "
					+ cm.sourceId());
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * Shows the progress frame while a page loads and catches links that use the custom scheme.
	 */
	@SuppressLint("NewApi")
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
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			try {
				// Links with the custom prefix are URL-decoded, handed to respondToData and not
				// loaded. Any other URL loads normally.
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
	 * Only logs the decoded data.
	 */
	public void respondToData(final String urlData)
		{
		LOGD("@shouldOverrideUrlLoading", "urlData:" + urlData);
	}

	public class WebAppInterface {
		WebAppInterface(Context c) {
		}
		
		/**
		 * The page signals that it is ready, and the current page is drawn through
		 * handleOnJsReady.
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
		 * Ends the loading state that handleOnJsReady leaves on for questions whose source is
		 * LEARNOSITY.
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
		 * Kindergarten classrooms run focusCRBox in the page at once. The shown flag and the start
		 * time are set on the WebView's thread.
		 */
		@JavascriptInterface
		public void onQuestionDisplayed() {
			Classroom classroom = LoginUtils.getSelectedClassroom(getActivity());

			if (classroom != null && classroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID)
				mJSInvoker.invokeJs("focusCRBox()");

			mWebView.post(new  Runnable() {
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

		@JavascriptInterface
		public String getHost() {
			return Urls.getHost();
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

		@JavascriptInterface
		public void playTTS(final String url, final String id) {
			// The language suffix is added to the given URL, giving ".../language/SPANISH" for a
			// Spanish classroom.
			final String ttsInitialUrl = url + "/language/" + (isSpanish ? SPANISH:ENGLISH);

			mWebView.post(new Runnable() {
				@Override
				public void run() {
					addRequest(TextToSpeech.getTextToSpeechRequest(ttsInitialUrl,new Listener<TextToSpeech>() {
						@Override
						public void onResponse(TextToSpeech response) {

							try {									
								// A reply for a URL that does not contain the current question's
								// id is dropped and reported to the page as stopped, so speech
								// from a page already left does not play.
								final String questionId = mQuestionJsonObject.getString("id");
								if(!url.contains(questionId)) {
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

					}));
					// The page is told the audio is busy as soon as the request is queued.
					onAudioBusy(id);
				}
			});
		}

		/**
		 * Plays the returned sound only while the fragment is visible. A failed reply or an
		 * exception reports an audio error to the page.
		 */
		private void handleTTSResponse(String id, TextToSpeech response) {
			try {
				if (response.isSuccessful()) {
					mMediaPlayerHelper.setPlayerCallbacks(mMediaPlayerCallBacks);
					if (isVisible()) {
						mMediaPlayerHelper.play(Urls.prependHost(response.data.soundUrl), id);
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
		 * Adds the whole seconds since mTimeSpentStart to the record, so 2,900 ms adds 2. A graded
		 * record needs no save and its follow-up Runnable is posted at once; otherwise the page is
		 * asked for its answer, which returns through submitAnswerValue.
		 */
		public void saveWorkRecord(int _index) {
			final long timeSpent = System.currentTimeMillis() - mTimeSpentStart;
			final long seconds = TimeUnit.MILLISECONDS.toSeconds(timeSpent);
			mRecordWithIndex.data.timeSpent += seconds;
			if (isGraded(mRecordWithIndex.data)) {

				final PendingInvoke pendingInvoke = mPendingInvokeCache.get(_index) != null ? mPendingInvokeCache.get(_index)
					: mLastSaveInvoke;

				final Object tag = pendingInvoke.tag;
				if (tag instanceof Runnable) {
					final Runnable runnableAfterSave = (Runnable) tag;
					mHandler.post(runnableAfterSave);
				}
			} else {									
				onWorkRecordDataChanged(mRecordWithIndex, mIndex);
				run(String.format("getAnswerValue(%s, %s, %s)", _index, false, false));
			}
		}

		/**
		 * Adds the elapsed whole seconds the same way, then asks the page for its answer with
		 * checkAnswer set.
		 */
		public void checkWorkRecord(int _index) {
			final long timeSpent = System.currentTimeMillis() - mTimeSpentStart;
			final long seconds = TimeUnit.MILLISECONDS.toSeconds(timeSpent);
			mRecordWithIndex.data.timeSpent += seconds;
			run(String.format("getAnswerValue(%s, %s, %s)", _index, true, false));
		}

		public void saveWorkRecordBeforeGoingToBackground(int _index){
			run(String.format("getAnswerValue(%s, %s, %s)", _index, false, true));
		}

		/**
		 * The page's reply to getAnswerValue. checkAnswer chooses grading over a plain save.
		 */
		@JavascriptInterface
		public void submitAnswerValue(final int _index, final String answer, final boolean checkAnswer) {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					if (checkAnswer) {
						submitToCheckAnswer(_index, answer);
					} else {
						submit(_index, answer);
					}
				}
			});
		}
		
		/**
		 * Stores a draft answer and its page index in preferences, unless it is the blank [" "] or
		 * the record is already graded; onCreate restores it after a recreation.
		 */
		@JavascriptInterface
		public void saveAnswerValue(final int _index, final String answer) {
			if(!answer.equalsIgnoreCase("[\" \"]") && !isGraded(mRecordWithIndex.data)){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());				
				final SharedPreferences.Editor editor = prefs.edit();				
				editor.putString(KEY_USER_ANSWER, answer);
				editor.putInt(KEY_USER_ANSWER_INDEX, _index);
				editor.commit();				
			}
		}
		
		/**
		 * Saves the answer for page _index. When the new answer matches the stored one, or there
		 * was none and the new one is blank, the record is sent unchanged; otherwise the answer
		 * list is replaced first.
		 */
		private void submit(int _index, String answer) {
			//A blank answer arrives as [" "]; submit it as an empty list
			if(answer.equalsIgnoreCase("[\" \"]"))
				answer = "[]";
			WorkRecordWithIndex recordWithIndex =  (WorkRecordWithIndex.get(mPagesData.get(_index)) != null)
					? WorkRecordWithIndex.get(mPagesData.get(_index)) 
					: mRecordWithIndex;
			final WorkRecordData data = recordWithIndex.data;
			PendingInvoke lastSaveInvoke = (mPendingInvokeCache.get(_index) != null) ? mPendingInvokeCache.get(_index) : mLastSaveInvoke;
			Type collectionType = new TypeToken<Collection<String>>() {}.getType();
			
			if(data.userAnswers != null){
				if (GsonUtils.toJson(data.userAnswers).equals(answer)) {					
					onSaveWorkRecord(lastSaveInvoke, recordWithIndex, _index);
					return;
				}
			}else{
				//check for null - this happens when a new question is loaded
				List<String> ua = GsonUtils.fromJson(answer, collectionType);
				if(ua ==null || ua.size() == 0 || (ua.size() == 1 && TextUtils.isEmpty(ua.get(0).trim()))){
					onSaveWorkRecord(lastSaveInvoke, recordWithIndex, _index);
					return;
				}
			}
			
			data.userAnswers = GsonUtils.fromJson(answer, collectionType);
			onWorkRecordDataChanged(recordWithIndex, _index);
			onSaveWorkRecord(lastSaveInvoke, recordWithIndex, _index);
		}

		/**
		 * For the blank answer [" "], a yes/no dialog asks whether to check it anyway, and its
		 * result returns with code 806. Any other answer goes straight on.
		 */
		private void validateAnswerBeforeChecking(int _index, String answer) {
			if(answer.equalsIgnoreCase("[\" \"]")){
				final DialogFragment fragment = TextDialog.createInstance(
					readXmlString(R.string.fragment_assignment_lookout_label_no_answer_give), 
					readXmlString(R.string.fragment_assignment_lookout_label_yes_check), 
					readXmlString(R.string.general_label_no),true,_index);
				fragment.setTargetFragment(AssignmentLookoutFragment.this, 806); //806 is handled in onActivityResult
				fragment.setCancelable(false);
				fragment.show(getFragmentManager(), "TextDialog");
			}else{
				checkValidatedAnswer();
			}
		}
		
		private void checkValidatedAnswer(){
		}
		
		/**
		 * On a second attempt, an answer equal to the previous one prompts once per page before
		 * anything is sent. An unanswered question opens the not-answered dialog and records the
		 * attempt; otherwise the answer is stored and sent for grading.
		 */
		private void submitToCheckAnswer(int _index, String answer) {
			WorkRecordWithIndex recordWithIndex = mRecordWithIndex;
			final WorkRecordData data = recordWithIndex.data;
			PendingInvoke lastSaveInvoke = mLastSaveInvoke;
			Type collectionType = new TypeToken<Collection<String>>() {}.getType();
			
			boolean isSecondAttempt = data.isSecondAttempt();
			
			if(isSecondAttempt && !mRecordWithIndex.isSameAnswerAlertShown()){				
				List<String> newAnswers = GsonUtils.fromJson(answer, collectionType);
				if(data.userAnswers.equals(newAnswers)){
					ModalProgress.hide(getActivity());
					showSecondAttemptSameAnswerAlert();
					secondAttemptSameAnswerAlertShown();
					return;	
				}
			}

			data.userAnswers = GsonUtils.fromJson(answer, collectionType);
			// isSubmitAttemptedOnce is read before submitAttempted sets it, so the first
			// unanswered try and a later one open the dialog in different modes.
			if(!isQuestionAnswered(data.userAnswers)){
				ModalProgress.hide(getActivity());
				showQuestionNotAnsweredDialog(mRecordWithIndex.isSubmitAttemptedOnce());
				submitAttempted();
			}else {
				onWorkRecordDataChanged(recordWithIndex, _index);
				onCheckWorkRecord(lastSaveInvoke, recordWithIndex, _index);
			}


		}

	}

	/**
	 * Runs each request in argument order through its named action in mInvokeableMap. Null
	 * requests and unknown names are skipped.
	 */
	public void invoke(PendingInvoke... invokes) {
		for (PendingInvoke invoke : invokes) {
			if (null != invoke) {
				final InvokeableMethod invokeable = mInvokeableMap.get(invoke.method);
				if (null != invokeable) {
					invokeable.invoke(invoke);
				}
			}
		}
	}
	
	/**
	 * When every page with a record is either graded or open for another attempt, the button
	 * submits the worksheet. Otherwise it saves and exits.
	 */
	private void setSaveAndQuitButtonTextAndAction() {
		int notGradedQuestionsCount = getNotGradedQuestionsCount();
		String buttonLabel;
		View.OnClickListener buttonClickListener;
		if (notGradedQuestionsCount == 0) { //If all the questions are graded, show Submit Assignment 
			buttonLabel = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submit_assignment);
			buttonClickListener = mSubmitAssignmentListener;
		} else {
			buttonLabel = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.save_and_exit);
			buttonClickListener = mSaveAndQuitListener;
		}
		
		mSaveDoLater.setText(buttonLabel);
		mSaveDoLater.setOnClickListener(buttonClickListener);
	}

	/**
	 * Records the count on the shown page's record and writes it back to both copies.
	 */
	private void updateNumHintsUsed(final int numHintsUsed) {
		mRecordWithIndex.data.numHintsUsed = numHintsUsed;
		onWorkRecordDataChanged(mRecordWithIndex, mIndex);
	}

	/**
	 * Merges the ids sent from the page into the watched set; arrVideoIds must not be null.
	 */
	private void updateNumVideos(final int numVideos, String[] arrVideoIds) {
		mRecordWithIndex.data.numVideosUsed = numVideos;
		if(mRecordWithIndex.data.videosWatchedIds == null){
			mRecordWithIndex.data.videosWatchedIds = new HashSet<String>();				
		}

		for (String vidId: arrVideoIds){
			mRecordWithIndex.data.videosWatchedIds.add(vidId);
		}

		onWorkRecordDataChanged(mRecordWithIndex, mIndex);
	}

	/**
	 * Audio state goes to the page as a JavaScript call with the reference id in single quotes.
	 */
	public void onAudioBusy(final String ref) {
		run(String.format("onAudioBusy('%s')", ref));
	}

	public void onAudioError(final String ref) {
		run(String.format("onAudioError('%s')", ref));
	}

	public void onAudioStopped(final String ref) {
		run(String.format("onAudioStopped('%s')", ref));
	}

	/**
	 * A start while the fragment is hidden is turned into a pause and reported to the page as
	 * stopped.
	 */
	public void onAudioPlaying(final String ref) {
		if (isVisible()) {
			run(String.format("onAudioPlaying('%s')", ref));
		} else {
			pauseAll();
			run(String.format("onAudioStopped('%s')", ref));
		}
	}

	/**
	 * Posted to the WebView's thread and run through a javascript: URL. Does nothing before the
	 * WebView is set up.
	 */
	public void run(final String scriptSrc) {
		if (null != mWebView) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + scriptSrc);
				}
			});
		}
	}

	/**
	 * Request code 0 matches no case in onActivityResult, so only the extras branch there runs.
	 */
	private void launchVideoHint(Bundle args) {
		final Context context = getActivity();
		if (null != context) {
			final Intent intent = new Intent(context, VideoActivity.class);
			intent.putExtras(args);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Draft answer JSON restored in onCreate; handleOnJsReady applies it once.
	 */
	private String mSavedUserAnswer; 
	/**
	 * Draws the current page. Graded records use the question stored in the record, others the
	 * page's question_json, and a restored draft answer replaces the record's answers when its
	 * index matches. For questions not sourced from LEARNOSITY the progress is hidden here;
	 * otherwise onLearnosityQuestionReady hides it.
	 */
	private void handleOnJsReady() {

		boolean haveData = false;
		if(null == mRecordWithIndex || null == mRecordWithIndex.data || null == mRecordWithIndex.data.question) {
			haveData = false;
		}else {
			haveData = true;
		}
			
		final boolean isGraded = isGraded(mRecordWithIndex.data);
		final Bundle pageData = mPagesData.get(mIndex);
		final String questionJson = isGraded && haveData? GsonUtils.toJson(mRecordWithIndex.data.question) : pageData.getString("question_json");

		mViewHelper = ViewHelper.get(pageData);
		
		try {
			mQuestionJsonObject = new JSONObject(questionJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mSavedUserAnswerIndex != -1 
				&& mRecordWithIndex != null 
				&& mSavedUserAnswerIndex == mRecordWithIndex.index 
				&& !TextUtils.isEmpty(mSavedUserAnswer)){
			Type type = new TypeToken<Collection<String>>(){}.getType();
			List<String> ua = GsonUtils.fromJson(mSavedUserAnswer, type);
			
			mRecordWithIndex.data.userAnswers = ua;
			mSavedUserAnswerIndex = -1;
			mSavedUserAnswer=null;
		}
		
		Classroom classroom = LoginUtils.getSelectedClassroom(getActivity());

		final boolean isLowerGradeClassroom = classroom == null ? false : classroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID;

		mViewHelper.onQuestionReady(mJSInvoker,
				questionJson,
				mRecordWithIndex.data,
				mRecordWithIndex.index,
				isGraded,
				ResourceUtils.getAnswerStatusCaption(getActivity(), mRecordWithIndex.data),
				mTemplateLabelBelowIsCorrectAnswer,
				mTemplateLabelPart,
				isLowerGradeClassroom);

		//For a learnosity question the progress stays visible until onLearnosityQuestionReady
		if(!haveData || TextUtils.isEmpty(mRecordWithIndex.data.question.source) || !mRecordWithIndex.data.question.source.equalsIgnoreCase("LEARNOSITY")) {
			hideProgressAndUnblockTouch();
		}
	}

	/**
	 * Runs after a check. It redraws the page from the record's own question, switches the buttons
	 * to explanation or submission, then refreshes the save button, which may now offer
	 * submission.
	 */
	private void handleOnSubmitAnswer() {
		if(mViewHelper != null){
			final WorkRecordWithIndex workRecordWithIndex = WorkRecordWithIndex.get(mPagesData.get(mIndex));
			
			boolean haveData = false;
			if(workRecordWithIndex != null && workRecordWithIndex.data != null) {
				haveData = true;
			}
			
			final boolean isGraded = (haveData && isGraded(workRecordWithIndex.data)) ? true : false;
			final boolean isSecondAttempt = (haveData && workRecordWithIndex.data.isSecondAttempt())?true:false;
			
			if(haveData && workRecordWithIndex.data.question != null) {
				Classroom classroom = LoginUtils.getSelectedClassroom(getActivity());
				final boolean isLowerGradeClassroom;
				isLowerGradeClassroom = classroom == null ? false : classroom.classLevelId == KINDERGARTEN_CLASS_LEVEL_ID;
				
				final String questionJson = GsonUtils.toJson(workRecordWithIndex.data.question);
				
				
				mViewHelper.onQuestionReady(mJSInvoker,
					questionJson,
					workRecordWithIndex.data,
					workRecordWithIndex.index,
					isGraded,
					ResourceUtils.getAnswerStatusCaption(getActivity(), workRecordWithIndex.data),
					mTemplateLabelBelowIsCorrectAnswer,
					mTemplateLabelPart,
					isLowerGradeClassroom);		
			}
			
			final Button submitAnswer = mSubmitAnswer ;
			final Button viewExplanation = mViewExplanation;

			//if graded show explanation, else, just submit
			if (isGraded) {
				submitAnswer.setVisibility(View.INVISIBLE);
				viewExplanation.setVisibility(View.VISIBLE);
				viewExplanation.setOnClickListener(mViewExplanationListener);
			} else { //no attempt. so start from the scratch with the submit button
				
				viewExplanation.setVisibility(View.INVISIBLE);
				submitAnswer.setVisibility(View.VISIBLE);
				submitAnswer.setOnClickListener(mSubmitAnswerListener);
												
				//If the question has been submitted and you want to redo it, the text should be "submit new answer". For regular unsubmitted question, it should just be "submit answer"
				if(isSecondAttempt)
					submitAnswer.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submit_new_answer));
				else
					submitAnswer.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submit_answer));
			}

			setSaveAndQuitButtonTextAndAction();
			hideProgressAndUnblockTouch();
		}
	}

	/**
	 * The keyboard level is the question's toolboxId, which question_json must contain.
	 */
	private void showKeyboard() {

		final String questionJson = mPagesData.get(mIndex).getString("question_json");
		final int level = new JsonParser().parse(questionJson).getAsJsonObject().get("toolboxId").getAsInt();

		final int[] location = new int[2];
		mWebView.getLocationInWindow(location);

		showKeyboard(mWebView, level);
	}

	private void hideProgressAndUnblockTouch() {
		mProgressFrame.setVisibility(View.GONE);
		if(null != mAssignmentCommandsListener){
			mAssignmentCommandsListener.onUnblockTouch();
		}
	}

	private void showProgressAndBlockTouch() {
		mProgressFrame.setVisibility(View.VISIBLE);
		if(null != mAssignmentCommandsListener){
			mAssignmentCommandsListener.onBlockTouch();
		}
	}

	/**
	 * Lets pages loaded from file URLs read other files and content from any origin.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setPermissions(WebSettings webSettings) {
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
	}

	/**
	 * Sets the flag on mRecordWithIndex and writes it to the page Bundle, so the next
	 * WorkRecordWithIndex.get of that page sees it.
	 */
	private void submitAttempted() {
		mRecordWithIndex.setSubmitAttempted(true);
		mRecordWithIndex.putSelf(mPagesData.get(mIndex));
	}

	private void secondAttemptSameAnswerAlertShown(){
		mRecordWithIndex.setSameAnswerAlertShown(true);
		mRecordWithIndex.putSelf(mPagesData.get(mIndex));
	}

	/**
	 * The target fragment is set only when isSubmitAttemptedOnce is true, so a first-time dialog
	 * sends no result back here.
	 */
	private void showQuestionNotAnsweredDialog(boolean isSubmitAttemptedOnce) {
		final DialogFragment dialog;
		final String message = "";
		final String mainMessage = "";
		
		dialog = QuestionsNotAnsweredDialog.createInstance(0, "", mainMessage, message,
			ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submission_popup_btn_label_submit_now)
			, ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.submission_popup_btn_label_go_back), true, isSubmitAttemptedOnce);
		if (isSubmitAttemptedOnce) {			
			dialog.setTargetFragment(this, REQUEST_CODE_SUBMIT_QUESTION);
		}
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "NotAnsweredPopup");
	}

	/**
	 * Slides the panel between 0 and the panel width less the chevron width. Example: a 400 px
	 * panel with a 60 px chevron slides 340 px right, leaving the chevron visible. The tap target
	 * is disabled during the 500 ms move, and isCollapsed flips only at the end.
	 */
	private void performEoTAlertClick() {
		final ObjectAnimator translationX = ObjectAnimator.ofFloat(mEoTLayout, "translationX", 
				isCollapsed ?  0f : mEoTLayoutWidth - mEoTChevronWith);
		translationX.setDuration(500);
		translationX.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mEoTCollapsedLayout.setEnabled(false);
				if(isCollapsed){
					mChevronImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_eot_chevron_right));
					mCollapsedTimerImage.setVisibility(View.GONE);
					mEoTLayout.setBackgroundColor(getResources().getColor(R.color.eot_alert_bg_color_expanded));
				}

			}

			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				isCollapsed = !isCollapsed;
				mChevronImage.setImageDrawable(getResources().getDrawable(isCollapsed ? R.drawable.ic_eot_chevron_left : R.drawable.ic_eot_chevron_right));
				mCollapsedTimerImage.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);
				mEoTLayout.setBackgroundColor(getResources().getColor(isCollapsed ? R.color.eot_alert_bg_color_collapsed : R.color.eot_alert_bg_color_expanded));
				mEoTCollapsedLayout.setEnabled(true);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		translationX.start();
	}


	/**
	 * Ticks once a second. isAssessment decides whether the minute and second labels update and
	 * which time's-up dialog opens.
	 */
	private class EndOfTimeAssessmentTimer extends CountDownTimer {

		boolean isAssessment = false;

		private EndOfTimeAssessmentTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Example: 754,000 ms left gives 12 minutes and 34 seconds, shown as "12" and "34";
			// single digits get a leading zero.
			long millis = millisUntilFinished;
			long mins = TimeUnit.MILLISECONDS.toMinutes(millis);    		
			millis -= TimeUnit.MINUTES.toMillis(mins);
			long secs = TimeUnit.MILLISECONDS.toSeconds(millis);    		

			if(isAssessment){
				mMinutesView.setText( mins < 10 ? "0" + mins : "" + mins);
				mSecondsView.setText( secs < 10 ? "0" + secs : "" + secs);
			}

			// The alert slides in once when the time left falls to mMillisBeforeEoTAlert.
			if(millisUntilFinished <= mMillisBeforeEoTAlert && !isSlidedIn){
				isSlidedIn = true;
				showEndOfTimeAlertWithAnimation();
			}

			// At 300,000 ms (five minutes) left, a collapsed panel is expanded once.
			if(millisUntilFinished <=  300000L && !isExpanded){
				isExpanded = true;
				if(isCollapsed){
					performEoTAlertClick();
				}
			}
		}

		@Override
		public void onFinish() {
			showTimesUpDialog(isAssessment);
		}


	}

	/**
	 * Marks time as up and opens a non-cancelable dialog. Its OK result saves and quits an
	 * assessment, or submits a worksheet without the redo prompt.
	 */
	private void showTimesUpDialog(boolean isAssessment) {

		isTimeUpForAssessment = true;
		final DialogFragment fragment;

		if(isAssessment){
			mMinutesView.setText("00");
			mSecondsView.setText("00");
			fragment = TextDialog.createInstance(readXmlString(R.string.fragment_assessment_end_of_time_popup_message));
			fragment.setTargetFragment(this, REQ_CODE_ASSESSMENT_END_OF_TIME);
		}else{
			fragment = TextDialog.createInstance(readXmlString(R.string.fragment_assignment_end_of_time_popup_message));
			fragment.setTargetFragment(this, REQ_CODE_ASSIGNMENT_END_OF_TIME);
		}

		fragment.setTargetFragment(this, isAssessment ? REQ_CODE_ASSESSMENT_END_OF_TIME : REQ_CODE_ASSIGNMENT_END_OF_TIME);
		fragment.setCancelable(false);
		fragment.show(getFragmentManager(), "TextDialog");		


	}

	/**
	 * Adds newPoints to mTotalPoints and writes newPoints into the points view. onViewCreated
	 * calls it once with the starting total while mTotalPoints is still 0, so the two agree.
	 */
	private void updatePoints(int newPoints) {
		mTotalPoints += newPoints;

		final View view = getView();
		if(view != null){
			final TextView numPointsView = (TextView) view.findViewById(R.id.num_points);
			numPointsView.setText(String.valueOf(newPoints));
		}
	}

	/**
	 * Flips the coin 150 ms per turn, and each repeat adds one point to the total and shows it.
	 * Example: 3 points give four flips and a count up by three.
	 */
	private void updatePointsWithAnimation(int pointsGained){

		final View view = getView();
		if (view != null) {
			final View iconCoin = view.findViewById(R.id.icon_coin);
			final TextView numPointsView = (TextView) view.findViewById(R.id.num_points);

			final ObjectAnimator animation = ObjectAnimator.ofFloat(iconCoin, "rotationY", 180f, 0f);
			animation.setDuration(150);
			animation.setRepeatCount(pointsGained);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }

				@Override
				public void onAnimationRepeat(Animator animation) {
					numPointsView.setText(String.valueOf(++mTotalPoints));
				}

				@Override
				public void onAnimationEnd(Animator animation) { }

				@Override
				public void onAnimationCancel(Animator animation) { }
			});
			animation.start();
		}
	}

	/**
	 * Fetches the classroom carousel and counts its available points into the total with the coin
	 * animation; errors are only logged.
	 */
	private void requestPointsAtHand(){
		final long classroomId = LoginUtils.getSelectedClassId(getActivity());
		addRequest(AssignableResponse.getCarouselRequest(classroomId,
				new Response.Listener<AssignableResponse>() {
					@Override
					public void onResponse(AssignableResponse response) {
						final FragmentActivity context = getActivity();
						if (context != null) {
							if (response.isSuccessful() && response.data != null) {
								updatePointsWithAnimation(response.data.pointsAvailable);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LOGE(TAG, "Error in updating points", error);
					}
				}));
	}
	
}
