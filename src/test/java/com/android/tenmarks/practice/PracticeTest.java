/*
 * Robolectric tests that drive the practice flow: log in, pick a skill from the horizontal list,
 * answer arithmetic questions through the page's JavaScript bridge, read the scores, and leave
 * through the stats screen. openSkill has to run first in each practice test, because it fills the
 * three shared fields that last, text and submit read. question and answer recover the question
 * from the recorded setQuestionJson calls and compute its result. submit replays the handshake a
 * real page performs: the click, then the answer value through the bridge. The last test checks
 * the retry offered on two skill-list screens when a fetch fails after an empty list.
 */
package com.android.tenmarks.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.tenmarks.DashboardActivity;
import com.android.tenmarks.JammingDashboardActivity;
import com.android.tenmarks.PracticeActivity;
import com.android.tenmarks.PageScripts;
import com.android.tenmarks.PracticeContentActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.ui.PracticeContentFragment;
import com.android.tenmarks.ui.PracticeStatsFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import it.sephiroth.android.library.widget.HListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    /**
     * The three fields are set by openSkill and stay null until it runs, so calling any helper
     * before it throws a NullPointerException.
     */
    PracticeContentActivity content;
    PageScripts page;
    PracticeContentFragment.WebAppInterface android;

    /** Ben's pre-2016 classroom: the skill list, then a skill's first question. */
    void openSkill(int position) throws Exception {
        // logIn returns the activity that launchPractice is started from, and startNext then
        // returns the PracticeActivity that this launch opened.
        ActivityUtils.launchPractice(TestSupport.logIn("ben", "banana2", 702));
        HListView skills = TestSupport.startNext(PracticeActivity.class).findViewById(R.id.listView);
        // The click below needs the row at position to exist, and this classroom lists four
        // skills, so position must be 0 to 3.
        TestSupport.idleUntil(() -> skills.getChildCount() == 4);
        assertEquals("Add whole numbers", ((TextView) skills.getChildAt(0).findViewById(R.id.title)).getText().toString());
        skills.getChildAt(position).performClick();
        content = TestSupport.startNext(PracticeContentActivity.class);
        // The web view's shadow is read as PageScripts, so the test can inspect each javascript:
        // URL the activity loads into the page.
        page = Shadow.extract(content.findViewById(R.id.tenMarksWebView));
        android = (PracticeContentFragment.WebAppInterface) page.getJavascriptInterface("Android");
        // The question page must come from the internal assets file, and the next check requires
        // that file URLs cannot reach other files.
        assertEquals(Uri.fromFile(Urls.getInternalAssetsFile(content, "assets/html/practice_question_template.html"))
                .toString(), page.getLastLoadedUrl());
        assertFalse(((WebView) content.findViewById(R.id.tenMarksWebView)).getSettings().getAllowFileAccessFromFileURLs());
        // The test calls onJsReady in place of the loaded page, then waits for javascript:run(),
        // the call that starts the first question.
        android.onJsReady();
        TestSupport.idleUntil(() -> last().equals("javascript:run()"));
    }

    /** The question last shown, "a op b". */
    static String question(PageScripts page) {
        // The loop keeps the last setQuestionJson call without answerStatus, so a status update
        // sent after an answer never replaces the question; with no such call json stays null and
        // matcher throws.
        String json = null;
        for (String c : page.urls) {
            if (c.startsWith("javascript:setQuestionJson(") && !c.contains("answerStatus")) {
                json = c;
            }
        }
        // Any single character between two spaced numbers is taken as the operator, e.g. "12 + 7";
        // if nothing matches, m.group throws IllegalStateException.
        Matcher m = Pattern.compile("\\d+ . \\d+").matcher(json);
        m.find();
        return m.group();
    }

    /** Its answer, as the student works it out. */
    static String answer(PageScripts page) {
        String[] q = question(page).split(" ");
        int a = Integer.parseInt(q[0]), b = Integer.parseInt(q[2]);
        // Any operator other than + or - is treated as multiplication, so "12 + 7" gives "19" and
        // "6 x 4" gives "24".
        return String.valueOf(q[1].equals("+") ? a + b : q[1].equals("-") ? a - b : a * b);
    }

    String last() {
        return page.getLastLoadedUrl();
    }

    String text(int id) {
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    /**
     * The click makes the activity ask the page for getAnswerValue, and the test replies as a
     * one-element JSON array with the answer pasted in unescaped, e.g. ["19"], or [""] for an
     * empty answer.
     */
    void submit(String answer) throws Exception {
        content.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idleUntil(() -> last().equals("javascript:getAnswerValue()"));
        android.submitAnswerValue("[\"" + answer + "\"]");
    }

    @Test
    public void practiceASkill() throws Exception {
        openSkill(0);
        assertTrue(page.urls.contains("javascript:setSkillName('Add whole numbers')"));
        // With a 1000 ms duration and no preparation delay the shadow player can play the sound,
        // so onAudioPlaying is called back with the same id passed to playTTS.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        android.playTTS("", "tts");
        TestSupport.idleUntil(() -> last().equals("javascript:onAudioPlaying('tts')"));

        // An empty answer only raises the enter-an-answer dialog; it is not scored, since the
        // first real answer below leaves scoreCorrect at 1.
        submit("");
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(content.getString(R.string.fragment_jamming_message_enter_an_answer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The first question is kept so the test can show that Next loads a different one.
        String first = question(page);
        submit(answer(page));
        TestSupport.idleUntil(() -> last().equals("javascript:displayUserIsCorrect()"));
        assertEquals("1", text(R.id.scoreCorrect));
        // After a correct answer the submit button turns into Next, and clicking it requests a new
        // question rather than a new submission.
        assertEquals(content.getString(R.string.fragment_practice_content_label_next), text(R.id.btnSubmit));

        content.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idleUntil(() -> last().equals("javascript:run()"));
        assertNotEquals(first, question(page));
        String right = answer(page);
        // Appending a zero gives a different answer, e.g. 19 becomes 190; the page is then told
        // the expected answer in the same one-element array form.
        submit(right + "0");
        TestSupport.idleUntil(() -> last().startsWith("javascript:displayUserIsIncorrect("));
        assertEquals("javascript:displayUserIsIncorrect([\"" + right + "\"])", last());
        assertEquals("1", text(R.id.scoreIncorrect));

        // After answers have been given, Done practicing swaps the stats fragment into the frame.
        // The session total of 2 counts the correct and the incorrect answer but not the empty
        // attempt.
        content.findViewById(R.id.btnDonePracticing).performClick();
        TestSupport.idleUntil(() -> content.getSupportFragmentManager().findFragmentById(R.id.frame)
                instanceof PracticeStatsFragment);
        assertEquals("2", text(R.id.valueThisSessionTotal));
        assertEquals("1", text(R.id.valueThisSessionCorrect));
        TestSupport.assertReachable(content.findViewById(R.id.btnKeepPracticing));
        // Go back to my work starts the dashboard, and Keep practicing closes the content screen.
        content.findViewById(R.id.btnGoBackToMyWork).performClick();
        assertEquals(DashboardActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        content.findViewById(R.id.btnKeepPracticing).performClick();
        assertTrue(content.isFinishing());
    }

    @Test
    public void doneBeforeAnsweringClosesWithoutStats() throws Exception {
        openSkill(1);
        // With no answer given, Done practicing finishes the activity at once; this test checks
        // only that it finishes.
        content.findViewById(R.id.btnDonePracticing).performClick();
        assertTrue(content.isFinishing());
    }

    /**
     * eve's classroom 705 has no skills; classroom 704 is not hers, so its fetch fails. On both
     * skill lists a failure after an empty list offers the retry under the general error.
     */
    @Test
    public void aFailureAfterAnEmptyListOffersTheRetry() throws Exception {
        Activity login = TestSupport.logIn("eve", "elm5", 705);
        Class<?>[] screens = {PracticeActivity.class, JammingDashboardActivity.class};
        // The two screens give their retry button different ids; the msg view is looked up in each
        // button's parent.
        int[] buttons = {R.id.button1, R.id.button_okay};
        for (int i = 0; i < screens.length; i++) {
            // Each pass switches back to classroom 705 first, so the screen's first load succeeds
            // with an empty list before the failing classroom is selected.
            LoginUtils.changeSelectedClassId(login, 705);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    screens[i].asSubclass(Activity.class), new Intent(login, screens[i])).setup();
            View retry = c.get().findViewById(buttons[i]);
            TextView msg = ((View) retry.getParent()).findViewById(R.id.msg);
            TestSupport.idleUntil(() -> msg.getText().toString().equals(login.getString(R.string.empty_jamming_session_msg)));
            // After the switch to classroom 704, the pause/resume cycle makes the screen fetch
            // again. That fetch fails, so the message changes from the empty-list text to the
            // general error and the retry becomes visible.
            LoginUtils.changeSelectedClassId(login, 704);
            c.pause().resume();
            TestSupport.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(login.getString(R.string.general_error), msg.getText().toString());
        }
    }
}
