/*
 * Runs a timed web game inside a Crosswalk view, counting down the player's remaining seconds and
 * reporting play time to the server in batches. onCreate builds the countdown from the game data
 * in the arguments or from saved state, and onViewCreated wires the pause and close controls and
 * loads the game's local index page. Each timer tick may send a time-played report, and its reply
 * can shorten the reporting interval, stop play with a dialog or finish a pending close. Dialog
 * results are dispatched by request code in onActivityResult and lead either to a time purchase,
 * which rebuilds the timer, or to closing, which sends a final report, relaunches the dashboard
 * and exits the process. Pausing and resuming drive both the timer and the page's run loop and
 * music through injected JavaScript.
 */
package com.android.tenmarks.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.tenmarks.GamesDashboardActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.GameDataResponse;
import com.android.tenmarks.communication.responses.PurchaseTimeResponse;
import com.android.tenmarks.communication.responses.TimePlayedResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CountDownTimerWithPause;
import com.android.tenmarks.utils.GameUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class GamePlayFragment extends ConnectedFragment {

    private static final String TAG = "GamePlayFragment";

    /**
     * The %s takes the game id, so game 42 gives assets/games/game-id-42/index.html, which
     * setupWebView resolves to a file through Urls.getInternalAssetsFile.
     */
    private static final String ASSETS_PATH = "assets/games/game-id-%s/index.html";

    /**
     * Replaced by initCountDownTimer on first creation, on restore and after each purchase; its
     * elapsed time decides when periodic reports go out.
     */
    private CountDownTimerWithPause mCountDownTimer;
    private GameDataResponse.GameData mGameData;
    /**
     * Points balance from the arguments; it is compared with the game's basePrice to choose
     * dialogs, and a purchase lowers it by the points the server says were used.
     */
    private int mTotalPoints;

    private XWalkView xWalkWebView;

    /**
     * Bundle key for the timer's remaining milliseconds, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String KEY_TIMER_MILLIS = "timer_millis";

    /**
     * Reporting period in seconds, restored into requestInterval after each purchase.
     */
    private static final int STANDARD_REQUEST_TIME = 10;

    /**
     * Serves both as the tick period between reports and as the number of seconds each periodic
     * report claims. A server reply can lower it to the seconds left in the day, and
     * requestFinalTimePlayed overwrites it with the remainder since the last report.
     */
    private int requestInterval = STANDARD_REQUEST_TIME;
    /**
     * Seconds waiting to be sent; requestTimePlayed adds to it and clears it, and a failed report
     * puts its seconds back.
     */
    private int mTimePlayed = 0;

    /**
     * Set by startClosingProcess; once true, any reply to a time report, success or failure, ends
     * in closeGame.
     */
    private boolean isClosing;
    /**
     * Mirrors the server's hasTimeLeft flag and picks which value the final report sends.
     */
    private boolean isTimeLeft = true;

    private String mLanguageName = "ENGLISH";
    /**
     * Selects the Spanish variants of the progress messages shown by ModalProgress.
     */
    private boolean isSpanish = false;

    /**
     * The bundle is expected to hold a parcelable under "game_data" and an int under
     * "total_points", the keys onCreate reads.
     */
    public static GamePlayFragment createInstance(Bundle args) {
        GamePlayFragment gamesFragment = new GamePlayFragment();
        gamesFragment.setArguments(args);
        return gamesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both branches rely on game_data being in the arguments. On a recreate the values come
        // from the saved state rather than the arguments, so the remaining time carries over
        // instead of restarting.
        if (args != null && args.containsKey("game_data")) {
            if (savedInstanceState == null) {
                mGameData = (GameDataResponse.GameData) args.getParcelable("game_data");
                mTotalPoints = args.getInt("total_points");
                // Until the first report is answered, the game's time left is what it started with.
                mSecondsLeftForGame = mGameData.timeLeftInSeconds;

                // Locks the screen to landscape or portrait as the game requires, while still
                // letting the sensor flip within that orientation.
                getActivity().setRequestedOrientation(
                        mGameData.game.landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                // A game starting with 300 seconds left gets a 300000 ms countdown.
                initCountDownTimer(TimeUnit.SECONDS.toMillis(mGameData.timeLeftInSeconds));
            } else {
                mGameData = (GameDataResponse.GameData) savedInstanceState.getParcelable("game_data");
                mTotalPoints = savedInstanceState.getInt("total_points");
                // Restores the milliseconds saved in onSaveInstanceState, so play continues from
                // where it stopped rather than from the original allowance.
                initCountDownTimer(savedInstanceState.getLong(KEY_TIMER_MILLIS));
            }
        }
    }

    private TextView mTimeView;

    // Pause overlay
    private TextView mPauseView;
    private ProgressBar mProgressBar;
    private View mProgressFrame;

    private ToggleButton mPausePlay;

    /**
     * Server's count of seconds left for this game; the final report sends it when the timer is
     * spent or the server reported no time left.
     */
    private int mSecondsLeftForGame;

    /**
     * Spaces out the formatted time and draws a gray box behind each digit. Each digit becomes a
     * space, the digit and two spaces, and any other character is followed by one space; so an
     * input "1:05" becomes " 1  :  0   5  ". The span from i-1 to i+2 then covers the space
     * before, the digit and one space after, leaving a one-space gap between boxes.
     */
    private void setTimeView(long millis) {
        String time = GameUtils.formatTime(millis);

        StringBuilder sb = new StringBuilder();

        // Append with spaces so we can space out
        // the letters
        for (char c : time.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(" ").append(c).append("  ");
            } else {
                sb.append(c).append(" ");
            }
        }

        SpannableString text = new SpannableString(sb.toString());

        int length = sb.toString().length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) != ' ' && text.charAt(i) != ':') {
                text.setSpan(new BackgroundColorSpan(Color.GRAY), i - 1, i + 2, 0);
            }
        }

        mTimeView.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates with no parent root, so the layout's root parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_game_play, null);
    }

    /**
     * Each call replaces mCountDownTimer, so later reports, saved state and the displayed time all
     * follow the newest timer; create() has to be called on it before use.
     */
    private void initCountDownTimer(long millisOnTimer) {
        mCountDownTimer = getNewCountDownTimer(millisOnTimer);
        mCountDownTimer.create();
    }

    private CountDownTimerWithPause getNewCountDownTimer(long millisOnTimer) {
        // Ticks once per second over the given number of milliseconds.
        return new CountDownTimerWithPause(millisOnTimer, 1000L, false) {

            // Elapsed whole seconds on this timer, truncated, so 9999 ms gives 9.
            public int getTimePassedInSecs() {
                return (int) (timePassed() / 1000L);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    int secondsPlayed = getTimePassedInSecs();
                    // Skips the tick at zero elapsed seconds, which would otherwise pass the
                    // modulo test and report an empty interval.
                    if (secondsPlayed != 0) {
                        // requestInterval drops to 0 in requestFinalTimePlayed until a purchase
                        // resets it, which makes % throw. The catch keeps the clock going. With
                        // interval 10, reports go out at 10, 20 and 30 seconds of elapsed time,
                        // each for 10 seconds.
                        if (secondsPlayed % requestInterval == 0) {
                            requestTimePlayed(mGameData.game.gameId, requestInterval);
                        }
                    }
                } catch (ArithmeticException armEx) {
                    LogUtils.LOGE(TAG, "Arithmetic exception in Game Play", armEx);
                }

                // The display is refreshed on every tick, even when the report step threw.
                setTimeView(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setTimeView(0);
                // Strictly greater: with basePrice 50 and exactly 50 points the player gets the
                // USED_ALL_TIME dialog with code 1004, which can only close the game.
                final boolean hasPoints = mTotalPoints > mGameData.game.basePrice;

                // Stops the game loop and music before the dialog appears, so nothing plays behind
                // it.
                pauseGame();

                GamesGenericDialog dialog = new GamesGenericDialogBuilder()
                        .setDialogType(hasPoints ? GamesGenericDialog.Type.USED_TIME :
                                GamesGenericDialog.Type.USED_ALL_TIME)
                        .setGameInfo(mGameData.game)
                        .setCallingFragment(GamePlayFragment.this)
                        .setRequestCode(hasPoints ? 1000 : 1004)
                        .build();
                dialog.show(getFragmentManager(),"games_dialog");
            }
        };
    }

    /**
     * setChecked(true) on an unchecked toggle fires its change listener, which calls pauseGame
     * once more; that nested call finds the toggle already checked, so no further listener fires
     * and the remaining steps simply repeat.
     */
    private void pauseGame() {
        mPausePlay.setChecked(true);

        mCountDownTimer.pause();
        // Calls into the page's own script objects through run(), which queues the code on the
        // view rather than running it at once.
        run("ig.system.stopRunLoop()");
        run("ig.soundHandler.stopBackgroundMusic()");

        mPauseView.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of pauseGame: the toggle listener re-enters here once when the toggle was checked,
     * then the timer, run loop and music restart and the overlay hides.
     */
    private void resumeGame() {
        mPausePlay.setChecked(false);

        mCountDownTimer.resume();
        run("ig.system.startRunLoop()");
        run("ig.soundHandler.playBackgroundMusic()");

        mPauseView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLanguageName =  LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressFrame = view.findViewById(R.id.progressFrame);

        xWalkWebView = (XWalkView) view.findViewById(R.id.games_web_view);

        // Pausing before the quit dialog keeps the timer from counting while the player decides.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pauseGame();
                showClosingDialog();
            }

        });
        ToggleButton pausePlay = (ToggleButton) view.findViewById(R.id.play_pause);
        // Checked means paused; user taps and the programmatic setChecked calls in pauseGame and
        // resumeGame both arrive here.
        pausePlay.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pauseGame();
                } else {
                    resumeGame();
                }
            }
        });

        // Needs mGameData for the game id, so it depends on onCreate having found game_data.
        setupWebView(xWalkWebView);

        mTimeView = (TextView) view.findViewById(R.id.time);
        mPauseView = (TextView) view.findViewById(R.id.pause);
        // The same toggle as pausePlay; the fields are assigned after the listeners are set, and
        // those listeners and the page callbacks only use them later, from clicks or page loads.
        mPausePlay = (ToggleButton) view.findViewById(R.id.play_pause);

        // Shows the timer's totalCountdown value before the first tick arrives.
        setTimeView(mCountDownTimer.totalCountdown());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written only once a timer exists, meaning game data was found in onCreate.
        if (mCountDownTimer != null) {
            outState.putParcelable("game_data", mGameData);
            outState.putInt("total_points", mTotalPoints);

            // Save how much time is left
            GameUtils.formatTime(mCountDownTimer.timeLeft());
            // Read back in onCreate's restore branch to rebuild the timer.
            outState.putLong(KEY_TIMER_MILLIS, mCountDownTimer.timeLeft());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Back is handled like the close button: pause first, then the quit dialog with request code
     * 1002.
     */
    public void onBackPressed() {
        pauseGame();
        showClosingDialog();
    }

    /**
     * A positive answer to this dialog comes back as code 1002 and starts the closing process.
     */
    private void showClosingDialog() {
        GamesGenericDialog dialog = new GamesGenericDialogBuilder()
                .setDialogType(GamesGenericDialog.Type.QUIT_GAME)
                .setGameInfo(mGameData.game)
                .setCallingFragment(this)
                .setRequestCode(1002)
                .build();
        dialog.show(getFragmentManager(), "games_dialog");
    }

    /**
     * The game is a local HTML page loaded through a file URI, so JavaScript, DOM storage and file
     * access are turned on. On Jelly Bean and later, pages from file URLs may also read other
     * files and reach any origin.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(XWalkView webView) {

        XWalkSettings xWalkSettings = webView.getSettings();

        xWalkSettings.setLoadWithOverviewMode(true);
        xWalkSettings.setDomStorageEnabled(true);
        xWalkSettings.setJavaScriptEnabled(true);
        xWalkSettings.setAllowFileAccess(true);
        xWalkSettings.setAllowContentAccess(true);
        xWalkSettings.setInitialPageScale(100f);
        xWalkSettings.setUseWideViewPort(true);
        xWalkSettings.setBuiltInZoomControls(false);
        xWalkSettings.setSupportZoom(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            xWalkSettings.setAllowFileAccessFromFileURLs(true);
            xWalkSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // Uses the Android WebSettings constant to skip the cache, so each load reads the page and
        // its resources afresh.
        xWalkSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Load the game's index page
        File fileToLoad = Urls.getInternalAssetsFile(getActivity(),
                String.format(ASSETS_PATH, mGameData.game.gameId));

        // The resource client intercepts bridge URLs and tracks loading progress; the UI client
        // sends the page's console output to the log.
        webView.setResourceClient(new GamesWebViewClient(xWalkWebView));
        webView.setUIClient(new GamesWebChromeClient(xWalkWebView));

        webView.load(Uri.fromFile(fileToLoad).toString(), null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setPermissions(WebSettings webSettings) {
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
    }

    /**
     * Respond to string sent from game
     */
    public boolean respondToData(String urlData) {
        boolean consumed = false;

        // For now the only thing it responds to is home
        if (urlData.equalsIgnoreCase("/home")) {
            consumed = true;
            getActivity().finish();
            ActivityUtils.launchMyWork(getActivity());
        }

        return consumed;
    }

    private class GamesWebViewClient extends XWalkResourceClient {

        public GamesWebViewClient(XWalkView view) {
            super(view);
        }

        /**
         * If a url starts with the host, what follows is decoded
         * and handed to respondToData()
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            // For a url equal to the host followed by "%2Fhome", the remainder "%2Fhome" decodes
            // to "/home" and is consumed. A malformed percent escape throws
            // IllegalArgumentException, which is caught, and the view then loads the URL normally.
            String bridgeUrl = Urls.getHost();
            try {
                if (url.startsWith(bridgeUrl)) {
                    String urlData = URLDecoder.decode(
                            url.substring(bridgeUrl.length()), "UTF-8");
                    return respondToData(urlData);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            // Hides the loading frame as soon as the page has finished.
            mProgressFrame.setVisibility(View.GONE);
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            super.onProgressChanged(view, progressInPercent);

            // For progress between 1 and 99 the frame is shown only while the bar is
            // indeterminate, and since the bar stays indeterminate, each such update posts another
            // 5-second runnable. That runnable hides the frame, resumes the timer unless the
            // player has paused, and re-enables the toggle.
            if (progressInPercent > 0 && progressInPercent < 100) {
                if (mProgressBar.isIndeterminate()) {
                    mProgressFrame.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mProgressBar.setIndeterminate(true);
                    mProgressFrame.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mProgressFrame.setVisibility(View.GONE);
                            if (!mPausePlay.isChecked()) {
                                // Checking the toggle first means a pause the player chose during
                                // loading is not overridden.
                                mCountDownTimer.resume();
                            }
                            mPausePlay.setEnabled(true);
                        }
                    }, 5000L);
                }
            } else if (progressInPercent >= 100) {
                mProgressFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Output console messages to logcat
     *
     */
    private class GamesWebChromeClient extends XWalkUIClient {

        public GamesWebChromeClient(XWalkView view) {
            super(view);
        }

        /**
         * Returning true marks the message as handled after it has been logged as a warning.
         */
        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber,
                String sourceId, ConsoleMessageType messageType) {
            LogUtils.LOGW("WebView", message + " -- From line " + lineNumber + " of " + sourceId);

            return true;
        }
    }

    /**
     * The modal is shown only while attached, but the flag and the final report happen in every
     * case; the reply to that report then calls closeGame.
     */
    private void startClosingProcess() {
        if (isAdded()) {
            ModalProgress.show(getActivity(),
                    ResourceUtils.getResourceString(getActivity(), isSpanish,
                            R.string.fragment_game_play_label_progress_closing), "", -1);
        }
        isClosing = true;
        requestFinalTimePlayed();
    }

    private void requestFinalTimePlayed() {
        try {
            // Seconds played since the last periodic report: with 37 seconds elapsed and interval
            // 10, ticks already sent 10, 20 and 30, so the final report claims 7. At exactly 40 it
            // is 0.
            requestInterval = (int) ((mCountDownTimer.timePassed() / 1000L) % requestInterval);
        } catch (ArithmeticException arme) {
            LogUtils.LOGE(TAG, "Arithmetic Exception in calculating requestInterval", arme);
        }

        // Sends the remainder while the timer still runs and the server has reported time left;
        // otherwise it sends the server's seconds left for the game.
        if ((mCountDownTimer.timeLeft() != 0) && isTimeLeft) {
            requestTimePlayed(mGameData.game.gameId, requestInterval);
        } else {
            requestTimePlayed(mGameData.game.gameId, mSecondsLeftForGame);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match those set on the dialogs: 1000 offers more time, 1002 is quit, 1003
        // is out of daily time, 1004 means no points, 1005 is a failed purchase.
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    // User wants to resume with points
                    requestFinalTimePlayed();

                    if (mTotalPoints < mGameData.game.basePrice) {
                        GamesGenericDialog.showItself(getFragmentManager(),
                                GamesGenericDialog.Type.NO_POINTS);
                    } else {
                        // Missing extra yields 0 seconds requested.
                        int timeToPurchase = data.getIntExtra("time_to_purchase", 0);
                        requestGameTime(mGameData.game.gameId,
                                mGameData.game.pricePackageId, timeToPurchase);
                    }
                } else {
                    // Declining more time closes the game.
                    startClosingProcess();
                }
                break;
            // Close request
            case 1002:
            // Used up all time
            case 1003:
            // Zero points left
            case 1004:
            // Warning dialog - used all points
            case 1005:
            case 9999:
                // Only OK closes; any other result leaves the game paused until the player resumes
                // it.
                if (resultCode == Activity.RESULT_OK) {
                    startClosingProcess();
                }
                break;
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        // The game is paused whenever the fragment leaves the foreground; nothing resumes it
        // automatically, so the player restarts it with the toggle.
        pauseGame();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (xWalkWebView != null) {
            // Loading a blank page replaces the game page, which stops its sound before the timer
            // is canceled and the process ends.
            xWalkWebView.load("about:blank", null); // Stop the WebView Music
        }

        mCountDownTimer.cancel();
        super.onDestroy();
        System.exit(0);
    }

    /**
     * Runs Javascript in the game view
     * @param scriptSrc String Javascript string script
     */
    public void run(final String scriptSrc) {
        if (xWalkWebView != null) {
            xWalkWebView.post(new Runnable() {

                @Override
                public void run() {
                    xWalkWebView.load("javascript:" + scriptSrc, null);
                }

            });
        }
    }

    /**
     * Reached from a time-report reply once isClosing is set. It stops the timer, drops the modal,
     * sends the dashboard intent and then ends the process.
     */
    private void closeGame() {
        mCountDownTimer.cancel();

        // Our request is complete - give back control
        ModalProgress.hide(getActivity());

        // Go back to Games dashboard
        openAppDefaultProcess();

        // Kill the game
        System.exit(0);
    }


    /**
     * Relaunch the games dashboard
     */
    private void openAppDefaultProcess() {
        // Builds a back stack of the dashboard's declared parents followed by the dashboard itself
        // and sends it as a one-shot PendingIntent right away; a canceled intent is only printed.
        Intent resultIntent = new Intent(getActivity(), GamesDashboardActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        stackBuilder.addParentStack(GamesDashboardActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        try {
            resultPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void requestTimePlayed(int gameId, int timePlayed) {
        // Seconds accumulate here and are cleared once sent. A failed report adds its seconds back
        // into the next one instead of losing them.
        mTimePlayed += timePlayed;
        // If a previous 10-second report failed and 10 more seconds are reported now, this request
        // carries 20.
        final int reported = mTimePlayed;
        mTimePlayed = 0;

        addRequest(TimePlayedResponse.getTimePlayedRequest(gameId, reported,
                new Response.Listener<TimePlayedResponse>() {

                    @Override
                    public void onResponse(TimePlayedResponse response) {
                        // The reported seconds have been counted by the server.
                        // set the sessions and day time passed
                        mSecondsLeftForGame = response.data.secondsLeftForGame;
                        // set to boolean to determine type of final request


                        isTimeLeft = response.data.hasTimeLeft;

                        // Drives the checks below: closing comes first, then an exhausted day,
                        // then a day with less time left than the interval.
                        int secondsLeftForDay = response.data.secondsLeftForDay;

                        // If we're in the middle of quitting
                        if (isClosing) {
                            // A pending close overrides the daily-limit checks.
                            closeGame();
                        } else if (secondsLeftForDay <= 0) {
                            // Timer done, pause game,
                            // inform the user
                            pauseGame();

                            // A positive answer comes back as code 1003 and closes the game.
                            GamesGenericDialog dialog = new GamesGenericDialogBuilder()
                                    .setDialogType(GamesGenericDialog.Type.OUT_OF_TIME)
                                    .setGameInfo(mGameData.game)
                                    .setCallingFragment(GamePlayFragment.this)
                                    .setRequestCode(1003)
                                    .build();
                            dialog.show(getFragmentManager(),"games_dialog");
                        } else if (secondsLeftForDay < requestInterval) {
                            // If time remaining is less than the request interval
                            // Set it to the time left in the day (for next request)
                            requestInterval = secondsLeftForDay;
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(TAG, "Error in updating time played.", error);
                        // Puts the unsent seconds back for the next report; when closing,
                        // closeGame still runs, so they are not sent again.
                        mTimePlayed += reported;
                        // Keep attempting to regulate time and
                        // decide on full game termination based on response

                        if (isClosing) {
                            closeGame();
                        }

                        // handleAuthError comes from ConnectedFragment; when it returns true the
                        // process exits.
                        if (handleAuthError(error)) {
                            System.exit(0);
                        }
                    }

                }));
    }

    /**
     * Shows a progress modal while attached, then asks the server to buy timeQty seconds of play
     * for the given price package.
     */
    private void requestGameTime(int gameId, int packageId, int timeQty) {
        if (isAdded()) {
            ModalProgress.show(getActivity(), ResourceUtils.getResourceString(getActivity(), isSpanish,
                    R.string.fragment_game_play_label_progress_buying), "", -1);
        }

        addRequest(PurchaseTimeResponse.getPurchaseTimeRequest(gameId, packageId, timeQty,
                new Response.Listener<PurchaseTimeResponse>() {

                    @Override
                    public void onResponse(PurchaseTimeResponse response) {
                        try{
                            // No purchase data shows the NO_POINTS dialog with code 1005, whose
                            // positive answer closes the game.
                            if (response.data == null) {
                                GamesGenericDialog dialog = new GamesGenericDialogBuilder()
                                        .setDialogType(GamesGenericDialog.Type.NO_POINTS)
                                        .setCallingFragment(GamePlayFragment.this)
                                        .setRequestCode(1005)
                                        .build();
                                dialog.show(getFragmentManager(),"games_dialog");

                                return;
                            }

                            PurchaseTimeResponse.TenMarketPurchase tenMarketPurchase = response.data.tenMarketPurchase;

                            // Set the current points
                            mTotalPoints -= tenMarketPurchase.pointsUsed;

                            // Get time from response, restart timer
                            mGameData.timeLeftInSeconds = tenMarketPurchase.timePurchasedSeconds;
                            // Restores the 10-second period, since the new timer counts its own
                            // elapsed time from the start.
                            requestInterval = STANDARD_REQUEST_TIME;

                            // Buying 600 seconds gives a fresh 600000 ms timer that replaces the
                            // old one.
                            initCountDownTimer(TimeUnit.SECONDS.toMillis(mGameData.timeLeftInSeconds));

                            // Shows the purchased time right away instead of waiting for the first
                            // tick.
                            setTimeView(mGameData.timeLeftInSeconds * 1000L);
                        } finally {
                            // Runs on every path, including the early return for missing data.
                            ModalProgress.hide(getActivity());
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hides the modal first; an auth error then ends the process, and any
                        // other error goes to onError.
                        ModalProgress.hide(getActivity());
                        if (handleAuthError(error)) {
                            System.exit(0);
                        } else {
                            onError(error);
                        }
                    }

                }));
    }
}
