/*
 * Plays one video hint in a VideoView, with a seek bar, a play/pause button and optional
 * subtitles. The stream address is the host from Urls plus the hint's path, with ".mp4" added when
 * the path lacks it. Background tasks download and parse English and Spanish SRT caption files. A
 * Handler loop runs about every 200 ms: it updates the seek bar, holds playback inside the trim
 * window and shows the caption that covers the current position. A popup lists the caption
 * languages plus an "off" entry; a choice is stored as a preference and switches subtitles on or
 * off. onPause records the position and suspends the view; onResume seeks back, shows the loading
 * overlay and restarts the loop.
 */
package com.android.tenmarks.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.utils.Caption;
import com.android.tenmarks.utils.FormatSRT;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.TimedTextObject;
import com.android.tenmarks.utils.VideoUtils;
import com.android.tenmarks.utils.WindowUtils;
import com.android.tenmarks.widgets.ConeDrawable;
import com.android.tenmarks.widgets.FontButton;
import com.android.tenmarks.widgets.FontTextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fragment is its own listener for player errors and completion, seek bar drags, button clicks
 * and the dismissal of the language popup.
 */
public class VideoHintFragment extends Fragment
        implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, PopupWindow.OnDismissListener {
    private static final String TAG = "VideoHintFragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    public static final String KEY_TRIM_START = "trim_start";
    public static final String KEY_TRIM_END = "trim_end";
    public static final String KEY_VIDEO_POSITION = "video_pos";
    public static final String KEY_CC_ENABLED = "cc_enabled";

    /**
     * Drives both polling runnables, mProgressChecker and mVideoStartedChecker; onPause and
     * showErrorMessage remove all of its callbacks at once.
     */
    private final Handler mHandler = new Handler();

    private VideoHint mVideoHint;
    private VideoView mVideoView;
    private FontTextView mSubtitleText;
    private ImageView mBtnPlay;
    private SeekBar mSeekBar;
    private Button mBtnFullScreen;
    private View mPlayerView;
    private View mLoadingView, mLoadingBar;
    private FontTextView mLoadingMessage;
    /**
     * Trim bounds in milliseconds. An end of 0 means the end is not known yet, and setProgress
     * replaces it with the duration once the player reports one.
     */
    private int mTrimStartTime = 0;
    private int mTrimEndTime = 0;
    /**
     * Last known playback position in ms, written by setProgress and onPause. It is the seek
     * target in onResume and the threshold mVideoStartedChecker waits to pass.
     */
    private int mVideoPosition = 0;
    /**
     * Set only in onPause, so onResume restores the position only after a real pause and not on
     * the first resume.
     */
    private boolean mHasPaused = false;
    /**
     * Set in onError and only written to the log in onCompletion.
     */
    private boolean mOnVideoError = false;

    private FontButton mBtnCloseCaption = null;
    private FontTextView mTitleText;
    /**
     * Gates the subtitle lookup in setProgress. It is set true when any caption file loads and
     * false when the "off" entry is chosen.
     */
    private boolean mIsCloseCaptionEnabled = true;
    /**
     * Used to store seekbar progress
     */
    private int mChangedProgress = 0;
    /**
     * Parsed caption sets, null until a download parses. They are assigned on the AsyncTask worker
     * thread and read by the progress loop on the UI thread.
     */
    private TimedTextObject mTimedTextEnglishObject = null;
    private TimedTextObject mTimedTextEspanolObject = null;
    /**
     * Kept so onDestroy can cancel downloads that are still running.
     */
    private FetchEnglishCloseCaptionTask fetchEnCCTask = null;
    private FetchEspanolCloseCaptionTask fetchEsCCTask = null;
    /**
     * Language label as shown in the popup and stored by VideoUtils. setProgress compares it
     * against "English" and "español", and setCloseCaptionUi compares it against mLabelOff.
     */
    private String mSelectedLanguage;
    private PopupWindow mPopup = null;
    /**
     * Tracks whether the popup is open, so a second tap on the CC button closes it. onDismiss
     * resets it however the popup is closed.
     */
    private boolean isLanguagePopupShowing = false;
    /**
     * Text of the popup's "off" row. Used as the language value that means captions are disabled.
     */
    private String mLabelOff;

    private LayoutInflater mInflater = null;

    private int mSelectedLanguageIndex = 2;

    /**
     * Dismissed and cleared in onStop when set.
     */
    public ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            LogUtils.LOGD(TAG, "Args are null, no video url received...this is shameful, killing myself");
            getActivity().finish();
        }
        mVideoHint = VideoHint.get(args);

        if (null == mVideoHint) {
            LogUtils.LOGD(TAG, "No video url received...this is shameful, killing myself");
            getActivity().finish();
        }

        if (null != savedInstanceState) {
            LogUtils.LOGD(TAG, "inside onCreate for VideoHintFragment");
            mTrimStartTime = savedInstanceState.getInt(KEY_TRIM_START, 0);
            mTrimEndTime = savedInstanceState.getInt(KEY_TRIM_END, 0);
            mVideoPosition = savedInstanceState.getInt(KEY_VIDEO_POSITION, 0);
            mIsCloseCaptionEnabled = savedInstanceState.getBoolean(KEY_CC_ENABLED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPlayerView = view.findViewById(R.id.player_view);
        mVideoView = (VideoView) mPlayerView.findViewById(R.id.surfaceView);
        mSubtitleText = (FontTextView) mPlayerView.findViewById(R.id.subtitleText);
        mLoadingView = view.findViewById(R.id.progressFrame);
        mLoadingBar = view.findViewById(R.id.progressIndeterminateView);
        mLoadingMessage = (FontTextView) view.findViewById(R.id.errMessage);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Once prepared, polls every 500 ms until playback has really advanced, then fades
                // out the loading overlay.
                mHandler.postDelayed(mVideoStartedChecker, 500);
            }
        });

        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        Drawable seekThumb = getResources().getDrawable(
                R.drawable.ic_scrubber_knob);
        mSeekBar.setThumb(seekThumb);
        // Alpha 0 hides the scrubber knob while the bar can still be dragged.
        seekThumb.setAlpha(0);
        mSeekBar.setOnSeekBarChangeListener(this);

        mBtnPlay = (ImageView) view.findViewById(R.id.btnPlay);
        mBtnPlay.setOnClickListener(this);

        mBtnFullScreen = (Button) view.findViewById(R.id.btnFullScreen);
        mBtnFullScreen.setOnClickListener(this);

        mBtnCloseCaption = (FontButton) view.findViewById(R.id.btnCloseCaption);
        mBtnCloseCaption.setOnClickListener(this);
        mBtnCloseCaption.setEnabled(true);

        /**
         * Get Language preference for CC
         */
        mSelectedLanguage = VideoUtils.getLanguagePreference(getActivity());
        // Must be loaded before setCloseCaptionUi, which compares the stored language with this
        // label.
        mLabelOff = getString(R.string.video_close_caption_popup_label_off);
        LogUtils.LOGD(TAG, "mSelectedLanguage: " + mSelectedLanguage);
        setCloseCaptionUi();


        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);

        mTitleText = (FontTextView) view.findViewById(R.id.video_lesson_title);

        boolean isMathLabIntro = getArguments().getBoolean("key_math_labs_intro", false);

        if(!TextUtils.isEmpty(mVideoHint.title) && isMathLabIntro) {
            mTitleText.setText(mVideoHint.title);
        }

        // Splits on dots to test the extension. "videos/abc.mp4" gives ["videos/abc", "mp4"], so
        // nothing is added. "videos/abc" gives ["videos/abc"], so ".mp4" is appended. An input of
        // only dots yields an empty array, and the flag stays false.
        String [] arrFileName = mVideoHint.url.split("\\.");
        boolean isExtensionInPath = false;

        if(arrFileName.length > 0) {
            if (TextUtils.isEmpty(arrFileName[arrFileName.length - 1]) || !arrFileName[arrFileName.length - 1].equalsIgnoreCase("mp4")) {
                isExtensionInPath = false;
            } else {
                isExtensionInPath = true;
            }
        }

        // mVideoHint.url is taken as a path relative to Urls.getHost().
        String videoUrl = Urls.getHost() + mVideoHint.url + (isExtensionInPath ? "" : ".mp4");
        mVideoView.setVideoURI(Uri.parse(videoUrl));

        ImageView btnClose = (ImageView) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Only entries whose language code is "en" or "es" (case-insensitive) start a download,
        // each fetching captionUrl + ".srt". Other codes are skipped.
        if(mVideoHint.closeCaptioned) {
            /**
             * Fetch the close caption files for the available languages
             */
            for(VideoHint.CloseCaptionView ccView : mVideoHint.closeCaptionViews) {
                if (ccView.languageCode.equalsIgnoreCase("en")) {
                    fetchEnCCTask = new FetchEnglishCloseCaptionTask();
                    fetchEnCCTask.execute(ccView.captionUrl + ".srt");
                } else if (ccView.languageCode.equalsIgnoreCase("es")) {
                    fetchEsCCTask = new FetchEspanolCloseCaptionTask();
                    fetchEsCCTask.execute(ccView.captionUrl + ".srt");
                }
            }
        }

        playVideo();
    }

    @Override
    public void onDismiss() {
        // Called whenever the popup closes, including a tap outside it, so the open flag stays in
        // step with the window.
        isLanguagePopupShowing = false;
    }

    /**
     * Async Task which fetch English close captioned srt file
     */
    private class FetchEnglishCloseCaptionTask extends AsyncTask<String, Void, Void> {

        /**
         * Opens the caption URL, parses the stream with FormatSRT and stores the result. Any
         * failure is logged and leaves the English set null.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                URL captionUrl = new URL(params[0]);
                URLConnection urlConnection = captionUrl.openConnection();
                InputStream is = urlConnection.getInputStream();
                FormatSRT formatSRT = new FormatSRT();
                mTimedTextEnglishObject = formatSRT.parseFile("ccEnglish.srt", is);
            } catch (MalformedURLException muex) {
                LogUtils.LOGE(TAG, "Malformed srt url in video play back", muex);
            } catch (IOException ioex) {
                LogUtils.LOGE(TAG, "IOException in srt video play back", ioex);
            } catch (Exception ex) {
                LogUtils.LOGE(TAG, "Exception in srt video play back", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. If either language has loaded, it re-enables captions and
            // shows the CC button.
            super.onPostExecute(result);
            if( null != mTimedTextEnglishObject || null != mTimedTextEspanolObject) {
                mIsCloseCaptionEnabled = true;
                mBtnCloseCaption.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Async Task which fetch Espanol close captioned srt file
     */
    private class FetchEspanolCloseCaptionTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL captionUrl = new URL(params[0]);
                URLConnection urlConnection = captionUrl.openConnection();
                InputStream is = urlConnection.getInputStream();
                FormatSRT formatSRT = new FormatSRT();
                mTimedTextEspanolObject = formatSRT.parseFile("closecaptionespanol.srt", is);
            } catch (MalformedURLException muex) {
                LogUtils.LOGE(TAG, "Malformed srt url in video play back", muex);
            } catch (IOException ioex) {
                LogUtils.LOGE(TAG, "IOException in srt video play back", ioex);
            } catch (Exception ex) {
                LogUtils.LOGE(TAG, "Exception in srt video play back", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Same check as the English task, so whichever task finishes first with any loaded set
            // makes the CC button visible.
            super.onPostExecute(result);
            if( null != mTimedTextEspanolObject || null != mTimedTextEnglishObject) {
                mIsCloseCaptionEnabled = true;
                mBtnCloseCaption.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used to update UI with subtitles retrieved from srt file
     */
    public void onTimedText(final Caption timedText) {
        // A null caption hides the text with INVISIBLE, which keeps its layout space. Otherwise
        // the caption's content is rendered as HTML.
        if (timedText == null) {
            mSubtitleText.setVisibility(View.INVISIBLE);
        } else {
            mSubtitleText.setText(Html.fromHtml(timedText.content));
            mSubtitleText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHasPaused) {
            showProgress();
            mVideoView.seekTo(mVideoPosition);
            mVideoView.resume();
            mHasPaused = false;
        }
        mHandler.post(mProgressChecker);
    }

    @Override
    public void onPause() {
        // Callbacks are removed first so neither loop polls the suspended view. The position is
        // read before suspend() so onResume and the saved state have it.
        mHasPaused = true;
        mHandler.removeCallbacksAndMessages(null);
        mVideoPosition = mVideoView.getCurrentPosition();
        mVideoView.suspend();

        super.onPause();
    }

    @Override
    public void onStop() {
        if (null != mProgress) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops playback and cancels any caption download with interruption. It also dismisses an
        // open popup so it does not outlive the fragment.
        mVideoView.stopPlayback();
        /**
         * Cancel active Async Tasks
         */
        if (null != fetchEnCCTask) {
            fetchEnCCTask.cancel(true);
        }
        if (null != fetchEsCCTask) {
            fetchEsCCTask.cancel(true);
        }
        if (null != mPopup && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG,
                "Inside on saveInstanceState for VideoHintFragment");
        savedInstanceState.putInt(KEY_TRIM_START, mTrimStartTime);
        savedInstanceState.putInt(KEY_TRIM_END, mTrimEndTime);
        // Holds whatever the progress loop or onPause last recorded.
        savedInstanceState.putInt(KEY_VIDEO_POSITION, mVideoPosition);
        savedInstanceState.putBoolean(KEY_CC_ENABLED, mIsCloseCaptionEnabled);
        super.onSaveInstanceState(savedInstanceState);
    }

    private final Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            // Aligns the next tick to the next 200 ms step of playback time. At pos 1350, 1350 %
            // 200 = 150, so the delay is 50 ms; at pos 1400 the delay is 200 ms. It reschedules
            // itself until the handler's callbacks are removed.
            mHandler.postDelayed(mProgressChecker, 200 - (pos % 200));
        }
    };

    private final Runnable mVideoStartedChecker = new Runnable() {
        @Override
        public void run() {
            // Requires both playing and a position past mVideoPosition. After a resume at 30000
            // ms, for example, the overlay stays until playback passes 30000. Otherwise it checks
            // again in 500 ms.
            if (mVideoView.isPlaying()
                    && mVideoView.getCurrentPosition() > mVideoPosition) {
                hideProgressWithAnimation();
            } else {
                mHandler.postDelayed(mVideoStartedChecker, 500);
            }
        }
    };

    /**
     * Reads the player position, clamps it to the trim window, syncs the seek bar and updates the
     * subtitle. It returns the position so mProgressChecker can time its next tick.
     */
    private int setProgress() {
        mVideoPosition = mVideoView.getCurrentPosition();
        // With the default start of 0 this never triggers, because positions are not negative.
        if (mVideoPosition < mTrimStartTime) {
            mVideoView.seekTo(mTrimStartTime);
            mVideoPosition = mTrimStartTime;
        }
        // Reaching the end pauses playback, and a position beyond it is first pulled back to the
        // end. The check is skipped while the end is still 0. Once the duration is known (say
        // 60000), playback pauses on reaching 60000.
        if (mVideoPosition >= mTrimEndTime && mTrimEndTime > 0) {
            if (mVideoPosition > mTrimEndTime) {
                mVideoView.seekTo(mTrimEndTime);
                mVideoPosition = mTrimEndTime;
            }
            mVideoView.pause();
        }
        int duration = mVideoView.getDuration();
        // Sets the end only once: on a later call mTrimEndTime is no longer 0.
        if (duration > 0 && mTrimEndTime == 0) {
            mTrimEndTime = duration;
        }
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(mVideoPosition);

        // Subtitles are looked up only while playing, so a paused video keeps its last caption on
        // screen.
        if(mIsCloseCaptionEnabled && mVideoView.isPlaying()) {

            Collection<Caption> subtitles = null;

            /**
             * Updating subtitle object based upon selected language from settings
             */
            if(TextUtils.isEmpty(mSelectedLanguage)) {
                // nothing to generate
            } else if(mSelectedLanguage.equalsIgnoreCase("English")) {
                if (mTimedTextEnglishObject != null) {
                    subtitles = mTimedTextEnglishObject.captions.values();
                }
            } else if(mSelectedLanguage.equalsIgnoreCase("espa\u00f1ol")) {
                if (mTimedTextEspanolObject != null) {
                    subtitles = mTimedTextEspanolObject.captions.values();
                }
            }

            if (subtitles != null) {
                // Walks the captions in the collection's order and shows the first one whose
                // start..end contains the position. Each caption already ended hides the text
                // along the way. With captions 1000–3000 and 4000–6000: at 3500 the text is
                // hidden; at 5000 it is hidden, then the second caption is shown.
                for (Caption timedText : subtitles) {
                    if (mVideoPosition >= timedText.start.mseconds && mVideoPosition <= timedText.end.mseconds) {
                        onTimedText(timedText);
                        break;
                    } else if(mVideoPosition > timedText.end.mseconds) {
                        onTimedText(null);
                    }
                }
            }
        }
        return mVideoPosition;
    }

    /**
     * Sets the pause icon and does one progress update at once, without waiting for the next tick.
     */
    private void playVideo() {
        mVideoView.start();
        mBtnPlay.setImageResource(R.drawable.ic_video_pause);
        setProgress();
    }

    public void pauseVideo() {
        // Does nothing unless the view exists and is playing, so the icon only switches on a real
        // pause.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            mBtnPlay.setImageResource(R.drawable.ic_video_play);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.LOGD(TAG, "Inside onCompletionListener: "
                + mOnVideoError);
        // Only resets the icon. The progress loop keeps running.
        mBtnPlay.setImageResource(R.drawable.ic_video_play);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mOnVideoError = true;
        LogUtils.LOGE(TAG, "Error occurred while playing video with url: "
                + mVideoHint.url + " what: " + what + " extra: " + extra);
        showErrorMessage();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user changes are stored, so the programmatic setProgress calls of the progress
        // loop do not overwrite the dragged position.
        if (fromUser) {
            // Only drags by the user are stored. The progress loop's setProgress calls would
            // otherwise overwrite the dragged position.
            mChangedProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses playback when a drag starts. The drag's end does not restart it, so the user must
        // press play.
        pauseVideo();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the last dragged value, then refreshes the bar and subtitle at once.
        mVideoView.seekTo(mChangedProgress);
        LogUtils.LOGD(TAG, "onStopTrackingTouch, seeked video view to: " + mChangedProgress);
        setProgress();
    }

    @Override
    public void onClick(View v) {
        // The play button toggles between playing and paused; the CC button opens or closes the
        // language popup.
        if (v.getId() == R.id.btnPlay) {
            if (mVideoView.isPlaying()) {
                pauseVideo();
            } else {
                playVideo();
            }
        } else if(v.getId() == R.id.btnCloseCaption) {
            showCCLanguagePopup(v);
        }
    }

    private void setCloseCaptionUi() {
        Drawable ccBgDrawable;
        // mLabelOff is loaded in onViewCreated before the first call, so a stored "off" choice
        // shows the "off" icon and hides the subtitles.
        boolean flag = (!TextUtils.isEmpty(mSelectedLanguage) && mSelectedLanguage.equalsIgnoreCase(mLabelOff));
        // An empty or unset language counts as captions on.
        ccBgDrawable = getResources().getDrawable(flag
                                  ? R.drawable.ic_close_caption
                                  : R.drawable.ic_close_caption_on);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBtnCloseCaption.setBackground(ccBgDrawable);
        } else {
            mBtnCloseCaption.setBackgroundDrawable(ccBgDrawable);
        }

        // GONE removes the subtitle view from layout. VISIBLE lets onTimedText show or hide text
        // from then on.
        int i = (flag ? View.GONE : View.VISIBLE);

        mSubtitleText.setVisibility(i);
    }

    private void showCCLanguagePopup(final View ccButtonView) {

        // Toggle behavior: an open popup is closed; otherwise a new one is built and shown.
        if(null != mPopup && isLanguagePopupShowing) {
            mPopup.dismiss();
            isLanguagePopupShowing = false;
        } else {
            mInflater = LayoutInflater.from(getActivity());
            View popupView;

            String longestLanguageTitle = getLongestLanguageTitle();

            popupView  = mInflater.inflate(R.layout.layout_language_list_popup, null);
            ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);

            // Calculating width of popup
            View rowViewSample = mInflater.inflate(R.layout.row_language_popup, null);
            // Popup width is the sample row's natural width plus the longest language label's text
            // width and four times the padding dimension. For a 120 px row, 80 px of text and 10
            // px padding, the width is 120 + 80 + 40 = 240. The "off" label is not part of this
            // measure.
            rowViewSample.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int rowViewWidth = rowViewSample.getMeasuredWidth();
            final Rect bounds = new Rect();
            CheckedTextView tvTitle = ((CheckedTextView) rowViewSample.findViewById(R.id.title));
            TextPaint textPaint = tvTitle.getPaint();
            textPaint.getTextBounds(longestLanguageTitle, 0, longestLanguageTitle.length(), bounds);

            int paddingWidth = (int) (4 * getResources().getDimension(R.dimen.video_hint_popup_padding));
            int textWidth = bounds.width();
            int titleWidth = paddingWidth + textWidth;

            int bgPadding =  titleWidth;

            // Focusable popup with a transparent background; the visible shape comes from the
            // ConeDrawable set on its bg view.
            mPopup = new PopupWindow(popupView, bgPadding + rowViewWidth , ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopup.setAnimationStyle(android.R.style.Animation_Toast);
            mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            mLabelOff = getString(R.string.video_close_caption_popup_label_off);

            // Set adapter to list view
            LanguagePopupAdapter popupAdapter = new LanguagePopupAdapter(getActivity(), mInflater,mVideoHint.closeCaptionViews, mLabelOff);
            popupListView.setAdapter(popupAdapter);
            int selectedLanguageIndex = 0;

            /**
             * Highlighting Saved Language selection
             */
            if (!mSelectedLanguage.equalsIgnoreCase(mLabelOff)) {
                for (int i = 0; i < mVideoHint.closeCaptionViews.size(); i++) {
                    if (mVideoHint.closeCaptionViews.get(i).language
                            .equalsIgnoreCase(mSelectedLanguage)) {
                        selectedLanguageIndex = i;
                        popupListView.setItemChecked(selectedLanguageIndex, true);
                        break;
                    }
                }
            } else {
                selectedLanguageIndex = mVideoHint.closeCaptionViews.size();
                popupListView.setItemChecked(selectedLanguageIndex, true);
            }

            popupListView.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (view instanceof CheckedTextView) {
                        CheckedTextView checkedTextView = ((CheckedTextView) view);
                        if (checkedTextView != null) {
                            checkedTextView.toggle();
                            popupListView.setItemChecked(position, true);
                            // Reads the label at the clicked row from the adapter, then stores and
                            // applies it.
                            mSelectedLanguage = (String) popupListView.getItemAtPosition(position);

                            onLanguageSelected(mSelectedLanguage);
                        }
                    }
                }
            });
            mPopup.setOnDismissListener(this);
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));




            final Activity ac = getActivity();

            // Width and height of the popup; the height comes from measuring every adapter row.
            final int[] wh = new int[]{bgPadding + rowViewWidth, calculatePopupWindowHeight(popupListView, popupListView.getAdapter())};

            final Rect drawingBounds = WindowUtils.getDrawingBounds(ccButtonView);

            final Rect windowBounds = new Rect();
            final Window window = ac.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(windowBounds);

            // Simplifies to the button's right edge minus the popup width, which aligns the two
            // right edges. A button right of 700 with width 240 gives x = 460.
            final int x = windowBounds.right - wh[0] - (windowBounds.right - drawingBounds.right);
            // Places the popup's bottom at the button's top, directly above it.
            final int y = drawingBounds.top - wh[1];

            final int color = Color.argb(230, 0, 0, 0);

            final View bg = popupView.findViewById(R.id.bg);
            final int[] margins = WindowUtils.getMargins(drawingBounds, getActivity().getWindow(), wh);

            ConeDrawable coneDrawable = new ConeDrawable(getActivity(), color,
                    drawingBounds.left > margins[0] ? drawingBounds.left - margins[0] : 0, drawingBounds.width());
            coneDrawable.setCallback(popupView);
            bg.setBackgroundDrawable(coneDrawable);

            mPopup.showAtLocation(ccButtonView,Gravity.TOP|Gravity.LEFT, x, y);

            isLanguagePopupShowing = true;
        }
    }

    /**
     * Creates each row fresh, with no recycled view, measures it unconstrained and adds up the
     * heights, then adds the list's vertical margins and padding. Three 48 px rows with 8 px of
     * margin and 8 px of padding give 160. The list's layout params must be MarginLayoutParams, or
     * the cast fails.
     */
    private int calculatePopupWindowHeight(ListView listView, ListAdapter listAdapter) {
        int totalHeight = 0;
        int items = listAdapter != null ? listAdapter.getCount() : 0;

        for (int itemPos = 0; itemPos < items; itemPos++) {
            View listItem = listAdapter.getView(itemPos, null, listView);
            if (listItem != null) {
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        int totalVMargin = params.topMargin + params.bottomMargin;
        int totalVPadding = listView.getPaddingTop() + listView.getPaddingBottom();

        totalHeight += totalVMargin + totalVPadding;

        return totalHeight;
    }

    /**
     * Used to get longest prospective title for popup width calculation
     */
    private String getLongestLanguageTitle() {
        String longestTitle = "";
        int length = 0;

        for(VideoHint.CloseCaptionView ccView : mVideoHint.closeCaptionViews) {
            // The >= test makes the later entry win a tie. An empty list returns "", which adds
            // zero text width.
            if (ccView.language.length() >= length) {
                longestTitle = ccView.language;
                length = ccView.language.length();
            }
        }
        return longestTitle;
    }

    /**
     * Callback method listener for Language selected from popup
     */
    private void onLanguageSelected(String language) {

        /**
         * Saving language selection in shared preference
         */
        VideoUtils.setLanguagePreference(getActivity(), language);

        // Any label other than "off" turns captions on, including a label that has no matching
        // caption set.
        if(language.equalsIgnoreCase(mLabelOff)) {
            mIsCloseCaptionEnabled = false;
        } else {
            mIsCloseCaptionEnabled = true;
        }

        setCloseCaptionUi();

        if(null != getView()) {
            // Closes the popup after 100 ms, so the checked row stays on screen briefly. This is
            // skipped when the fragment has no view.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != mPopup && isLanguagePopupShowing) {
                        mPopup.dismiss();
                    }
                }
            }, 100);
        }
    }

    private void hideProgressWithAnimation() {
        // Stops the started checker first so it cannot fire again during the fade. The overlay
        // becomes GONE only when the fade ends.
        mHandler.removeCallbacks(mVideoStartedChecker);
        final int shortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        mLoadingView.animate().alpha(0f).setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
    }

    private void showProgress() {
        final int shortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        // Fades the overlay in. Visibility of the overlay and the spinner is set only when the
        // animation ends.
        mLoadingView.animate().alpha(1f).setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoadingBar.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void showErrorMessage() {
        // Shows the overlay at once with the error text and without the spinner. Removing all
        // handler callbacks stops both the progress loop and the started checker.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        mLoadingMessage.setVisibility(View.VISIBLE);
        // Remove all callbacks
        try {
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, "error in hiding video progress", ex);
        }
    }

    /**
     * Adapter used for CC language popup window
     */
    private static class LanguagePopupAdapter extends BaseAdapter {
        /**
         * Rows are the caption language names in list order, followed by the "off" label. The
         * count is fixed when the adapter is built.
         */
        private String labelOff;

        private static class ViewHolder {
            CheckedTextView title;

            /**
             * Stores the row's title view in the row's tag, so a recycled row skips the lookup.
             */
            public static void setTag(final View convertView) {
                final ViewHolder holder = new ViewHolder();
                holder.title = (CheckedTextView) convertView
                        .findViewById(R.id.title);
                convertView.setTag(holder);
            }
        }

        Context context;
        LayoutInflater inflater;
        final List<String> arrLanguages;
        final int totalVideos;

        private LanguagePopupAdapter(final Context context,
                                     final LayoutInflater inflater, final List<VideoHint.CloseCaptionView> ccLangs,
                                     final String ccOff) {
            this.context = context;
            this.inflater = inflater;
            this.labelOff = ccOff;

            arrLanguages = new ArrayList<String>(ccLangs.size() + 1);

            for (VideoHint.CloseCaptionView ccView : ccLangs) {
                arrLanguages.add(ccView.language);
            }

            arrLanguages.add(labelOff);

            totalVideos = (null != arrLanguages ? arrLanguages.size() : 0);
        }

        @Override
        public int getCount() {
            return totalVideos;
        }

        @Override
        public Object getItem(final int position) {
            // Positions past the last row return null instead of throwing.
            return position < totalVideos ? arrLanguages.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {

            // A new row is inflated only when there is no recycled view; either way the title is
            // set from the label at that position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_language_popup,
                        null);
                ViewHolder.setTag(convertView);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(arrLanguages.get(position));
            return convertView;
        }
    }

}
