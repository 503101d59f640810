/*
 * Robolectric tests for the games, math labs and game-play screens, each reached by logging in and
 * tapping a button on the dashboard's bottom bar. open registers a Volley request event listener
 * that feeds the instance fields: urls records every queued URL and open counts queued minus
 * finished requests, so settle can wait until the app's requests have all finished and tests can
 * check what was sent. play advances the main looper's clock to drive the game timers and delays,
 * and the dialog helpers idle the looper and then look up the games dialog by its tag. settle
 * relies on the listener, so it only waits for requests queued after open has run.
 */
package com.android.tenmarks.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.tenmarks.*;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.GameDataResponse;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.ui.GamesGenericDialog;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.widgets.keyboard.LatinKeyboardView;
import com.android.volley.Request;
import com.android.volley.RequestQueue.RequestEvent;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JUnit creates an instance per test, so the request counter and URL list start empty for each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /** Requests the app has queued and not yet finished. */
    private final AtomicInteger open = new AtomicInteger();
    /** The URLs of the requests it has queued. */
    private final List<String> urls = new CopyOnWriteArrayList<>();

    /** Logs in and opens a screen from the dashboard's bottom bar, counting the app's requests. */
    private <T extends Activity> T open(String user, String password, long room, int button, Class<T> type)
            throws Exception {
        TestSupport.logIn(user, password, room);
        ((TenMarksApplication) RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((r, e) -> {
            // Only queued events add a URL, so a request is recorded once however many events it
            // later sends.
            if (e == RequestEvent.REQUEST_QUEUED) {
                urls.add(r.getUrl());
            }
            // Queued adds one and finished takes one away; other events leave the count unchanged,
            // so the count is zero once every queued request has finished.
            open.addAndGet(e == RequestEvent.REQUEST_QUEUED ? 1 : e == RequestEvent.REQUEST_FINISHED ? -1 : 0);
        });
        // The dashboard is started with a MAIN/LAUNCHER intent, as from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get().findViewById(button).performClick();
        // Returns the activity the button click started, as the requested type.
        return TestSupport.startNext(type);
    }

    private void settle() throws InterruptedException {
        // Waits until the counter is back to zero, so no request the app queued is still pending.
        TestSupport.idleUntil(() -> open.get() == 0);
    }

    private static void play(long seconds) {
        // Runs every main-looper task that falls due within the given number of seconds, which is
        // how game clocks and delays are moved forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static WebView web(Activity a, int id) {
        // The web view is the first child of the container with this id.
        return (WebView) ((ViewGroup) a.findViewById(id)).getChildAt(0);
    }

    /**
     * The first visit to the labs dashboard also starts the intro video; this returns the labs
     * screen after checking that intent.
     */
    private MathLabsDashboardActivity openLabs(String user, String password, long room, String video) throws Exception {
        MathLabsDashboardActivity labs = open(user, password, room, R.id.math_labs_nav_button, MathLabsDashboardActivity.class);
        Intent intro = TestSupport.nextStarted();
        assertEquals(VideoActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("key_math_labs_intro", false));
        // The video suffix differs by account, "mshs" for one classroom and "elementary" for
        // another in the tests below.
        assertEquals("/tmbinary/videos/tm_lab_student_ftu_" + video + ".mp4", VideoHint.get(intro.getExtras()).url);
        return labs;
    }

    @Test
    public void labsListShowsEachLabsActionAndTheIntroOnlyOnce() throws Exception {
        HListView list = openLabs("ana", "apple1", 701, "mshs").findViewById(R.id.listView);
        // Three labs are listed, and their buttons show the labels for starting, continuing and
        // repeating a lab.
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
        String[] labels = {"Start Exploring", "Continue", "Explore Again"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], text(list.getChildAt(i).findViewById(R.id.btn_start_continue)));
        }
        // Opening the labs dashboard a second time starts nothing, so the intro is shown only
        // once.
        Robolectric.buildActivity(MathLabsDashboardActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyLabsListShowsItsMessage() throws Exception {
        View empty = openLabs("ben", "banana2", 703, "elementary").findViewById(android.R.id.empty);
        // The expected empty message for this account is the Spanish text.
        TestSupport.idleUntil(() -> text(empty.findViewById(R.id.msg)).equals(
                "No hay laboratorios de matemáticas en este momento."));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void mathLabOpensTheLabPageWithTheTokenAndTheKeyboardAnswersThePage() throws Exception {
        Activity login = TestSupport.logIn("ana", "apple1", 701);
        // Lab 42 without preview is launched from the activity returned by logIn.
        ActivityUtils.launchMathLab(login, 42, false);
        MathLabActivity lab = TestSupport.startNext(MathLabActivity.class);
        WebView web = web(lab, R.id.web_view_math_lab);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // With the query removed, the loaded URL is the token-login endpoint on the app's host.
        assertEquals(Urls.getHost() + "/tcsso/token_login", url.buildUpon().clearQuery().toString());
        assertEquals(LoginUtils.getAuthToken(lab), url.getQueryParameter("authToken"));
        // A non-preview lab opens at slide -1; the preview launch below opens the preview path at
        // slide 1.
        assertEquals("/student/math_labs/42/slide/-1?isMobileApp=true&v=414", url.getQueryParameter("next"));

        ((XWalkView.Bridge) shadowOf(web).getJavascriptInterface("Android")).showSoftInput(5);
        // The page's request to show the keyboard needs about 300 ms of looper time before the
        // keyboard is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        LatinKeyboardView keyboard = lab.findViewById(R.id.keyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertNotNull(keyboard.getKeyboard());
        // Back hides the keyboard (INVISIBLE) while the lab screen stays open.
        lab.onBackPressed();
        assertEquals(View.INVISIBLE, keyboard.getVisibility());

        ActivityUtils.launchMathLab(login, 43, true);
        url = Uri.parse(shadowOf(web(TestSupport.startNext(MathLabActivity.class), R.id.web_view_math_lab)).getLastLoadedUrl());
        assertEquals("/student/math_labs/preview/43/slide/1?isMobileApp=true&v=414", url.getQueryParameter("next"));
    }

    private GamesDashboardActivity openGames(String user, String password, long room) throws Exception {
        GamesDashboardActivity games = open(user, password, room, R.id.games, GamesDashboardActivity.class);
        // Waits for the games list and points to load, so tests start from a settled screen.
        settle();
        return games;
    }

    /**
     * Builds the adapter's row view for this position directly instead of reading a laid-out grid
     * child, so the text is read even if the grid has not been laid out.
     */
    private static String row(FragmentActivity a, int position, int id) {
        GridView grid = a.findViewById(R.id.games_grid);
        return text(grid.getAdapter().getView(position, null, grid).findViewById(id));
    }

    /** Taps a game and checks the title of the dialog it opens. */
    private static Dialog tap(FragmentActivity a, int position, String title) {
        ((GridView) a.findViewById(R.id.games_grid)).performItemClick(null, position, position);
        assertEquals(title, title(a));
        return dialog(a);
    }

    private static Dialog dialog(FragmentActivity a) {
        // Idling first lets a dialog shown by an earlier click commit before the lookup; null
        // means no games dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(GamesGenericDialog.GAMES_DIALOG);
        return f == null ? null : f.getDialog();
    }

    private static String title(FragmentActivity a) {
        // Throws NullPointerException when no games dialog is shown.
        return text(dialog(a).findViewById(R.id.title));
    }

    private static String clock(GamePlayActivity game) {
        // Spaces are removed so the assertions compare only the digits and colon.
        return text(game.findViewById(R.id.time)).replace(" ", "");
    }

    /** Plays the first game from the games screen: its page loads and, 5 s later, its clock starts. */
    private static GamePlayActivity playFirstGame(GamesDashboardActivity games) throws Exception {
        // Confirms the play dialog for the first game, which starts GamePlayActivity.
        tap(games, 0, "Play Number Dash").findViewById(R.id.yes).performClick();
        GamePlayActivity game = TestSupport.startNext(GamePlayActivity.class);
        WebView web = web(game, R.id.games_web_view);
        // The game page is loaded from the app's internal assets, in the folder for game id 1.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/internal_assets/assets/games/game-id-1/index.html"));
        // Reporting 50 % progress shows the progress frame; five seconds of looper time later it
        // is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertEquals(View.VISIBLE, game.findViewById(R.id.progressFrame).getVisibility());
        play(5);
        assertEquals(View.GONE, game.findViewById(R.id.progressFrame).getVisibility());
        return game;
    }

    @Test
    public void dashboardShowsEachGamesStateAndOffersToPlayOrBuy() throws Exception {
        GamesDashboardActivity games = openGames("ana", "apple1", 701);
        // The first game shows its remaining time, ending in " left".
        assertTrue(row(games, 0, android.R.id.text2).endsWith(" left"));
        // The second game is new and priced at 50 points for 10 minutes, the third is coming soon
        // and the fourth is locked.
        assertEquals("Fraction Pop (New!)", row(games, 1, android.R.id.text1));
        assertEquals("50 points = 10 minutes", row(games, 1, android.R.id.text2));
        assertEquals("Coming soon", row(games, 2, android.R.id.text2));
        assertEquals("Locked", row(games, 3, android.R.id.text2));

        // The locked dialog is dismissed with yes before the buy dialog is opened for the second
        // game.
        tap(games, 3, "Games Locked").findViewById(R.id.yes).performClick();
        Dialog buy = tap(games, 1, "Buy Fraction Pop");
        assertEquals(View.VISIBLE, buy.findViewById(R.id.spend_points).getVisibility());
        buy.findViewById(R.id.no).performClick();
        tap(games, 0, "Play Number Dash").findViewById(R.id.yes).performClick();
        Intent next = TestSupport.nextStarted();
        assertEquals(GamePlayActivity.class.getName(), next.getComponent().getClassName());
        // The play intent carries the chosen game as a GameData parcelable with game id 1.
        assertEquals(1, ((GameDataResponse.GameData) next.getParcelableExtra("game_data")).game.gameId);
    }

    @Test
    public void overflowRefreshReloadsTheGamesAndLogOutEndsTheSession() throws Exception {
        GamesDashboardActivity games = openGames("eve", "elm5", 701);
        TestSupport.overflow(games, R.id.refresh);
        // Right after the refresh, three requests are queued and unfinished.
        assertEquals(3, open.get());
        settle();
        TestSupport.overflow(games, R.id.logout);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // Logging out starts the login screen, finishes the games screen and clears the logged-in
        // state.
        assertTrue(games.isFinishing());
        assertFalse(LoginUtils.isLoggedIn(games));
    }

    /** ben has 15 s of the day left: reported at 10 s (then paused and resumed) and at 15 s. */
    @Test
    public void gameCountsDownPausesAndStopsWhenTheDaysTimeIsOut() throws Exception {
        GamePlayActivity game = playFirstGame(openGames("ben", "banana2", 702));
        View toggle = game.findViewById(R.id.play_pause);
        // The clock starts at 10:00; after 10 s and the settled report it shows 9:50.
        assertEquals("10:00", clock(game));
        play(10);
        settle();
        String clock = clock(game);
        assertEquals("9:50", clock);
        toggle.performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.pause).getVisibility());
        // While paused for 60 s the page is told to stop its background music and the clock does
        // not move.
        play(60);
        assertEquals("ig.soundHandler.stopBackgroundMusic()", shadowOf(web(game, R.id.games_web_view)).getLastEvaluatedJavascript());
        assertEquals(clock, clock(game));
        toggle.performClick();
        assertEquals(View.GONE, game.findViewById(R.id.pause).getVisibility());
        settle();
        // After resuming, 4 more seconds (14 s played) show no dialog; the 15th second ends the
        // day's time.
        play(4);
        assertNull(dialog(game));
        play(1);
        TestSupport.idleUntil(() -> dialog(game) != null);
        assertEquals("No Game Time Left Today", title(game));
        assertEquals(View.VISIBLE, game.findViewById(R.id.pause).getVisibility());
        clock = clock(game);
        // Once the time is out, the clock stays frozen while more time passes.
        play(5);
        assertEquals(clock, clock(game));
    }

    /** Lets the game's time (10 s or 20 s) run out and asks for the given package of time. */
    private void buyAtTimesUp(GamePlayActivity game, int qty) throws Exception {
        // The first 10 s and its report are settled before the next 10 s, so the time-up dialog
        // follows a handled report.
        play(10);
        settle();
        play(10);
        assertEquals("Game Time Used Up", title(game));
        ((Spinner) dialog(game).findViewById(R.id.points_spinner)).setSelection(qty - 1);
        // The spinner is zero-based, so package qty is at position qty - 1.
        dialog(game).findViewById(R.id.yes).performClick();
    }

    @Test
    public void usedUpTimeIsBoughtWithPointsAndANewClockStarts() throws Exception {
        GamesDashboardActivity games = openGames("ana", "apple1", 701);
        // The starting points are read from text such as "Points: 120", with the prefix removed.
        int points = Integer.parseInt(text(games.findViewById(R.id.num_points)).replace("Points: ", ""));
        GamePlayActivity game = playFirstGame(games);
        // Buying the second package sets the clock to 20:00.
        buyAtTimesUp(game, 2);
        TestSupport.idleUntil(() -> clock(game).equals("20:00"));
        // After the purchase the game is paused, so this toggle resumes it for 10 s.
        game.findViewById(R.id.play_pause).performClick();
        play(10);
        settle();

        // A new games dashboard reloads the points and the game's remaining time from the server.
        GamesDashboardActivity again = Robolectric.buildActivity(GamesDashboardActivity.class).setup().get();
        settle();
        // The second package cost 60 points, and 20:00 minus the 10 s played leaves "19:50 left".
        assertEquals("Points: " + (points - 60), text(again.findViewById(R.id.num_points)));
        assertEquals("19:50 left", row(again, 0, android.R.id.text2));
    }

    @Test
    public void tooFewPointsForTheTimeChosenShowTheNoPointsDialog() throws Exception {
        GamePlayActivity game = playFirstGame(openGames("gus", "grape6", 702));
        // This account cannot pay for the third package, so the no-points dialog appears instead
        // of a new clock.
        buyAtTimesUp(game, 3);
        TestSupport.idleUntil(() -> dialog(game) != null && "Not Enough Points".equals(title(game)));
    }

    /** Before any report is answered, dee's game runs out of time: its whole 10 s are reported. */
    @Test
    public void timeUpBeforeTheFirstReplyReportsTheSecondsPlayed() throws Exception {
        GamePlayActivity game = playFirstGame(openGames("dee", "dates4", 701));
        play(10);
        settle();
        // The list is cleared so the first URL queued after the click is the time-up report.
        urls.clear();
        dialog(game).findViewById(R.id.yes).performClick();
        // The URL is used as the assertion message so a failure shows what was sent.
        assertTrue(urls.get(0), urls.get(0).contains("secondsPlayed=10"));
    }

    /** Quitting before the first report is answered reports the 5 s played; its reply, which would end the process, is cancelled. */
    @Test
    public void quittingBeforeTheFirstReplyReportsTheSecondsPlayed() throws Exception {
        GamePlayActivity game = playFirstGame(openGames("eve", "elm5", 701));
        play(5);
        game.findViewById(R.id.close).performClick();
        assertEquals("Do you want to quit?", title(game));
        // Cleared so only the request made by quitting is counted.
        urls.clear();
        dialog(game).findViewById(R.id.yes).performClick();
        ((TenMarksApplication) RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll((Request<?> r) -> true);
        // Exactly one request is queued by quitting, and it reports 5 s.
        assertEquals(1, urls.size());
        assertTrue(urls.get(0), urls.get(0).contains("secondsPlayed=5"));
    }
}
