/*
 * Loads one student's detailed results for an assignable id, turns each work result into a Bundle
 * page, and shows the current page inside a WebView that loads a local HTML question template. The
 * previous and next controls move mIndex through mPagesData. Each move pauses audio, then re-sends
 * the new page's question JSON, answers, status and localized labels to the template as
 * javascript: calls. The template calls back through the "Android" bridge when it is ready and to
 * request text-to-speech; MediaPlayerHelper callbacks report playback state back to matching
 * script functions. Hints, explanations, video hints and touch unblocking go to the hosting
 * activity, which must implement OnAssignmentCommandsListener. Fetched video hints are cached by
 * URL, and points are loaded separately for BTS16-or-after classrooms.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.DetailResultResponse;
import com.android.tenmarks.communication.responses.PointsAvailableResponse;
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
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.MediaPlayerHelper;
import com.android.tenmarks.utils.ResourceUtils;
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

/**
 * Implements OnDismissListener so the video popup clears mIsVideoPopupShowing however it is
 * closed, including outside touches.
 */
public class SolutionLookoutFragment extends ConnectedFragment
        implements PopupWindow.OnDismissListener {

    private static final String TAG = "SolutionLookoutFragment";
    private static final String EMPTY_STRING = "";
    /**
     * Set by initPagesData and cleared by the first pageChanged call after it, so the first page
     * move after a load skips the "startTimer" invoke.
     */
    private boolean isInitialLoad;
    /**
     * Result for the page at mIndex, rebuilt from that page's Bundle on every move;
     * setVideoAndHintLabels reads its counts.
     */
    private DetailResultResponse.DetailResultData.StudentWorkResult mStudentWorkResult;
    private long mAssignableId;
    /**
     * mIndex is the current position in mPagesData; mLastIndex is the page left by the latest
     * move. Both survive recreation through onSaveInstanceState.
     */
    private int mIndex, mLastIndex;
    private DetailResultResponse mDetailResultResponse;
    private OnAssignmentCommandsListener mAssignmentCommandsListener;
    /**
     * Keyed by the full video URL built in getOrFetchVideoUrl, so replaying the same video skips
     * the network request.
     */
    private Map<String, VideoHint> mVideoHintMap = new HashMap<String, VideoHint>();
    private NavigationHelper mNavHelper;
    private TextView mTitle, mOutOf;
    private Button mHints, mVideos, mNextButton;
    private View mEmptyView;
    private String mTitleString;
    private ImageView mTabNext, mTabPrevious;
    private Handler mHandler = new Handler();
    /**
     * Handlers looked up by the method name a PendingInvoke carries; only onCreate fills it, and
     * invoke skips names with no entry.
     */
    private Map<String, InvokeableMethod> mInvokeableMap = new HashMap<String, InvokeableMethod>();
    private PopupWindow mPopup = null;
    private LayoutInflater mInflater = null;
    /**
     * Lets a second tap on the videos button close an open popup instead of building a new one.
     */
    private boolean mIsVideoPopupShowing = false;
    private MediaPlayerHelper mMediaPlayerHelper;
    /**
     * Localized strings read once in onViewCreated and passed to the template through jsString in
     * handleOnJsReady.
     */
    private String mTemplateLabelBelowIsCorrectAnswer=null, mTemplateLabelPart=null;

    private WebView mWebView;
    /**
     * Decides which layout is inflated and whether points are requested and shown.
     */
    private boolean isSchoolYearBTS16OrAfter=false;
    private String mLanguageName="ENGLISH";
    private boolean isSpanish=false;
    private View mWebViewFrame;

    /**
     * One Bundle per student work result, in response order. It stays empty until a response
     * arrives, which showRetryIfRequired uses to tell whether content is already showing.
     */
    private List<Bundle> mPagesData = new ArrayList<Bundle>();

    /**
     * Keys read from the arguments are "AssignableId", "title" and "type"; the id must be nonzero
     * or the activity is finished.
     */
    public static SolutionLookoutFragment createInstance(Bundle data) {
        SolutionLookoutFragment f = new SolutionLookoutFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            if (args.containsKey("AssignableId")) {
                mAssignableId = args.getLong("AssignableId", 0);
            }
            if (args.containsKey("title")) {
                mTitleString = args.getString("title", EMPTY_STRING);
            }
        }
        // A missing id leaves mAssignableId at 0, which finishes the host activity. The rest of
        // onCreate still runs, so the handlers below are registered anyway.
        if (mAssignableId == 0) {
            getActivity().finish();
        }
        // "pauseTTS" pauses every player; "invokeAgain" pushes the page at mIndex to the template
        // again, ignoring the index the PendingInvoke carries.
        mInvokeableMap.put("pauseTTS", new InvokeableMethod() {
            @Override
            public void invoke(PendingInvoke pendingInvoke) {
                pauseAll();
            }
        });
        mInvokeableMap.put("invokeAgain", new InvokeableMethod() {
            @Override
            public void invoke(PendingInvoke i) {
                handleOnJsReady();
            }
        });
        mMediaPlayerHelper = MediaPlayerHelper.get();
        // The data string each callback receives is the origin passed to play(); it is forwarded
        // unchanged so the script can tell which element's audio changed state.
        mMediaPlayerHelper.setPlayerCallbacks(new MediaPlayerHelper.MediaPlayerCallbacks() {
            @Override
            public void onComplete(String url, String data) {
                onAudioStopped(data);
            }

            @Override
            public void onWorking(String url, String data) {
                onAudioBusy(data);
            }

            @Override
            public void onStarted(String url, String data) {
                onAudioPlaying(data);
            }

            @Override
            public void onError(String url, String data) {
                onAudioError(data);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Computed before inflation because it selects between the two layouts and later gates the
        // points request and updatePoints.
        isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
        View view = inflater.inflate(isSchoolYearBTS16OrAfter ? R.layout.fragment_view_solution : R.layout.fragment_solution_lookout, null);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, because hints, videos, explanations and touch unblocking all
        // go through this listener.
        if (!(activity instanceof OnAssignmentCommandsListener)) {
            throw new IllegalStateException(
                    activity.getClass().getName() + " must implement " + OnAssignmentCommandsListener.class.getName());
        }
        mAssignmentCommandsListener = (OnAssignmentCommandsListener) activity;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLanguageName= LoginUtils.getSelectedClassroomLanguageName(getActivity(),true);
        // isSpanish selects localized strings everywhere below and the language segment of
        // text-to-speech URLs.
        isSpanish=mLanguageName.equalsIgnoreCase("SPANISH");
        Button goBack = (Button) view.findViewById(R.id.go_back);
        goBack.setText(ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.go_back));
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        mEmptyView = view.findViewById(R.id.viewPagerEmptyView);
        mHints = (Button) view.findViewById(R.id.viewHints);
        mHints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHintsPressed(view);
            }
        });
        mVideos = (Button) view.findViewById(R.id.viewVideos);
        mVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVideosPressed(view);
            }
        });
        // Both counts show "(0)" until setVideoAndHintLabels fills in the real counts once data is
        // ready.
        mVideos.setText(String.format(ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.videos_count), "("+0+")"));
        mHints.setText(String.format(ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.hints_count), "("+0+")"));
        mTitle = (TextView) view.findViewById(R.id.title);
        mOutOf = (TextView) view.findViewById(R.id.outOf);
        mTitle.setText(mTitleString);
        Button viewExplanation = (Button) view.findViewById(R.id.viewExplanation);
        viewExplanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the result by mIndex at click time, so the explanation always matches
                // the page currently shown.
                DetailResultResponse.DetailResultData.StudentWorkResult studentWorkResult =
                        getStudentWorkResult(mIndex);
                if (studentWorkResult != null) {
                    if (mAssignmentCommandsListener!=null) {
                        mAssignmentCommandsListener.onShowExplanation(view, studentWorkResult, null);
                    }
                }
            }
        });
        mNextButton=(Button)view.findViewById(R.id.btn_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPressed();
            }
        });
        // The tab arrow and mNextButton share onNextPressed; updateNavigation hides both together
        // on the last page.
        mTabNext = (ImageView) view.findViewById(R.id.tab_next);
        mTabPrevious = (ImageView) view.findViewById(R.id.tab_prev);
        mTabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextPressed();
            }
        });
        mTabPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPreviousPressed();
            }
        });

        mTemplateLabelBelowIsCorrectAnswer=ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.html_template_message_below_is_correct_answer);
        mTemplateLabelPart=ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.html_template_label_part);

        // A fresh creation fetches from the server. A restored one reuses the saved response and
        // index and fetches only if no response had been saved.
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
        // Runs on every view creation, independent of whether results came from state or from the
        // network.
        requestPointsAtHand();
        Bundle args = getArguments();
        // The "type" argument defaults to "assignment". Any other value hides hints, videos and
        // the points module, though points are still requested.
        String from = "assignment";
        if (args != null) {
            from = args.getString("type", "assignment");
        }

        if ("assignment".equals(from)) {
            CloudUtils.setClouds(view.findViewById(R.id.clouds));
            mHints.setVisibility(View.VISIBLE);
            mVideos.setVisibility(View.VISIBLE);
            viewExplanation.setTextColor(Color.WHITE);
        } else {
            mHints.setVisibility(View.GONE);
            mVideos.setVisibility(View.GONE);
            viewExplanation.setTextColor(Color.WHITE);
            View pointsModule = view.findViewById(R.id.points_module);
            if (pointsModule != null) {
                pointsModule.setVisibility(View.GONE);
            }
        }
        // The card background marks whether this fragment is the visible page; setUserVisibleHint
        // swaps it on later changes.
        boolean isVisibleToUser = getUserVisibleHint();
        mWebViewFrame=view.findViewById(R.id.bg_card);
        if(mWebViewFrame!=null){
            mWebViewFrame.setBackgroundResource(isVisibleToUser?R.drawable.bg_assignment_main_card:R.drawable.bg_assignment_side_card);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("question.index", mIndex);
        outState.putInt("question.last.index", mLastIndex);
        outState.putSerializable("work.record.response", mDetailResultResponse);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending message on mHandler and pauses audio so nothing keeps playing in the
        // background.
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
     * Success stores the response and builds the UI through onReady. Failure, while the activity
     * is still attached, unblocks touch first; unless handleAuthError consumes the error, it then
     * shows the retry panel.
     */
    protected void initialize(long assignableId) {
        addRequest(DetailResultResponse.getRequest(assignableId, new Response.Listener<DetailResultResponse>() {
            @Override
            public void onResponse(final DetailResultResponse detailResultResponse) {
                mDetailResultResponse = detailResultResponse;
                onReady();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                FragmentActivity context = getActivity();
                if(context!=null){
                    volleyError.printStackTrace();
                    if(mAssignmentCommandsListener!=null){
                        mAssignmentCommandsListener.onUnblockTouch();
                    }
                    if(!handleAuthError(volleyError)) {
                        showRetryIfRequired(getErrorMessage(volleyError));
                    }
                }
            }
        }));
    }

    /**
     * Acts only while no pages are loaded, so a later failure, for example of the points request,
     * does not cover content already shown. Retry swaps the message for the progress view and
     * calls initialize again after 1000 ms.
     */
    public void showRetryIfRequired(String errMessage) {
        if (mPagesData.size() == 0) {
            final View view = mEmptyView;
            final View retryParent = view.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);
            final View progress = view.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);
            TextView msg = (TextView) view.findViewById(R.id.msg);
            msg.setText(errMessage);
            final View button1 = view.findViewById(R.id.button1);
            button1.setVisibility(View.VISIBLE);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progress.setVisibility(View.VISIBLE);
                    retryParent.setVisibility(View.INVISIBLE);
                    progress.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 initialize(mAssignableId);
                                             }
                                         }
                            , 1000);
                }
            });
        }
    }

    /**
     * Runs only when a next page exists; for 5 pages, index 4 does nothing. Pause and save run
     * against the old index before mIndex is incremented, then the template is refilled for the
     * new page and pageChanged refreshes the controls.
     */
    private void onNextPressed() {
        if (mIndex < mPagesData.size() - 1) {
            invoke(PendingInvoke.get(mIndex, "save"), PendingInvoke.get(mIndex, "pauseTTS"));
            final int lastPagePosition = mIndex;
            mLastIndex = lastPagePosition;
            Bundle nextPage = mPagesData.get(++mIndex);
            mStudentWorkResult = DetailResultResponse.DetailResultData.StudentWorkResult.get(nextPage);
            invoke(PendingInvoke.get(mIndex, "invokeAgain", null, null));
            pageChanged(mIndex);
        }
    }

    /**
     * Mirrors onNextPressed going backwards; at index 0 it only refreshes the navigation controls.
     */
    private void onPreviousPressed() {
        if (mIndex > 0) {
            invoke(PendingInvoke.get(mIndex, "save"), PendingInvoke.get(mIndex, "pauseTTS"));
            final int lastPagePosition = mIndex;
            mLastIndex = lastPagePosition;
            Bundle previousPage = mPagesData.get(--mIndex);
            mStudentWorkResult = DetailResultResponse.DetailResultData.StudentWorkResult.get(previousPage);
            invoke(PendingInvoke.get(mIndex, "invokeAgain", null, null));
            pageChanged(mIndex);
        } else {
            updateNavigation();
        }
    }

    /**
     * Sends the current question view as JSON, with 0 and false, to the host, which displays the
     * hints.
     */
    private void onHintsPressed(View view) {
        DetailResultResponse.DetailResultData.StudentWorkResult studentWorkResult = getStudentWorkResult(mIndex);
        if (studentWorkResult != null) {
            if (mAssignmentCommandsListener!=null) {
                mAssignmentCommandsListener.onShowHints(view, GsonUtils.toJson(studentWorkResult.questionView), 0, false);
            }
        }
    }

    /**
     * The row count is fixed when the adapter is built; a null list yields zero rows.
     */
    private static class VideoPopupAdapter extends BaseAdapter {
        final List<Video> arrVideos;
        final int totalVideos;
        Context context;
        LayoutInflater inflater;

        private VideoPopupAdapter(Context ctx, LayoutInflater inflater, List<Video> arrVideos) {
            this.context = ctx;
            this.inflater = inflater;
            this.arrVideos = arrVideos;
            this.totalVideos = (this.arrVideos != null ? this.arrVideos.size() : 0);
        }

        @Override
        public int getCount() {
            return totalVideos;
        }

        @Override
        public Object getItem(int pos) {
            Object toRet = null;
            // Positions at or past the count return null instead of reading the list.
            if (pos < totalVideos) {
                toRet = arrVideos.get(pos);
            }
            return toRet;
        }

        @Override
        public long getItemId(int pos) {
            long toRet = 0;
            // The row id is the videoId; showVideosList's click listener passes this id on, so a
            // row whose id is 0 plays nothing.
            if (pos < totalVideos) {
                toRet = arrVideos.get(pos).videoId;
            }
            return toRet;
        }

        /**
         * Reuses recycled rows; ViewHolder.setTag attaches the title view once, so later binds
         * skip findViewById.
         */
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.row_video_popup, null);
                ViewHolder.setTag(view);
            }
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.title.setText(arrVideos.get(pos).title);
            return view;
        }

        private static class ViewHolder {
            FontTextView title;
            public static void setTag(View view) {
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = (FontTextView) view.findViewById(R.id.title);
                view.setTag(viewHolder);
            }
        }
    }

    /**
     * Acts as a toggle. When opening, it requires a listener, a result and a non-null videos list.
     * Two or more videos open the picker popup, exactly one is fetched directly, and an empty list
     * shows a "no video" dialog. A null list does nothing at all.
     */
    private void onVideosPressed(View view) {
        if ((mPopup != null) && mIsVideoPopupShowing) {
            mPopup.dismiss();
            mIsVideoPopupShowing = false;
        } else {
            DetailResultResponse.DetailResultData.StudentWorkResult studentWorkResult = getStudentWorkResult(mIndex);
            if (mAssignmentCommandsListener!=null&&studentWorkResult != null
                    && studentWorkResult.questionView != null && studentWorkResult.questionView.videos != null) {
                mAssignmentCommandsListener.onShowVideosList(view);
                List<Video> arrVideos = studentWorkResult.questionView.videos;
                if ((arrVideos != null) && (arrVideos.size() > 0)) {
                    if (arrVideos.size() > 1) {
                        showVideosList(view, arrVideos);
                    } else {
                        getOrFetchVideoUrl(view, arrVideos.get(0).videoId, arrVideos.get(0).title);
                    }
                }else{
                    String noVideosStr=ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.fragment_solution_message_no_video_available);
                    DialogFragment textDialog = TextDialog.createInstance(noVideosStr);
                    textDialog.show(getFragmentManager(), "TextDialog");
                }
            }
        }
    }

    /**
     * Returns null when any level of the response is missing or the index is out of range; with 3
     * results, index 3 or -1 gives null.
     */
    private DetailResultResponse.DetailResultData.StudentWorkResult getStudentWorkResult(int studentWorkIndex) {
        DetailResultResponse.DetailResultData.StudentWorkResult toRet = null;
        if (mDetailResultResponse != null
          && mDetailResultResponse.data != null
          && mDetailResultResponse.data.studentWorkResults != null
          && studentWorkIndex>-1
          && studentWorkIndex<mDetailResultResponse.data.studentWorkResults.size()) {
            toRet = mDetailResultResponse.data.studentWorkResults.get(studentWorkIndex);
        }
        return toRet;
    }

    /**
     * The popup is sized to the longest title and is focusable with a transparent background, so
     * touches outside it dismiss it and onDismiss resets the flag.
     */
    private void showVideosList(final View clickedButton, List<Video> arrVideos) {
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

        VideoPopupAdapter listAdapter = new VideoPopupAdapter(getActivity(), mInflater, arrVideos);
        popupListView.setAdapter(listAdapter);
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopup.dismiss();
                mIsVideoPopupShowing = false;
                // Passes the adapter's row id, which is the videoId, with an empty title.
                getOrFetchVideoUrl(clickedButton, id, EMPTY_STRING);
            }
        });

        popupCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPopup != null) {
                    mPopup.dismiss();
                    mIsVideoPopupShowing = false;
                }
            }
        });

        mPopup.setOnDismissListener(this);
        // Measured with UNSPECIFIED specs to get the popup's natural height before it is placed.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        Activity ac = getActivity();
        int[] wh = new int[]{popUpWidth, popupView.getMeasuredHeight()};

        // Align the popup's right edge with the clicked button, just below it
        Rect sourceBounds = WindowUtils.getDrawingBounds(clickedButton);
        Rect windowBounds = new Rect();
        ac.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowBounds);
        // This reduces to sourceBounds.right minus the popup width; a button whose right edge is
        // at 900 with a 400-wide popup gives x = 500.
        int x = windowBounds.right - wh[0] - (windowBounds.right - sourceBounds.right);
        int y = sourceBounds.bottom;

        mPopup.showAtLocation(clickedButton, Gravity.LEFT | Gravity.TOP, x, y);
        mIsVideoPopupShowing = true;
    }

    /**
     * An id of 0 is ignored. A cached non-null hint plays at once, and a cached null entry is
     * removed without playing so the next tap fetches again. Otherwise a modal progress shows
     * while the hint is requested; it is hidden on success and failure alike, and only non-null
     * results are cached and played.
     */
    private void getOrFetchVideoUrl(final View view, long videoId, String videoTitle) {
        if (videoId != 0) {
            final String videoHintUrl = Urls.makeUri(String.format("/binary/video/%s", Long.toString(videoId))).
                    toString();
            if (mVideoHintMap.containsKey(videoHintUrl)) {
                VideoHint vHint = mVideoHintMap.get(videoHintUrl);
                if (vHint != null) {
                    playVideo(view, vHint);
                } else {
                    mVideoHintMap.remove(videoHintUrl);
                }
            } else {
                ModalProgress.show(getActivity(), ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.loader_popup_title), ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.loader_popup_title_working));
                addRequest(VideoHint.getVideoRequest(videoHintUrl, new Response.Listener<VideoHint>() {
                    @Override
                    public void onResponse(VideoHint vHint) {
                        ModalProgress.hide(getActivity());
                        if (vHint != null) {
                            mVideoHintMap.put(videoHintUrl, vHint);
                            playVideo(view, vHint);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ModalProgress.hide(getActivity());
                        onError(volleyError);
                    }
                }));
            }
        }
    }

    @Override
    public void onDismiss() {
        mIsVideoPopupShowing = false;
    }

    private void playVideo(final View clickedButton, VideoHint videoHint) {
        if(mAssignmentCommandsListener!=null){
            mAssignmentCommandsListener.onShowVideoHint(clickedButton, videoHint);
        }
    }

    /**
     * Pages must be built before the WebView loads, because the template's onJsReady call reads
     * mPagesData at mIndex. Navigation and labels also read the built pages, and touch is
     * unblocked only after all of this.
     */
    protected void onReady() {
        initPagesData();
        setupWebView();
        updateNavigation();
        setVideoAndHintLabels();
        if(mAssignmentCommandsListener!=null){
            mAssignmentCommandsListener.onUnblockTouch();
        }

    }

    /**
     * Does nothing until a response exists and it has at least one page. With 5 pages, index 0
     * shows next, hides previous and reads "1 / 5"; index 4 hides next and reads "5 / 5". Hints
     * are hidden on every refresh.
     */
    private void updateNavigation() {
        if (mDetailResultResponse != null) {
            final int rCount = mPagesData.size();
            if (rCount != 0) {
                final int rPosition = mIndex;
                final boolean bNextEnabled = rPosition < rCount - 1;
                mTabNext.setVisibility(bNextEnabled ? View.VISIBLE : View.INVISIBLE);
                mNextButton.setVisibility(bNextEnabled?View.VISIBLE:View.INVISIBLE);
                final boolean bPrevEnabled = rPosition > 0;
                mTabPrevious.setVisibility(bPrevEnabled ? View.VISIBLE : View.INVISIBLE);
                mOutOf.setText(String.valueOf(rPosition + 1) + " / " + rCount);
                if (mNavHelper != null) {
                    mNavHelper.adjustView(getView(), bNextEnabled, bPrevEnabled);
                }
                mAssignmentCommandsListener.onHideHints();
            }
        }
    }

    /**
     * Returns the Bundle at currentPage itself, or null once currentPage is past the end.
     */
    private Bundle getNextPageData(final int currentPage) {
        return ((currentPage < mPagesData.size()) ? mPagesData.get(currentPage) : null);
    }

    private Bundle getPreviousPageData(final int currentPage) {
        return ((currentPage > 0) ? mPagesData.get(mIndex) : null);
    }

    /**
     * Requires the response's data and studentWorkResults to be non-null. Each result writes
     * itself into a new Bundle through putSelf. The restored mIndex picks the current result when
     * it is in range.
     */
    private void initPagesData() {
        mPagesData.clear();
        for (DetailResultResponse.DetailResultData.StudentWorkResult studentWorkResult :
          mDetailResultResponse.data.studentWorkResults) {
            Bundle data = new Bundle();
            studentWorkResult.putSelf(data);
            mPagesData.add(data);
        }
        isInitialLoad=true;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mIndex < mPagesData.size()) {
            mStudentWorkResult = DetailResultResponse.DetailResultData.StudentWorkResult.get(
                    mPagesData.get(mIndex));
        }
    }

    /**
     * Runs only while attached and with a current result; null hint or video lists count as 0. For
     * example, 2 hints and no videos produce "(2)" and "(0)" inside the localized formats.
     */
    private void setVideoAndHintLabels() {
        if (isAdded() && mStudentWorkResult != null) {
            DetailResultResponse.DetailResultData.StudentWorkResult.QuestionView questionView = mStudentWorkResult.questionView;
            final int hintsSize = (questionView.hints != null) ? questionView.hints.size() : 0;
            final int videosSize = (questionView.videos != null) ? questionView.videos.size() : 0;
            mVideos.setText(String.format(ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.videos_count), "(" + videosSize + ")"));
            mHints.setText(String.format(ResourceUtils.getResourceString(getActivity(),isSpanish, R.string.hints_count), "(" + hintsSize + ")"));

        }
    }

    /**
     * Only request code 9999 is handled. OK fetches results if none are loaded yet, and cancel
     * finishes the activity if none are loaded; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9999:
                    if (mDetailResultResponse == null) {
                        initialize(mAssignableId);
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 9999:
                    if (mDetailResultResponse == null) {
                        getActivity().finish();
                    }
                    break;
            }
        }
    }

    /**
     * Sets the index, refreshes the controls and labels, then invokes "startTimer" on every change
     * except the first after a load.
     */
    public void pageChanged(int newPosition) {
        final int lastPosition = mLastIndex;
        mIndex=newPosition;
        updateNavigation();
        setVideoAndHintLabels();
        if (isInitialLoad) {
            isInitialLoad = false;
        } else {
            invoke(PendingInvoke.get(mIndex, "startTimer"));
        }
    }

    /**
     * mWebViewFrame is null before onViewCreated, so early calls only store the hint, and
     * onViewCreated applies the background.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser&&mWebView==null){
        }
        if(mWebViewFrame!=null){
            mWebViewFrame.setBackgroundResource(isVisibleToUser?R.drawable.bg_assignment_main_card:R.drawable.bg_assignment_side_card);
        }
    }

    private void pauseAll(){
        if(mMediaPlayerHelper!=null){
            mMediaPlayerHelper.pauseAll();
        }
    }

    private WebAppInterface mAppInterface;

    /**
     * Returns early when mIndex has no page, for example before any response. Each setter gets
     * JSON or a jsString-escaped literal, with null user answers sent as an empty list. The
     * closing "run()" comes last so the template renders only after every value is set.
     */
    private void handleOnJsReady(){
        if (mIndex >= mPagesData.size()) {
            return;
        }
        Bundle pagePreviousData = mPagesData.get(mIndex);
        DetailResultResponse.DetailResultData.StudentWorkResult studentWorkResult = DetailResultResponse.DetailResultData.StudentWorkResult.get(
                pagePreviousData);
        run(String.format("setQuestionJson(%s)", GsonUtils.toJson(studentWorkResult.questionView)));
        run(String.format("setUserAnswers(%s)", GsonUtils.toJson((studentWorkResult.userAnswers!=null)?studentWorkResult.userAnswers:Collections.EMPTY_LIST)));
        run(String.format("setAnswerStatus('%s')", jsString(studentWorkResult.answerStatus)));
        run(String.format("setPartsCorrect(%s)", GsonUtils.toJson(studentWorkResult.partsCorrect)));
        run(String.format("setDisplayAnswers(%s)", true));
        run(String.format("setHasResult(%s)", studentWorkResult.hasResult));
        run(String.format("setAnswerStatusString('%s')", jsString(ResourceUtils.getAnswerStatusCaption(getActivity(),studentWorkResult.answerStatus))));
        run(String.format("setBelowIsCorrectAnswerString('%s')", jsString(mTemplateLabelBelowIsCorrectAnswer)));
        run(String.format("setLabelPart('%s')", jsString(mTemplateLabelPart)));
        run("run()");
    }

    private static String jsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void onAudioBusy(String origin){
        run(String.format("onAudioBusy('%s')",jsString(origin)));
    }

    public void onAudioError(String origin){
        run(String.format("onAudioError('%s')",jsString(origin)));
    }

    public void onAudioStopped(String origin){
        run(String.format("onAudioStopped('%s')",jsString(origin)));
    }

    /**
     * Playback that starts while the fragment is hidden is paused at once and reported to the page
     * as stopped, keeping the page's state consistent with silence.
     */
    public void onAudioPlaying(String origin){
        if(isVisible()){
            run(String.format("onAudioPlaying('%s')",jsString(origin)));
        }else{
            pauseAll();
            run(String.format("onAudioStopped('%s')",jsString(origin)));
        }
    }


    /**
     * Does nothing until setupWebView has set mWebView. Posting moves loadUrl onto the view's
     * thread, and scripts run in the order they were posted.
     */
    public void run(final String scriptSrc) {
        if(mWebView!=null) {
            mWebView.post(new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + scriptSrc);
                }
            });

        }
    }

    /**
     * Runs handlers synchronously in argument order; null entries and names with no handler are
     * skipped.
     */
    public void invoke(PendingInvoke... ons){
        for(PendingInvoke on:ons) {
            if (on != null) {
                InvokeableMethod om = mInvokeableMap.get(on.method);
                if (om != null) {
                    om.invoke(on);
                }
            }
        }
    }

    /**
     * Needs the fragment's view, so it does nothing when called without one. It runs on every
     * onReady, so a retry or a restore reloads the template. The bridge is registered as "Android"
     * before the template loads, so template script can call it, and the host is the base URL for
     * the template's relative references.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        View parentView=getView();
        if(parentView!=null) {
            mWebView = (WebView) parentView.findViewById(R.id.tenMarksWebView);
            WebSettings webSettingsWebView = mWebView.getSettings();
            webSettingsWebView.setJavaScriptEnabled(true);
            webSettingsWebView.setAllowFileAccess(true);
            webSettingsWebView.setSupportZoom(true);
            int currentApiVersion = Build.VERSION.SDK_INT;
            if (currentApiVersion > 15) {
                setPermissions(webSettingsWebView);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettingsWebView.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }


            mWebView.setWebViewClient(new AssignmentWebViewClient(getActivity().getAssets()));
            mWebView.setWebChromeClient(new AssignmentWebChromeClient());
            mAppInterface = new WebAppInterface(getActivity());
            mWebView.addJavascriptInterface(mAppInterface, "Android");
            String templateHtml=AssetUtils.getHtmlStringForQuestionTemplate(getContext(),"html/question_template.html");
            mWebView.loadDataWithBaseURL(Urls.getHost(),templateHtml, "text/html", "UTF-8", null);
        }
    }

    /**
     * Called only when SDK_INT is above 15, matching the API 16 target.
     */
    @TargetApi(16)
    private void setPermissions(WebSettings webSettingsWebView) {
        webSettingsWebView.setAllowFileAccessFromFileURLs(true);
        webSettingsWebView.setAllowUniversalAccessFromFileURLs(true);
        webSettingsWebView.setAllowContentAccess(true);
    }

    public void respondToData(String urlData) {
        Log.d("@shouldOverrideUrlLoading", "urlData:" + urlData);
    }

    class AssignmentWebViewClient extends WebViewClient {
        final AssetManager mAssets;

        public AssignmentWebViewClient(AssetManager assetManager) {
            this.mAssets = assetManager;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,  url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Logs the page index with the error so failures can be matched to a question.
            Log.e(mIndex + ">>" + "onReceivedError", "errorCode:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String whitelist = "tenmarks://";
            try {
                if (url.startsWith(whitelist)) {

                    String urlData = URLDecoder.decode(url.substring(whitelist.length()), "UTF-8");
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

    private class AssignmentWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Routes page console output to the log, tagged with the page index; returning true
            // marks the message as handled.
            Log.w(mIndex + ">>" + "WebView", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Exposed to page script as "Android". Bridge methods are called on a WebView background
     * thread, which is why onJsReady posts to the WebView before touching UI or page state.
     */
    public class WebAppInterface {

        private CountDownLatch latch = null;

        WebAppInterface(Context c) {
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

        @JavascriptInterface
        public void onQuestionDisplayed(){

        }

        @JavascriptInterface
        public String getHost(){
            return Urls.getHost();
        }

        @JavascriptInterface
        public void stopAllAudio() {
            Log.d("@JavascriptInterface", "stopAllAudio");
            mMediaPlayerHelper.pauseAll();
        }

        /**
         * Appends the classroom language, so a base of "/tts/7" becomes "/tts/7/language/SPANISH".
         * The busy notice goes out right after the request is queued; the response later either
         * plays the sound or reports an error.
         */
        @JavascriptInterface
        public void playTTS(String urlTtsBase,final String origin) {
            String lang=isSpanish?"SPANISH":"ENGLISH";
            String ttsInitialUrl=urlTtsBase+"/language/"+lang;
            addRequest(TextToSpeech.getTextToSpeechRequest(ttsInitialUrl, new Response.Listener<TextToSpeech>() {
                @Override
                public void onResponse(TextToSpeech textToSpeech) {
                    handleTTSResponse(origin, textToSpeech);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("TTS error", "e", volleyError);
                    onAudioError(origin);
                }
            }));
            onAudioBusy(origin);
        }

        /**
         * Plays only when the response succeeded and the fragment is still visible, with the sound
         * URL resolved against the host. Any other outcome, including an exception such as missing
         * data, reports an audio error to the same origin.
         */
        private void handleTTSResponse(String origin, TextToSpeech textToSpeech) {
            try {
                if (textToSpeech.isSuccessful() && isVisible()) {
                    String ttsUrl = Urls.prependHost(textToSpeech.data.soundUrl);
                    mMediaPlayerHelper.play(ttsUrl, origin);
                } else {
                    onAudioError(origin);
                }
            } catch (Exception e) {
                Log.e("TTS error", "e", e);
                onAudioError(origin);
            }
        }
    }

    /**
     * Only BTS16-or-after classrooms ask for points. A failure goes through handleAuthError and
     * then showRetryIfRequired, which stays silent once pages are loaded.
     */
    private void requestPointsAtHand(){
        if(isSchoolYearBTS16OrAfter) {
            addRequest(PointsAvailableResponse.getPointsAvailableRequest(new Response.Listener<PointsAvailableResponse>() {
                @Override
                public void onResponse(PointsAvailableResponse pointsAvailableResponse) {
                    if (pointsAvailableResponse != null && pointsAvailableResponse.isSuccessful()) {
                        updatePoints(pointsAvailableResponse.data);
                    }
                }
            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            FragmentActivity context = getActivity();
                            if (context != null) {
                                if(!handleAuthError(volleyError)){
                                    showRetryIfRequired(getErrorMessage(volleyError));
                                }
                            }
                        }
                    }
            ));
        }
    }

    /**
     * Writes the count only when the view and its num_points field exist, so a late response after
     * the view is gone is dropped.
     */
    private void updatePoints(int points){
        if(isSchoolYearBTS16OrAfter) {
            View parentView = getView();
            if(parentView!=null){
                TextView numPoints = (TextView) parentView.findViewById(R.id.num_points);
                if(numPoints!=null){
                    numPoints.setText(String.valueOf(points));
                }
            }
        }
    }

}
