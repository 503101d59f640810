/*
 * Drives the practice screens for a signed-in student: the dashboard of skill pods, a skill's
 * question page in a WebView, scoring, the five-in-a-row Jam Pro dialog with its three choices,
 * and the summary screen. The WebView is watched through the PageScripts shadow: helpers wait on
 * the last loaded javascript: URL and answer by calling the page's "Android" JavaScript interface
 * the way the page script would. The fields hold the dashboard controller, the content activity,
 * the page shadow, that interface and the expected point total; openSkill sets them all and start
 * refreshes the page and interface for each new question fragment, so the other helpers run only
 * after these.
 */
package com.android.tenmarks.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.JammingContentActivity;
import com.android.tenmarks.JammingDashboardActivity;
import com.android.tenmarks.PageScripts;
import com.android.tenmarks.R;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.ui.JammingContentFragment;
import com.android.tenmarks.ui.JammingSummaryFragment;
import com.android.tenmarks.utils.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import it.sephiroth.android.library.widget.HListView;

@RunWith(RobolectricTestRunner.class)
public class JammingTest {
    ActivityController<JammingDashboardActivity> dashboard;
    JammingContentActivity content;
    PageScripts page;
    JammingContentFragment.WebAppInterface android;
    /**
     * Expected total shown in num_points, read from the screen at the start and raised by 4 for
     * each right answer.
     */
    int points;

    HListView pods() {
        return dashboard.get().findViewById(R.id.listView);
    }

    /** Ana's classroom: the skill pods, then the chosen skill's question page. */
    void openSkill(int position) throws Exception {
        // launchPractice starts from the logged-in activity, and the dashboard is built from the
        // intent it sends.
        ActivityUtils.launchPractice(TestSupport.logIn("ana", "apple1", 0));
        dashboard = Robolectric.buildActivity(JammingDashboardActivity.class, TestSupport.nextStarted()).setup();
        // Waits until four pods are laid out; positions passed to openSkill index these rows.
        TestSupport.idleUntil(() -> pods().getChildCount() == 4);
        pods().getChildAt(position).findViewById(R.id.skill_pod).performClick();
        content = TestSupport.startNext(JammingContentActivity.class);
        TestSupport.idleUntil(() -> text(R.id.num_points).length() > 0);
        // The starting points are read from the screen, not assumed to be zero.
        points = Integer.parseInt(text(R.id.num_points));
        start();
        // The question WebView must not let file URLs read other files.
        assertFalse(((WebView) content.findViewById(R.id.tenMarksWebView)).getSettings().getAllowFileAccessFromFileURLs());
    }

    /** The question fragment now shown: its page is ready and shows the first question. */
    void start() throws Exception {
        // A new fragment appears on each start, so the wait needs it both shown and resumed before
        // the page and interface are read.
        TestSupport.idleUntil(() -> fragment() instanceof JammingContentFragment && fragment().isResumed());
        page = Shadow.extract(content.findViewById(R.id.tenMarksWebView));
        android = (JammingContentFragment.WebAppInterface) page.getJavascriptInterface("Android");
        // onJsReady acts as the page reporting it has loaded; the app then loads setup scripts and
        // finally javascript:run(), as page.urls in jamASkill shows.
        android.onJsReady();
        TestSupport.idleUntil(() -> last().equals("javascript:run()"));
    }

