/*
 * Robolectric tests for the helpers on a question screen: hints, the graded explanation, videos
 * with captions, read-aloud sound, the scratch pad with its saving and upload, and the math
 * keyboard. open logs in, opens a worksheet from the dashboard and fills the instance fields with
 * the question activity, its web view and the list of scripts run in it, so every test calls open
 * first. The page's own script is played by invoking methods on the "Android" bridge object by
 * reflection (call), and the app's answers are read back as the scripts it ran in the web view.
 * Most actions are followed by idling the main looper so posted work runs before the assertions.
 */
package com.android.tenmarks.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.tenmarks.*;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.services.AttachScratchPaperService;
import com.android.tenmarks.ui.keyboard.*;
import com.android.tenmarks.ui.worksheet.AssignmentLookoutFragment;
import com.android.tenmarks.utils.VideoUtils;
import com.android.tenmarks.widgets.keyboard.LatinKeyboardView;
import com.google.common.collect.Lists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helpers over a question, opened from dee's worksheets (a student only these tests use). */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Set by open to the question activity started from the dashboard.
     */
    AssignmentLookoutActivity a;
    WebView page;
    /**
     * Scripts run in the question page; the tests rely on this list growing as the app runs more
     * scripts after open.
     */
    List<String> js;

    /** The scripts the app ran in this web view, without their javascript: scheme. */
    static List<String> scripts(WebView v) {
        // Drops everything up to the first colon, so "javascript:setUserAnswers([\"3\"])" becomes
        // "setUserAnswers([\"3\"])"; Lists.transform gives a lazy view, not a copy.
        return Lists.transform(PageScripts.of(v), u -> u.substring(u.indexOf(':') + 1));
    }

    /** Calls the page's bridge as its script would; returns the scripts the app then ran. */
    static List<String> call(WebView v, String method, Object... args) throws Exception {
        Object bridge = shadowOf(v).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                int from = scripts(v).size();
                m.invoke(bridge, args);
                idle();
                // The new scripts are copied into an ArrayList so later scripts do not change the
                // returned list.
                return new ArrayList<>(scripts(v).subList(from, scripts(v).size()));
            }
        }
        // Reached when no bridge method matches both the name and the number of arguments.
        throw new NoSuchMethodException(method);
    }

    static void idle() throws Exception {
        // The condition is already true, so this only performs the idling idleUntil does before
        // checking it.
        TestSupport.idleUntil(() -> true);
    }

    void open(String title) throws Exception {
        // Classroom 701 with this account gives the worksheets these tests open.
        TestSupport.logIn("dee", "dates4", 701);
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ViewGroup list = d.findViewById(R.id.list_view);
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The spacer of every card with a matching title is clicked; the first activity then
            // started is taken as the question screen.
            if (title.equals(text(list.getChildAt(i), R.id.title))) {
                list.getChildAt(i).findViewById(R.id.spacer).performClick();
            }
        }
        a = TestSupport.startNext(AssignmentLookoutActivity.class);
        page = a.findViewById(R.id.tenmarks_web_view);
        js = scripts(page);
        // Waits until the question HTML has been loaded before the page's ready callbacks are
        // played.
        TestSupport.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The page reports it is ready and then that its question is displayed, in that order.
        call(page, "onJsReady");
        call(page, "onQuestionDisplayed");
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        a.findViewById(id).performClick();
        idle();
    }

    /** Goes to the next page; the page hands in an empty answer for the one it leaves. */
    void next(int index) throws Exception {
        click(R.id.tab_next);
        // The page submits the answer for the question it leaves as a JSON array holding one
        // space, not graded.
        call(page, "submitAnswerValue", index, "[\" \"]", false);
        call(page, "onQuestionDisplayed");
    }

    /**
     * Returns the id of the current work record from the question fragment; the scratch-pad paths
     * below contain it.
     */
    long record() {
        return ((AssignmentLookoutFragment) a.getSupportFragmentManager().findFragmentById(R.id.webFrame))
                .getCurrentWorkRecordData().id;
    }

    String pointsPlusOne() {
        // Throws NumberFormatException if the points text is not a plain integer; for example "12"
        // gives "13".
        return String.valueOf(Integer.parseInt(text(a, R.id.num_points)) + 1);
    }

    static String text(Activity a, int id) {
        // Searches the whole window, so views in the action bar and in dialogs attached to the
        // decor view are found too.
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Sends one down-move-up stroke; the x positions are 10 + 20 * action, so DOWN (0) is at 10,
     * MOVE (2) at 50 and UP (1) at 30, all at y 30.
     */
    void draw() {
        View pad = a.findViewById(R.id.scratchPad);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 20 * action, 30, 0));
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void hintsGoForwardAndBackAndEarnAPoint() throws Exception {
        open("Adding Fractions");
        String more = pointsPlusOne();
        click(R.id.btn_hints);
        for (int id : new int[] {R.id.btnClose, R.id.getNextHint, R.id.getPreviousHint}) {
            TestSupport.assertReachable(a.findViewById(id));
        }
        WebView hints = a.findViewById(R.id.hintsWebView);
        // The first hint is rendered with index 0 in the script the app runs when the hints page
        // is ready.
        assertTrue(call(hints, "onJsReady").get(0).contains("}, 0, '"));
        assertEquals("Hint 1 of 2", text(a, R.id.numHintsAvailable));
        // Viewing the first hint raises the points by one.
        TestSupport.idleUntil(() -> more.equals(text(a, R.id.num_points)));
        click(R.id.getNextHint);
        // The second-to-last script holds index 1, as another script follows the hint's script.
        assertTrue(scripts(hints).get(scripts(hints).size() - 2).contains("}, 1, '"));
        assertEquals("Hint 2 of 2", text(a, R.id.numHintsAvailable));
        // On the last hint the next button is INVISIBLE, while previous goes back to hint 1.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.getNextHint).getVisibility());
        click(R.id.getPreviousHint);
        assertEquals("Hint 1 of 2", text(a, R.id.numHintsAvailable));
        click(R.id.btnClose);
        // Closing removes the hints fragment from its frame.
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.hintFrame));
    }

    @Test
    public void aQuestionWithoutHintsSaysSo() throws Exception {
        open("Adding Fractions");
        // Two moves bring the third question, which has no hints, so the hints button shows an
        // alert instead.
        next(0);
        next(1);
        click(R.id.btn_hints);
        assertEquals(a.getString(R.string.fragment_hints_message_hint_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void explanationShowsTheGradedAnswerAndCloses() throws Exception {
        open("Decimal Place Value");
        click(R.id.btn_submit_answer);
        // The page reports answer "3" for question 0 as graded; the explanation button then
        // appears.
        call(page, "submitAnswerValue", 0, "[\"3\"]", true);
        TestSupport.idleUntil(() -> a.findViewById(R.id.btn_view_explanation).isShown());
        click(R.id.btn_view_explanation);
        WebView ex = a.findViewById(R.id.explanation).findViewById(R.id.webView);
        // The explanation HTML calls Android.ready(), which the test then plays through the
        // bridge.
        assertTrue(shadowOf(ex).getLastLoadDataWithBaseURL().data.contains("Android.ready()"));
        List<String> calls = call(ex, "ready");
        // Ready sends the question JSON, then the user's answers and the graded status, in that
        // order.
        assertTrue(calls.get(0).startsWith("setQuestionJson({\"id\":\"d1\""));
        assertEquals(Arrays.asList("setUserAnswers([\"3\"])", "setAnswerStatus(\"CORRECT\")"), calls.subList(1, 3));
        click(R.id.close);
        assertEquals(View.GONE, a.findViewById(R.id.explanation).getVisibility());
    }

    /**
     * Consumes started-for-result intents until one targets VideoActivity and returns it; intents
     * for other activities are skipped and lost.
     */
    ShadowActivity.IntentForResult videoStarted() throws Exception {
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        TestSupport.idleUntil(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null
                && r[0].intent.getComponent().getClassName().equals(VideoActivity.class.getName()));
        return r[0];
    }

    static ListView popupList() {
        // Reads the list inside the most recent popup window the application showed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popupListView);
    }

    /**
     * Opens the caption popup with the caption button and picks a row; in these tests row 0 is
     * English, row 1 Spanish and row 2 turns captions off.
     */
    static void captions(Activity v, int row) {
        v.findViewById(R.id.btnCloseCaption).performClick();
        ListView list = popupList();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static String captionAt(Activity v, int ms) {
        ((VideoView) v.findViewById(R.id.surfaceView)).seekTo(ms);
        // After seeking, 200 ms of looper time lets the subtitle view update before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Returns null while no caption is shown, as in the gap at 2200 ms.
        return v.findViewById(R.id.subtitleText).getVisibility() == View.VISIBLE ? text(v, R.id.subtitleText) : null;
    }

    @Test
    public void aVideoPlaysWithEnglishThenSpanishCaptionsAndReturnsItsTime() throws Exception {
        open("Adding Fractions");
        String more = pointsPlusOne();
        click(R.id.btn_videos);
        ShadowActivity.IntentForResult r = videoStarted();
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, r.intent).setup().get();
        // The video for the first question is 11.mp4 on the app's host.
        assertEquals(Urls.getHost() + "/binary/videos/11.mp4", shadowOf((VideoView) v.findViewById(R.id.surfaceView)).getVideoURIString());
        TestSupport.idleUntil(() -> v.findViewById(R.id.btnCloseCaption).isShown());
        captions(v, 0);
        assertEquals("A fraction names equal parts.", captionAt(v, 600));
        assertNull(captionAt(v, 2200));
        assertEquals("The top number counts the parts\nyou take.", captionAt(v, 4800));
        // Picking Spanish also saves "Español" as the language preference.
        captions(v, 1);
        assertEquals("Español", VideoUtils.getLanguagePreference(v));
        assertEquals("Una fracción nombra partes iguales.", captionAt(v, 1000));
        captions(v, 2);
        assertNull(captionAt(v, 1000));
        v.findViewById(R.id.btnClose).performClick();
        // The video screen returns the time spent, which must be at least zero.
        assertTrue(shadowOf(v).getResultIntent().getLongExtra("timeSpentVideoHint", -1) >= 0);
        // The result is delivered to the question activity by hand, which then awards the point.
        shadowOf(a).receiveResult(r.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        TestSupport.idleUntil(() -> more.equals(text(a, R.id.num_points)));
    }

    @Test
    public void severalVideosOpenTheListFirst() throws Exception {
        open("Adding Fractions");
        // The second question has two videos, so the button shows a list of two and the second row
        // opens 12.mp4.
        next(0);
        click(R.id.btn_videos);
        ListView list = popupList();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, videoStarted().intent).setup().get();
        assertEquals(Urls.getHost() + "/binary/videos/12.mp4", shadowOf((VideoView) v.findViewById(R.id.surfaceView)).getVideoURIString());
    }

    @Test
    public void readAloudPlaysTheQuestionsSoundOnly() throws Exception {
        open("Adding Fractions");
        // Registers the sound for question f1 as lasting 400 ms, so the media player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Urls.getHost() + "/sound/f1-ENGLISH.wav"),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        int from = js.size();
        call(page, "playTTS", Urls.getHost() + "/sapi/question/f1/tts", "tts");
        TestSupport.idleUntil(() -> js.contains("onAudioPlaying('tts')"));
        // 500 ms is past the 400 ms sound, so playback ends and the page is told it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("onAudioBusy('tts')", "onAudioPlaying('tts')", "onAudioStopped('tts')"),
                js.subList(from, js.size()));
        int other = js.size();
        // No media info is registered for f2, so the page sees busy and then stopped without a
        // playing event.
        call(page, "playTTS", Urls.getHost() + "/sapi/question/f2/tts", "tts");
        TestSupport.idleUntil(() -> js.size() == other + 2);
        assertEquals(Arrays.asList("onAudioBusy('tts')", "onAudioStopped('tts')"), js.subList(other, js.size()));
    }

    @Test
    public void scratchPadDrawsOnThreePagesErasesAndSavesThem() throws Exception {
        // Mounted external storage is needed before drawings can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("Adding Fractions");
        // Drawings are saved per user, record and question in this directory, one file per page.
        File dir = new File(Environment.getExternalStorageDirectory(), "tenmarks/scratch_pads/dee/7011/" + record() + "/f1");
        click(R.id.btn_scratch_pad);
        draw();
        // Page 2 gets a stroke and page 3 an eraser stroke, before erase-all is confirmed on the
        // current page.
        click(R.id.scratchPad2);
        draw();
        click(R.id.scratchPad3);
        click(R.id.eraser);
        draw();
        click(R.id.eraseAll);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.close);
        assertEquals(View.GONE, a.findViewById(R.id.scratchPadFrame).getVisibility());
        // Three files are saved once the pad is closed.
        TestSupport.idleUntil(() -> dir.list() != null && dir.list().length == 3);
    }

    @Test
    public void backClosesThePadAndKeepsTheDrawing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("Adding Fractions");
        File png = new File(Environment.getExternalStorageDirectory(), "tenmarks/scratch_pads/dee/7011/" + record() + "/f1/0.png");
        click(R.id.btn_scratch_pad);
        draw();
        // Back closes the pad and saves page 0 as 0.png.
        a.onBackPressed();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.scratchPadFrame).getVisibility());
        TestSupport.idleUntil(png::exists);
    }

    @Test
    public void theSavedPageIsUploadedAfterTheSubmit() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("Adding Fractions (Do Over)");
        long record = record();
        click(R.id.btn_scratch_pad);
        draw();
        click(R.id.close);
        // This worksheet's drawings go under the record of the do-over assignment.
        File png = new File(Environment.getExternalStorageDirectory(), "tenmarks/scratch_pads/dee/7013/" + record + "/f1/0.png");
        TestSupport.idleUntil(png::exists);
        // Each of the three questions is answered in turn, moving on before every question except
        // the first.
        String[] answers = {"3/4", "2/3", "4/5"};
        for (int i = 0; i < answers.length; i++) {
            if (i > 0) {
                next(i - 1);
            }
            click(R.id.btn_submit_answer);
            call(page, "submitAnswerValue", i, "[\"" + answers[i] + "\"]", true);
            TestSupport.idleUntil(() -> a.findViewById(R.id.btn_view_explanation).isShown());
        }
        // Save-and-do-later starts the upload service for the scratch pages.
        click(R.id.saveDoLater);
        Intent[] service = new Intent[1];
        // Consumes started services until the upload service appears; others are skipped.
        TestSupport.idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(AttachScratchPaperService.class.getName())) {
                service[0] = i;
            }
            return service[0] != null;
        });
        // Runs the upload service synchronously with the intent the app sent.
        Robolectric.buildIntentService(AttachScratchPaperService.class, service[0]).create().handleIntent();
        // The uploaded page is fetched back from the server, under the record id as 1.png.
        URL kept = new URL(Urls.getHost() + "/scratch/" + record + "/1.png");
        byte[][] got = new byte[1][];
        // Polls until the file can be read, treating any failure to open or read it as not yet
        // uploaded.
        TestSupport.idleUntil(() -> {
            try (InputStream in = kept.openStream()) {
                got[0] = in.readAllBytes();
            } catch (Exception e) {
                return false;
            }
            return true;
        });
        // The uploaded bytes must equal the saved 0.png exactly.
        assertArrayEquals(Files.readAllBytes(png.toPath()), got[0]);
    }

    /** Presses the key with this label, as the keyboard view does. */
    static void press(LatinKeyboardView kv, String label) throws Exception {
        // KeyboardView's listener getter is not public, so reflection is used to reach it and send
        // the key as the view would.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(k.label))) {
                ((KeyboardView.OnKeyboardActionListener) listener.invoke(kv)).onKey(k.codes[0], k.codes);
                idle();
                return;
            }
        }
        // Thrown when no key on the current keyboard has this label.
        throw new AssertionError("no key " + label);
    }

    @Test
    public void mathKeyboardTypesDigitsAndMathKeysIntoThePage() throws Exception {
        open("Adding Fractions");
        call(page, "showSoftInput");
        LatinKeyboardView kv = a.findViewById(R.id.keyboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, kv.getVisibility());
        // Kept to check that the 123 key returns to this same keyboard.
        Keyboard symbols = kv.getKeyboard();
        // Robolectric's WebView gets no bounds, so keys are read where the app sends them: the question view.
        View question = a.getSupportFragmentManager().findFragmentById(R.id.webFrame).getView();
        StringBuilder typed = new StringBuilder();
        question.setFocusableInTouchMode(true);
        question.requestFocus();
        // Records the character of each ACTION_DOWN key event; append never returns null, so the
        // listener returns false and leaves the event unconsumed.
        question.setOnKeyListener((x, code, e) -> typed.append(e.getAction() == 0 ? (char) e.getUnicodeChar() : "") == null);
        press(kv, "7");
        // The root key types nothing into the view and sends a MathQuill key press script instead.
        press(kv, "√");
        assertEquals("onMathQuillKeyPress('\\\\sqrt')", js.get(js.size() - 1));
        // Switching to letters and pressing shift makes q arrive as "Q", so "7Q" is typed in all.
        press(kv, "abc");
        press(kv, "⇧");
        press(kv, "q");
        assertEquals("7Q", typed.toString());
        press(kv, "123");
        assertEquals(symbols, kv.getKeyboard());
        // Done hides the keyboard and tells the page to drop focus from its answer box.
        press(kv, a.getString(R.string.keyboard_label_done));
        assertEquals(View.INVISIBLE, kv.getVisibility());
        assertEquals("removeFocusFromCRBox()", js.get(js.size() - 1));
        // KeyboardTools picks Grade_1_4 for these arguments with 13 first, and Algebra_1 with 8
        // first.
        assertEquals(Grade_1_4.class, KeyboardTools.getKeyboardFactory(13, 9, 9).getClass());
        assertEquals(Algebra_1.class, KeyboardTools.getKeyboardFactory(8, 9, 9).getClass());
    }
}
