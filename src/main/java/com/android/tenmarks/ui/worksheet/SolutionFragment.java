/*
 * Shows a read-only review of a student's graded answers, one question at a time, inside a WebView
 * that renders a bundled HTML question template. On view creation it either restores the saved
 * response and index or requests the detail result from the server, and onReady turns each result
 * into a Bundle page before setting up the WebView, the navigation controls and the hint and video
 * counts. When the page script reports ready through the "Android" JavaScript bridge,
 * handleOnJsReady pushes the current question's data into it as evaluated script calls; next and
 * previous move mIndex, pause audio and push the new page the same way. Text-to-speech audio is
 * fetched when the script asks, played through the shared MediaPlayerHelper, and each playback
 * state is reported back to the script. Hints, explanations and videos are handed to the host
 * activity through OnAssignmentCommandsListener.
 */
package com.android.tenmarks.ui.worksheet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.DetailResultResponse;
import com.android.tenmarks.communication.responses.DetailResultResponse.DetailResultData;
import com.android.tenmarks.communication.responses.DetailResultResponse.DetailResultData.StudentWorkResult;
import com.android.tenmarks.communication.responses.DetailResultResponse.DetailResultData.StudentWorkResult.QuestionView;
import com.android.tenmarks.communication.responses.TextToSpeech;
import com.android.tenmarks.communication.responses.Video;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.ui.InvokeableMethod;
import com.android.tenmarks.ui.ModalProgress;
import com.android.tenmarks.ui.PendingInvoke;
import com.android.tenmarks.ui.worksheet.state.NavigationHelper;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;
import com.android.tenmarks.utils.VideoUtils;
import com.android.tenmarks.utils.WindowUtils;
import com.android.tenmarks.widgets.FontTextView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SolutionFragment extends ConnectedFragment implements PopupWindow.OnDismissListener {

	/**
	 * Set by initPagesData and cleared by the first pageChanged call, so that call skips the
	 * "startTimer" invoke.
	 */
	private boolean isInitialLoad;
	
	private static final String TAG = "SolutionFragment";
	

	/**
	 * Id read from the "AssignableId" argument and used for every detail request; 0 means none was
	 * given, and onCreate then finishes the activity.
	 */
	private long mAssignableId;

	private String mTitleString;

	/**
	 * Server result for all questions; null until loaded, and saved in the instance state so a
	 * restore can rebuild pages without a new request.
	 */
	private DetailResultResponse mDetailResultResponse;

	private View mEmptyView;

	private ImageView mPrevious;

	private Button mNextButton;

	private ImageView mTabNext;

	private ImageView mTabPrevious;

	private TextView mOutOf;

	private TextView mTitle;

	private ImageView mNext;

	private View mWebViewFrame;

	private NavigationHelper mNavHelper;

	/**
	 * Resource labels read in onViewCreated and passed to the page script in handleOnJsReady.
	 */
	private String mTemplateLabelBelowIsCorrectAnswer;

	private String mTemplateLabelPart;

	/**
	 * Result of the current page, rebuilt from its Bundle on each move; onReady sets up the
	 * WebView only when this is not null, that is when at least one result exists.
	 */
	private DetailResultData.StudentWorkResult mStudentWorkResult;

	/**
	 * Cache keyed by the full video URL, so a second tap on the same video plays without another
	 * request.
	 */
	private Map<String, VideoHint> mVideoHintMap = new HashMap<String, VideoHint>();

	private Handler mHandler = new Handler();

	private PopupWindow mPopup = null;

	private LayoutInflater mInflater = null;

	/**
	 * When true, pressing the videos button dismisses the open popup instead of opening a new one.
	 */
	private boolean mIsVideoPopupShowing = false;

	/**
	 * One Bundle per student work result, in the response's order; its size bounds mIndex.
	 */
	private List<Bundle> mPagesData = new ArrayList<Bundle>();

	private int mLastIndex;

	private MediaPlayerHelper mMediaPlayerHelper;

	/**
	 * Zero-based index of the shown question; the navigation methods keep it between 0 and the
	 * page count minus one.
	 */
	private int mIndex;

	/**
	 * Null until setupWebView runs; run() does nothing while it is null.
	 */
	private WebView mWebView;

	private WebAppInterface mAppInterface;

	/**
	 * Maps PendingInvoke method names to local actions; invoke skips any name not registered here.
	 */
	private Map<String, InvokeableMethod> mInvokeableMap = new HashMap<String, InvokeableMethod>();

	private Button mHints;

	private Button mVideos;
	
	private static final String EMPTY_STRING = "";

	/**
	 * The host activity, set in onAttach, which throws if the activity does not implement the
	 * interface.
	 */
	private OnAssignmentCommandsListener mAssignmentCommandsListener;

	/**
	 * Arguments read later are "AssignableId" and "title" in onCreate and "type" in onViewCreated.
	 */
	public static SolutionFragment createInstance(Bundle args) {
		final SolutionFragment fragment = new SolutionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the arguments, registers the invokeable commands and replaces the player callbacks, so
	 * each playback event for an id reaches the page script as onAudioStopped, onAudioBusy,
	 * onAudioPlaying or onAudioError.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("AssignableId")) {
				mAssignableId = args.getLong("AssignableId", 0);
			}
			if (args.containsKey("title")) {
				mTitleString = args.getString("title", EMPTY_STRING);
			}
		}
		
		// Without an id no result can be requested, so the host activity is closed.
		if (mAssignableId == 0) {
			getActivity().finish();
		}

		// add invokeable commands
		mInvokeableMap.put("pauseTTS", new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				pauseAll();
			}
		});

		// Sends the current page's data to the script again; navigation uses this because the
		// WebView keeps one loaded template for all questions.
		mInvokeableMap.put("invokeAgain", new InvokeableMethod() {
			@Override
			public void invoke(PendingInvoke pendingInvoke) {
				handleOnJsReady();
			}
		});

		mMediaPlayerHelper = MediaPlayerHelper.get();
		
		mMediaPlayerHelper.setPlayerCallbacks(new MediaPlayerHelper.MediaPlayerCallbacks() {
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
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_solution, null);
		return rootView;
	}

	/**
	 * Fails fast at attach time so later listener calls can rely on the host implementing the
	 * interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnAssignmentCommandsListener) {
			mAssignmentCommandsListener = (OnAssignmentCommandsListener) activity;
		} else {
			throw new IllegalStateException(activity.getClass().getName() + " must implement " + OnAssignmentCommandsListener.class.getName());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Next, btn_next and tab_next all route to onNextPressed, while previous and tab_prev
		// route to onPreviousPressed.
		super.onViewCreated(view, savedInstanceState);
		
		View viewMarks = view.findViewById(R.id.go_back);
		viewMarks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		mEmptyView = view.findViewById(R.id.viewPagerEmptyView);

		// hints
		mHints = (Button) view.findViewById(R.id.viewHints);
		mHints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SolutionFragment.this.onHintsPressed(v);
			}
		});
		
		// videos
		mVideos = (Button) view.findViewById(R.id.viewVideos);
		mVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolutionFragment.this.onVideosPressed(v);
            }
        });
		
		// Counts start at "(0)" until setVideoAndHintLabels fills them once results arrive.
		mVideos.setText(getString(R.string.videos_count, "(0)"));
		mHints.setText(getString(R.string.hints_count, "(0)"));
		
		mTitle = (TextView) view.findViewById(R.id.title);
		mOutOf = (TextView) view.findViewById(R.id.outOf);
		mNext = (ImageView) view.findViewById(R.id.next);

		mTitle.setText(mTitleString);

		final Button showExplanation = (Button) view.findViewById(R.id.viewExplanation);
		showExplanation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only acts when mIndex lies inside the result list; otherwise the tap is ignored.
				final StudentWorkResult result = getStudentWorkResult(mIndex);
				if (result != null) {
					if (mAssignmentCommandsListener != null) {
						mAssignmentCommandsListener.onShowExplanation(v, result, null);
					}
				}
			}
		});

		mPrevious = (ImageView) view.findViewById(R.id.previous);
		mNext.setOnClickListener(new OnClickListener() {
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

		mNextButton = (Button) view.findViewById(R.id.btn_next);
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextPressed();
			}
		});

		mTabNext = (ImageView) view.findViewById(R.id.tab_next);
		mTabPrevious = (ImageView) view.findViewById(R.id.tab_prev);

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

		mTemplateLabelBelowIsCorrectAnswer = getString(R.string.html_template_message_below_is_correct_answer);
		mTemplateLabelPart = getString(R.string.html_template_label_part);

		// A fresh start loads from the server; on restore the index and response come back and
		// onReady rebuilds pages, falling back to a request only when no response was saved.
		if (savedInstanceState == null) {
			initialize(mAssignableId);
		} else {
			mIndex = savedInstanceState.getInt("question.index");
			mLastIndex = savedInstanceState.getInt("question.last.index");
			mDetailResultResponse = (DetailResultResponse) savedInstanceState.getSerializable("work.record.response");
			if (mDetailResultResponse == null) {
				initialize(mAssignableId);
			} else {
				onReady();
			}
		}
		
		// "type" defaults to "assignment"; any other value hides the hints and videos buttons.
		String type = "assignment";
		Bundle args = getArguments();
		if (args != null) {
			type = args.getString("type", type);
		}
		
		if ("assignment".equals(type)) {
			CloudUtils.setClouds(view.findViewById(R.id.clouds));
			mHints.setVisibility(View.VISIBLE);
			mVideos.setVisibility(View.VISIBLE);
			showExplanation.setTextColor(Color.WHITE);
		} else {
			mHints.setVisibility(View.GONE);
			mVideos.setVisibility(View.GONE);
			showExplanation.setTextColor(Color.WHITE);
		}

		mWebViewFrame = view.findViewById(R.id.webviewFrame);
		// The card background follows the current visibility hint; setUserVisibleHint swaps it
		// later.
		boolean isVisibleToUser = getUserVisibleHint();
		mWebViewFrame.setBackgroundResource(isVisibleToUser ? R.drawable.bg_assignment_main_card : R.drawable.bg_assignment_side_card);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("question.index", mIndex);
		outState.putInt("question.last.index", mLastIndex);
		outState.putSerializable("work.record.response", mDetailResultResponse);
	}

	/**
	 * Pending handler callbacks are dropped and audio is paused here; onStop stops it and
	 * onDestroy releases the players.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacksAndMessages(null);
		mMediaPlayerHelper.pauseAll();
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
	 * Queues the detail request; success stores the response and calls onReady, while failure
	 * unblocks touch and, unless handleAuthError handled it, shows the retry view with the error
	 * text. Failures arriving after the fragment is detached do nothing because getActivity() is
	 * then null.
	 */
	protected void initialize(long assignableId) {

		addRequest(
				DetailResultResponse.getRequest(assignableId, new Response.Listener<DetailResultResponse>() {
					@Override
					public void onResponse(DetailResultResponse response) {
						mDetailResultResponse = response;
						onReady();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						FragmentActivity context = getActivity();
						if (context != null) {
							error.printStackTrace();
							if (mAssignmentCommandsListener != null) {
								mAssignmentCommandsListener.onUnblockTouch();
							}
							
							if (!handleAuthError(error)) {
								String msg = getErrorMessage(error);
								showRetryIfRequired(msg);
							}
						}
					}
				}));
	}

	/**
	 * Acts only while no pages are loaded: hides the progress, shows the message and a retry
	 * button that shows progress again and requeues the request after 1000 ms.
	 */
	public void showRetryIfRequired(String errMessage) {
		if (mPagesData.size() == 0) {
			final View emptyView = mEmptyView;
			final View retryParent = emptyView.findViewById(R.id.retryParent);

			retryParent.setVisibility(View.VISIBLE);

			final View progress = emptyView.findViewById(R.id.progressIndeterminateView);
			progress.setVisibility(View.INVISIBLE);

			final TextView msg = (TextView) emptyView.findViewById(R.id.msg);
			msg.setText(errMessage);

			final View retry = emptyView.findViewById(R.id.button1);
			retry.setVisibility(View.VISIBLE);
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progress.setVisibility(View.VISIBLE);
					retryParent.setVisibility(View.INVISIBLE);
					progress.postDelayed(new Runnable() {
						@Override
						public void run() {
							initialize(mAssignableId);
						}
					}, 1000);
				}
			});
		}
	}

	/**
	 * With 5 pages and mIndex 3, 3 < 4 so the view moves to 4; at 4 nothing happens. "save" and
	 * "pauseTTS" use the old index, mIndex is then incremented before "invokeAgain", because
	 * handleOnJsReady reads the page at mIndex.
	 */
	private void onNextPressed() {
		final boolean moreLeft = mIndex < mPagesData.size() - 1;
		if (moreLeft) {
			invoke(PendingInvoke.get(mIndex, "save"), PendingInvoke.get(mIndex, "pauseTTS"));
			mLastIndex = mIndex;
			mStudentWorkResult = StudentWorkResult.get(mPagesData.get(++mIndex));
			invoke(PendingInvoke.get(mIndex, "invokeAgain", null, null));
			pageChanged(mIndex);
		}
	}

	/**
	 * Same order as onNextPressed in the other direction; at index 0 it only refreshes the
	 * navigation controls.
	 */
	private void onPreviousPressed() {
		if (mIndex > 0) {
			invoke(PendingInvoke.get(mIndex, "save"), PendingInvoke.get(mIndex, "pauseTTS"));
			mLastIndex = mIndex;
			mStudentWorkResult = StudentWorkResult.get(mPagesData.get(--mIndex));
			invoke(PendingInvoke.get(mIndex, "invokeAgain", null, null));
			pageChanged(mIndex);
		} else {
			updateNavigation();
		}
	}

	/**
	 * Hands the question's view, serialized to JSON, to the host with 0 and false as the other
	 * arguments.
	 */
	private void onHintsPressed(View v) {
		final StudentWorkResult result = getStudentWorkResult(mIndex);
		if (result != null) {
			if (mAssignmentCommandsListener != null) {
				String questionViewJson = GsonUtils.toJson(result.questionView);
				mAssignmentCommandsListener.onShowHints(v, questionViewJson, 0, false);
			}
		}
	}

	/**
	 * Acts as a toggle: an open popup is dismissed. Otherwise it needs a current question with a
	 * non-null video list; more than one video opens the chooser popup, exactly one is fetched
	 * directly, and an empty list shows a "no video" dialog.
	 */
	private void onVideosPressed(View v) {
		if (mPopup != null && mIsVideoPopupShowing) {
			mPopup.dismiss();
			mIsVideoPopupShowing = false;
		} else {
			final StudentWorkResult result = getStudentWorkResult(mIndex);
			if (mAssignmentCommandsListener != null && result != null && result.questionView != null && result.questionView.videos != null) {
				mAssignmentCommandsListener.onShowVideosList(v);
				List<Video> arrVideos = result.questionView.videos;
				if (arrVideos != null && arrVideos.size() > 0) {
					if (arrVideos.size() > 1) {
						showVideosList(v, arrVideos);
					} else {
						getOrFetchVideoUrl(v, arrVideos.get(0).videoId, arrVideos.get(0).title);
					}
				} else {
					String msg = readXmlString(R.string.fragment_solution_message_no_video_available);
					DialogFragment d = TextDialog.createInstance(msg);
					d.show(getFragmentManager(), "TextDialog");
				}
			}
		}
	}

	/**
	 * Returns null when the response, its data or its list is missing, or when position is outside
	 * it; for a list of 3, positions -1 and 3 both give null.
	 */
	private DetailResultData.StudentWorkResult getStudentWorkResult(int position) {
		return mDetailResultResponse != null
				&&
				mDetailResultResponse.data != null
				&&
				mDetailResultResponse.data.studentWorkResults != null
				&&
				position > -1 && position < mDetailResultResponse.data.studentWorkResults.size() ? mDetailResultResponse.data.studentWorkResults
				.get(position) : null;
	}

	/**
	 * Builds a popup list of the videos whose width comes from the longest title, then places it
	 * under the pressed button.
	 */
	private void showVideosList(final View v, List<Video> arrVideos) {
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String maxVideoTitle = VideoUtils.getLongestVideoTitle(arrVideos);
		View popupView = mInflater.inflate(R.layout.layout_video_list_popup, null);
		ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);
		View popupCloseButton = popupView.findViewById(R.id.popupClose);

		TextView titleView = (TextView) popupView.findViewById(R.id.videoTitle);
		int popUpWidth = VideoUtils.calculateVideoTitleWidth(titleView, maxVideoTitle, getActivity());
		mPopup = new PopupWindow(popupView, popUpWidth, LayoutParams.WRAP_CONTENT, true);
		mPopup.setAnimationStyle(android.R.style.Animation_Toast);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		VideoPopupAdapter popupAdapter = new VideoPopupAdapter(getActivity(), mInflater, arrVideos);
		popupListView.setAdapter(popupAdapter);
		popupListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopup.dismiss();
				mIsVideoPopupShowing = false;
				// The id passed is the adapter's getItemId, which is the video id of the tapped
				// row.
				getOrFetchVideoUrl(v, id, EMPTY_STRING);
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

		// Lets onDismiss reset the showing flag when the popup closes by an outside touch or back
		// press.
		mPopup.setOnDismissListener(this);
		
		popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final Activity activity = getActivity();
        
        final int[] popupSize = new int[] {popUpWidth, popupView.getMeasuredHeight() };
        final Rect sourceBounds = WindowUtils.getDrawingBounds(v);
        
        final Rect displayFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        
        // This reduces to sourceBounds.right minus the popup width, right-aligning the popup with
        // the button; a button ending at 700 with a 300-wide popup gives x = 400, and y places it
        // just below the button.
        int x = (displayFrame.right - popupSize[0]) - (displayFrame.right - sourceBounds.right); 
        int y = sourceBounds.bottom;
        
        mPopup.showAtLocation(v,Gravity.TOP | Gravity.LEFT, x, y);
		mIsVideoPopupShowing = true;
	}

	/**
	 * Video id 0 is ignored. A cached non-null hint plays at once; a null cache entry is only
	 * removed, so that tap plays nothing. Otherwise a modal progress is shown while the hint is
	 * requested, and it is hidden on both outcomes, with a successful response cached and played.
	 */
	private void getOrFetchVideoUrl(final View v, final long videoId, final String title) {

		if (videoId != 0) {

			final String videoHintUrl = Urls.makeUri(String.format("/binary/video/%s", Long.toString(videoId))).toString();

			if (mVideoHintMap.containsKey(videoHintUrl)) {
				VideoHint vHint = mVideoHintMap.get(videoHintUrl);
				if (vHint != null) {
					playVideo(v, vHint);
				} else {
					mVideoHintMap.remove(videoHintUrl);
				}
			} else {
				ModalProgress.show(getActivity(), getString(R.string.loader_popup_title), "working...");

				addRequest(
						VideoHint.getVideoRequest(
								videoHintUrl, new Response.Listener<VideoHint>() {

									@Override
									public void onResponse(VideoHint response) {
										ModalProgress.hide(getActivity());
										if (response != null) {
            								mVideoHintMap.put(videoHintUrl, response);
								            playVideo(v, response);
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
	 * Keeps the showing flag in step however the popup was closed.
	 */
	@Override
	public void onDismiss() {
		mIsVideoPopupShowing = false;

	}

	private void playVideo(View v, VideoHint videoHint) {
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onShowVideoHint(v, videoHint);
		}
	}

	/**
	 * Pages are always rebuilt and touch always unblocked; the WebView, navigation and labels are
	 * set up only when a current result exists.
	 */
	protected void onReady() {
		// Update user interface when server response received.
		initPagesData();
		if (mStudentWorkResult != null) {
			setupWebView();
			updateNavigation();
			setVideoAndHintLabels();
		}
		if (mAssignmentCommandsListener != null) {
			mAssignmentCommandsListener.onUnblockTouch();
		}
	}

	/**
	 * Does nothing without a response or with no pages. With 5 pages, index 0 shows "1 / 5" with
	 * next visible and previous hidden; index 4 shows "5 / 5" with next hidden. Asks the host to
	 * hide hints, since they belong to the previous question.
	 */
	private void updateNavigation() {
		if (mDetailResultResponse != null) {
			final int count = mPagesData.size();
			if (count != 0) {
				final int index = mIndex;
				final boolean hasNext = index < count - 1;
				mNext.setEnabled(hasNext);
				mNext.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
				mTabNext.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
				mNextButton.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);

				final boolean hasPrevious = index > 0;
				mPrevious.setVisibility(hasPrevious ? View.VISIBLE : View.INVISIBLE);
				mTabPrevious.setVisibility(hasPrevious ? View.VISIBLE : View.INVISIBLE);

				mOutOf.setText(index + 1 + " / " + count);

				if (mNavHelper != null) {
					mNavHelper.adjustView(getView(), hasNext, hasPrevious);
				}
				
				mAssignmentCommandsListener.onHideHints();
			}
		}
	}

	/**
	 * Returns the page Bundle at the given index, or null when the index is past the end.
	 */
	private Bundle getNextPageData(int Index) {
		return Index < mPagesData.size() ? mPagesData.get(Index) : null;
	}

	private Bundle getPreviousPageData(int index) {
		return index > 0 ? mPagesData.get(mIndex) : null;
	}

	/**
	 * Expects the response's data and its result list to be non-null; each result writes itself
	 * into its own Bundle.
	 */
	private void initPagesData() {
		final List<StudentWorkResult> studentWorkResults = mDetailResultResponse.data.studentWorkResults;
		mPagesData.clear();
		for (final StudentWorkResult result : studentWorkResults) {
			Bundle args = new Bundle();
			result.putSelf(args);
			mPagesData.add(args);
		}

		isInitialLoad = true;

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}

		// Uses the page at mIndex, which after a restore is the saved index and otherwise 0.
		mStudentWorkResult = mPagesData.isEmpty() ? null : StudentWorkResult.get(mPagesData.get(mIndex));
	}

	/**
	 * Runs only while attached; a null hint or video list counts as 0, so 3 hints give "(3)" in
	 * the hints_count string.
	 */
	private void setVideoAndHintLabels() {
		if (isAdded()) {

			final QuestionView questionView = mStudentWorkResult.questionView;
			int hintCount = questionView.hints != null ? questionView.hints.size() : 0;

			int videoCount = questionView.videos != null ? questionView.videos.size() : 0;

			mVideos.setText(getString(R.string.videos_count, "(" + videoCount + ")"));
			mHints.setText(getString(R.string.hints_count, "(" + hintCount + ")"));
		}
	}

	/**
	 * For request code 9999, RESULT_OK loads results if none are held yet, and RESULT_CANCELED
	 * with none held closes the activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 9999: {
				if (mDetailResultResponse == null) {
					initialize(mAssignableId);
				}
				break;
			}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 9999: {
				if (mDetailResultResponse == null) {
					getActivity().finish();
				}
				break;
			}
			}
		}
	}
	
	/**
	 * Sets the index, refreshes navigation and labels, and invokes "startTimer" on every call
	 * except the first after a load.
	 */
	public void pageChanged(final int position) {
		final int mLastIndex = this.mLastIndex;
		mIndex = position;
		
		updateNavigation();
		setVideoAndHintLabels();
		
		if(isInitialLoad){
			isInitialLoad = false;
		}else{
			invoke(PendingInvoke.get(mIndex, "startTimer"));
		}
	}

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mWebView == null) {
		}
		// The frame is null until onViewCreated, so early hint changes only take effect through
		// onViewCreated.
		if (mWebViewFrame != null) {
			mWebViewFrame.setBackgroundResource(isVisibleToUser ? R.drawable.bg_assignment_main_card : R.drawable.bg_assignment_side_card);
		}
	}
	
	private void pauseAll() {
		if (mMediaPlayerHelper != null) {
			mMediaPlayerHelper.pauseAll();
		}
	}
	
	/**
	 * Pushes the current page into the template: data setters first, then "run()". Objects go as
	 * Gson JSON and strings through jsString; null user answers are sent as an empty array, and
	 * display answers is always true. Called on the script's onJsReady and on "invokeAgain".
	 */
	private void handleOnJsReady() {
		final StudentWorkResult result = StudentWorkResult.get(mPagesData.get(mIndex));
		run(String.format("setQuestionJson(%s)", GsonUtils.toJson(result.questionView)));
		run(String.format("setUserAnswers(%s)", GsonUtils.toJson(result.userAnswers != null ? result.userAnswers : Collections.emptyList())));
		run(String.format("setAnswerStatus(%s)", jsString(result.answerStatus)));
		run(String.format("setPartsCorrect(%s)", GsonUtils.toJson(result.partsCorrect)));
		run(String.format("setDisplayAnswers(%s)", true));
		run(String.format("setHasResult(%s)", result.hasResult));
		run(String.format("setAnswerStatusString(%s)", jsString(getAnswerStatusCaption(result.answerStatus))));
		run(String.format("setBelowIsCorrectAnswerString(%s)", jsString(mTemplateLabelBelowIsCorrectAnswer)));
		run(String.format("setLabelPart(%s)", jsString(mTemplateLabelPart)));
		run("run()");
	}

	private static String jsString(String value) {
		final String s = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}
	
	/**
	 * Matches status names ignoring case; empty or unknown statuses give an empty caption, and
	 * REVISION_CHANGED and REGRADED_CORRECT share one caption.
	 */
	private String getAnswerStatusCaption(String answerStatus) {
		final String str;
		if (TextUtils.isEmpty(answerStatus)) {
			str = EMPTY_STRING;
		} else if (answerStatus.equalsIgnoreCase("CORRECT")) {
			str = getString(R.string.html_template_status_correct);
		} else if (answerStatus.equalsIgnoreCase("INCORRECT")) {
			str = getString(R.string.html_template_status_incorrect);
		} else if (answerStatus.equalsIgnoreCase("PARTIALLY_CORRECT")) {
			str = getString(R.string.html_template_status_partially_correct);
		} else if (answerStatus.equalsIgnoreCase("REVISION_CHANGED") || answerStatus.equalsIgnoreCase("REGRADED_CORRECT")) {
			str = getString(R.string.html_template_message_revision_changed);
		} else {
			str = EMPTY_STRING;
		}
		return str;
	}
	
	/**
	 * Sends page console output to logcat tagged with the question index; returning true marks
	 * each message as handled.
	 */
	private class AssignmentWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.w(mIndex + ">>WebView", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	class AssignmentWebViewClient extends WebViewClient {
		final AssetManager mAssets;

		public AssignmentWebViewClient(AssetManager assets) {
			mAssets = assets;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		};

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		};

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(mIndex + ">>onReceivedError", "errorCode:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
		}

		/**
		 * URLs with the app's custom scheme prefix are UTF-8 decoded after the prefix, passed to
		 * respondToData and consumed; any other URL returns false, so the WebView loads it itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.startsWith("tenmarks://")) {
					final String urlData = URLDecoder.decode(url.substring("tenmarks://".length()), "UTF-8");
					respondToData(urlData);
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.d(">>unused web url", "url:" + url);
			return false;
		}
	}

	/**
	 * Exposed to the page as "Android". Bridge methods run off the UI thread, which is why
	 * onJsReady posts its work to the WebView.
	 */
	public class WebAppInterface {
		private CountDownLatch latch = null;

		WebAppInterface(Context context) {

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
		public void onQuestionDisplayed() {
			// when question is displayed and ready for interaction with user.
		}

		/**
		 * Gives the page script the server host so it can build its own request URLs.
		 */
		@JavascriptInterface
		public String getHost() {
			return Urls.getHost();
		}

		@JavascriptInterface
		public void stopAllAudio() {
			Log.d("@JavascriptInterface", "stopAllAudio");
			mMediaPlayerHelper.pauseAll();
		}

		/**
		 * Queues the speech request and reports the id busy at once; the response goes to
		 * handleTTSResponse and a failure reports an audio error.
		 */
		@JavascriptInterface
		public void playTTS(final String url, final String id) {
			addRequest(TextToSpeech.getTextToSpeechRequest(url, new Response.Listener<TextToSpeech>() {
				@Override
				public void onResponse(TextToSpeech response) {
					handleTTSResponse(id, response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("TTS error", "e", error);
					onAudioError(id);
				}
			}));
			onAudioBusy(id);
		}

		/**
		 * Plays the returned sound URL, with the host prepended, only when the response succeeded
		 * and the fragment is visible; any other outcome, including any exception, reports an
		 * audio error for the id.
		 */
		private void handleTTSResponse(String id, TextToSpeech response) {
			try {
				if (response.isSuccessful() && isVisible()) {
					mMediaPlayerHelper.play(Urls.prependHost(response.data.soundUrl), id);
				} else {
					onAudioError(id);
				}
			} catch (Exception e) {
				Log.e("TTS error", "e", e);
				onAudioError(id);
			}
		}
	}
	
	/**
	 * Each onAudio method forwards the id, quoted by jsString, to the script function of the same
	 * name.
	 */
	public void onAudioBusy(final String id) {
		run(String.format("onAudioBusy(%s)", jsString(id)));
	}
	
	public void onAudioError(final String id) {
		run(String.format("onAudioError(%s)", jsString(id)));
	}

	public void onAudioStopped(final String id) {
		run(String.format("onAudioStopped(%s)", jsString(id)));
	}
	
	/**
	 * If playback starts while the fragment is hidden, audio is paused and the script is told it
	 * stopped, so a hidden page stays silent.
	 */
	public void onAudioPlaying(final String id) {
		if (isVisible()) {
			run(String.format("onAudioPlaying(%s)", jsString(id)));
		} else {
			pauseAll();
			run(String.format("onAudioStopped(%s)", jsString(id)));
		}
	}
	
	
	/**
	 * Posting to the WebView runs each loadUrl on its thread in call order; before setupWebView
	 * this does nothing.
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
	 * Runs the commands in argument order, skipping null entries and unregistered method names.
	 */
	public void invoke(PendingInvoke... invokes) {
		for (final PendingInvoke invoke : invokes) {
			if (invoke != null) {
				InvokeableMethod invokeable = mInvokeableMap.get(invoke.method);
				if (invokeable != null) {
					invokeable.invoke(invoke);
				}
			}
		}
	}
	
	/**
	 * Enables script and file access, adds more file and content access on API levels above 15 and
	 * mixed content from Lollipop on, registers the clients and bridge, then loads the template
	 * with the server host as base URL so its relative URLs resolve there.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		final View view = getView();
		if (view != null) {
			mWebView = (WebView) view.findViewById(R.id.tenMarksWebView);
			
			final WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);

			webSettings.setSupportZoom(true); 
			
			boolean shouldSetPermissions = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
			if (shouldSetPermissions) {
				setPermissions(webSettings);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}

			mWebView.setWebViewClient(new AssignmentWebViewClient(getActivity().getAssets()));

			mWebView.setWebChromeClient(new AssignmentWebChromeClient());

			mAppInterface = new WebAppInterface(getActivity());
			mWebView.addJavascriptInterface(mAppInterface, "Android");
			
			final String html = AssetUtils.getHtmlStringForQuestionTemplate(getContext(), "html/question_template.html");
			mWebView.loadDataWithBaseURL(Urls.getHost(), html, "text/html", "UTF-8", null);
		}
	}

	/**
	 * Called only when SDK_INT is above ICE_CREAM_SANDWICH_MR1, matching the Jelly Bean target.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setPermissions(WebSettings webSettings) {
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setAllowContentAccess(true);
	}

	/**
	 * Receives decoded data from custom-scheme URLs and only logs it.
	 */
	public void respondToData(String urlData) {
		Log.d("@shouldOverrideUrlLoading", "urlData:" + urlData);
	}

	/**
	 * The row count is fixed when the adapter is built, and a null list gives 0 rows; getItemId
	 * returns each video's id, which the popup click handler uses.
	 */
	private static class VideoPopupAdapter extends BaseAdapter {
		final int totalVideos;
		final List<Video> arrVideos;
		Context context;
		LayoutInflater inflater;

		private VideoPopupAdapter(Context context, LayoutInflater inflater, List<Video> videos) {
			this.context = context;
			this.inflater = inflater;
			arrVideos = videos;
			totalVideos = arrVideos != null ? arrVideos.size() : 0;
		}

		@Override
		public int getCount() {
			return totalVideos;
		}

		@Override
		public Object getItem(int position) {
			return (position < totalVideos ? arrVideos.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return (position < totalVideos ? arrVideos.get(position).videoId : 0);
		}

		/**
		 * Inflates a row only when none is recycled and tags it with a holder, so reused rows skip
		 * the view lookup.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_video_popup, null);
				ViewHolder.setTag(convertView);
			}
			holder = (ViewHolder) convertView.getTag();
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

}