    Fragment fragment() {
        return content.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    String last() {
        return page.getLastLoadedUrl();
    }

    String text(int id) {
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return content.findViewById(id).getVisibility();
    }

    void answer(boolean right) throws Exception {
        content.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idleUntil(() -> last().equals("javascript:getAnswerValue()"));
        // The reply is a one-string JSON array; appending "0" makes the right answer wrong, so
        // "12" becomes "120".
        android.submitAnswerValue("[\"" + PracticeTest.answer(page) + (right ? "" : "0") + "\"]");
        TestSupport.idleUntil(() -> last().startsWith("javascript:displayUserIs"));
        // A right answer is worth 4 points and a wrong one none.
        points += right ? 4 : 0;
        assertEquals(String.valueOf(points), text(R.id.num_points));
    }

    void next() throws Exception {
        // After an answer the same submit button moves on to the next question.
        content.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idleUntil(() -> last().equals("javascript:run()"));
    }

    /** Five right in a row: the streak badge plays, then the Jam Pro dialog shows and holds the next question. */
    DialogFragment earnPro() throws Exception {
        // Four answer-and-next rounds, then a fifth answer with no next, so the Jam Pro dialog can
        // take the place of the sixth question.
        for (int i = 0; i < 4; i++) {
            answer(true);
            next();
        }
        answer(true);
        ImageView badge = content.findViewById(R.id.badge_in_a_row);
        assertEquals(R.drawable.badge_5_in_a_row, shadowOf(badge.getDrawable()).getCreatedFromResId());
        TestSupport.idleUntil(() -> content.getSupportFragmentManager().findFragmentByTag("JamProDialog") != null);
        DialogFragment d = (DialogFragment) content.getSupportFragmentManager().findFragmentByTag("JamProDialog");
        // While the dialog is pending, goToNextQuestion must load nothing, so the URL count has to
        // stay the same.
        int calls = page.urls.size();
        android.goToNextQuestion();
        TestSupport.idleUntil(() -> d.getDialog().isShowing());
        assertEquals(calls, page.urls.size());
        return d;
    }

    void stop() throws Exception {
        // The header action ends the session and shows the summary once its view exists.
        content.findViewById(R.id.header_action_button).performClick();
        TestSupport.idleUntil(() -> fragment() instanceof JammingSummaryFragment && fragment().getView() != null);
    }

    @Test
    public void jamASkill() throws Exception {
        openSkill(0);
        // Before jamming, the first pod has no Jam Pro badge.
        assertEquals(View.INVISIBLE, pods().getChildAt(0).findViewById(R.id.img_badge_jam_pro).getVisibility());
        // The second loaded URL sets the grade flag and the third carries the first question's
        // JSON.
        assertEquals("javascript:setLowerGradeClassroom(false)", page.urls.get(1));
        assertTrue(page.urls.get(2).contains("\"questionNumber\":1,\"questionHeader\":\"Question\""));
        earnPro().getDialog().findViewById(R.id.keep_jamming_this_skill).performClick();
        TestSupport.idleUntil(() -> last().equals("javascript:run()"));
        // Keep jamming loads question 6; its data is the fifth URL counted back from the end.
        assertTrue(page.urls.get(page.urls.size() - 5).contains("\"questionNumber\":6"));

        stop();
        // The score counts only the five answered questions, not the unanswered sixth.
        assertEquals("5/5", text(R.id.your_score));
        assertEquals(View.VISIBLE, visibility(R.id.ic_star_largest_rt));
        assertEquals(View.VISIBLE, visibility(R.id.badge_jam_pro));
        assertEquals(View.GONE, visibility(R.id.btn_jam_this_skill_again));
        assertEquals(View.VISIBLE, visibility(R.id.list_view_recommendations));
        content.findViewById(R.id.btn_return_to_jam_skills).performClick();
        assertTrue(content.isFinishing());

        // Pausing and resuming reloads the pods; the wait lasts until the first row's view is
        // replaced, then it shows the badge and five questions.
        dashboard.pause().resume();
        View pod = pods().getChildAt(0);
        TestSupport.idleUntil(() -> pods().getChildAt(0) != pod);
        assertEquals(View.VISIBLE, pods().getChildAt(0).findViewById(R.id.img_badge_jam_pro).getVisibility());
        assertEquals("5 questions", ((TextView) pods().getChildAt(0).findViewById(R.id.label_num_questions)).getText().toString());
    }

    /** dia's earlier sessions (data.json): one of 5 questions in the first skill, two of 10 in the third. */
    @Test
    public void earlierSessionsCountOnTheSkillPods() throws Exception {
        ActivityUtils.launchPractice(TestSupport.logIn("dia", "date4", 701));
        dashboard = Robolectric.buildActivity(JammingDashboardActivity.class, TestSupport.nextStarted()).setup();
        TestSupport.idleUntil(() -> pods().getChildCount() == 4);
        // Only the first three pods are checked; the third shows two sessions of 10 as "20
        // questions".
        String[] labels = {"5 questions", "Not jammed yet", "20 questions"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) pods().getChildAt(i).findViewById(R.id.label_num_questions)).getText().toString());
        }
    }

    @Test
    public void jamAgainAndTheOtherJamProChoices() throws Exception {
        openSkill(1);
        // One wrong then one right gives 1/2, and submit stays enabled after an answer.
        answer(false);
        next();
        answer(true);
        assertTrue(content.findViewById(R.id.btnSubmit).isEnabled());
        stop();
        assertEquals("1/2", text(R.id.your_score));
        assertEquals(View.GONE, visibility(R.id.ic_star_largest));
        assertEquals(View.VISIBLE, visibility(R.id.banner_do_more));
        // Jamming again brings in a new question fragment, so start re-reads the page and
        // interface.
        content.findViewById(R.id.btn_jam_this_skill_again).performClick();
        start();
        // Closing the dialog lets the held next question load.
        earnPro().getDialog().findViewById(R.id.btn_close).performClick();
        TestSupport.idleUntil(() -> last().equals("javascript:run()"));

        stop();
        ListView recommended = content.findViewById(R.id.list_view_recommendations);
        shadowOf(recommended).populateItems();
        // populateItems creates the recommendation rows; the last row's start button opens another
        // skill.
        recommended.getChildAt(recommended.getChildCount() - 1).findViewById(R.id.btn_start).performClick();
        start();
        assertEquals("Multiply within 400", text(R.id.screen_title));
        // Choosing another skill finishes the content activity.
        earnPro().getDialog().findViewById(R.id.jam_another_skill).performClick();
        assertTrue(content.isFinishing());
    }
}
