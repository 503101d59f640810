/*
 * Robolectric tests that play whole pieces of work through Page: log in, tap a dashboard card,
 * reply to the app's questions through the page bridge, and check what the screen, its dialogs,
 * the summary screen and the dashboard then show. Each test follows the order of calls the app
 * makes to its page, so a click that makes the app ask for an answer is followed by an answer and
 * a newly run question by shown(). Time-limited tests move the main looper's clock with idle()
 * instead of waiting in real time.
 */
package com.android.tenmarks.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import com.android.tenmarks.AssignmentLookoutActivity;
import com.android.tenmarks.DoAssignableActivity;
import com.android.tenmarks.FrameActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.communication.responses.AssignableResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Assignments and assessments on the newer screens (classroom 701) and the older ones (702). */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    @Test
    public void doAnAssignment() throws Exception {
        Page p = Page.open(701, "Adding Fractions", AssignmentLookoutActivity.class);
        assertEquals("1 / 5", p.text(R.id.out_of));
        // Starting points are read from the screen, so the totals checked later are relative to
        // them.
        int points = Integer.parseInt(p.text(R.id.num_points));
        // The reply 3/4 is marked correct, and the app runs the page again to show the result,
        // hence shown().
        p.click(R.id.btn_submit_answer, "3/4");
        p.shown();
        assertTrue(p.calls().contains("javascript:setAnswerStatus('CORRECT')"));
        assertNotNull("the thumbs-up shows an image", ((ImageView) p.a.findViewById(R.id.badge_thumbs_up)).getDrawable());
        assertEquals(View.VISIBLE, p.a.findViewById(R.id.btn_view_explanation).getVisibility());
        // One correct answer adds 10 points.
        assertEquals(String.valueOf(points + 10), p.text(R.id.num_points));
        p.click(R.id.tab_next);
        p.shown();
        p.click(R.id.btn_submit_answer, "1/3");
        // A wrong first try opens the redo dialog without running the page again, so the second
        // try follows at once; wrong again, it is marked INCORRECT.
        TestSupport.idleUntil(() -> p.dialog("redo_dialog") != null);
        p.click(R.id.btn_submit_answer, "2/6");
        p.shown();
        assertTrue(p.calls().contains("javascript:setAnswerStatus('INCORRECT')"));
        // Going back shows question 1 again, with the progress at 1 / 5.
        p.click(R.id.tab_prev);
        p.shown();
        assertEquals("1 / 5", p.text(R.id.out_of));
        p.click(R.id.tab_next);
        p.shown();
        // Answers questions 3 to 5; the two-element array sends two answers for one question, as
        // ["1","1/2"].
        for (String[] a : new String[][] {{"4/5"}, {"1", "1/2"}, {"5/6"}}) {
            p.click(R.id.tab_next);
            p.shown();
            p.click(R.id.btn_submit_answer, a);
            p.shown();
        }
        assertEquals("Submit Assignment", p.text(R.id.saveDoLater));
        p.click(R.id.saveDoLater);
        FrameActivity s = TestSupport.startNext(FrameActivity.class);
        // The expected 60 fits four correct answers at the 10 each checked above plus the
        // bracketed 20.
        assertEquals((points + 60) + " (+20)", Page.text(s, R.id.num_points));
        TestSupport.idleUntil(() -> Page.text(s, R.id.valueCorrect).equals("4"));
        // The submitted work no longer has a card on a fresh dashboard.
        assertFalse(Page.titles(Page.cards(701)).contains("Adding Fractions"));
    }

    @Test
    public void emptyAnswerAndUnansweredSubmitShowDialogs() throws Exception {
        Page p = Page.open(702, "Multiplying by 10", DoAssignableActivity.class);
        // The older screen; a per-question submit with the page's blank reply counts as not
        // answered.
        p.click(R.id.submitAnswer);
        p.answer();
        p.dialogText("NotAnsweredPopup", R.id.message);
        // The per-question popup hides its submit button, leaving only back.
        assertEquals(View.GONE, p.dialog("NotAnsweredPopup").getDialog().findViewById(R.id.submit).getVisibility());
        p.dialog("NotAnsweredPopup").getDialog().findViewById(R.id.back).performClick();
        TestSupport.idleUntil(() -> p.dialog("NotAnsweredPopup") == null);
        // Submitting the whole work with all five questions blank gives the plural message; 5
        // picks the plural form and is also its format argument.
        p.click(R.id.submit);
        p.answer();
        assertEquals(p.a.getResources().getQuantityString(R.plurals.questions_not_answered_alert, 5, 5),
                p.dialogText("NotAnsweredPopup", R.id.message));
    }

    @Test
    public void saveAndExitThenResume() throws Exception {
        Page p = Page.open(701, "Decimal Place Value", AssignmentLookoutActivity.class);
        p.click(R.id.saveDoLater, "3");
        // Saving the first answer and leaving finishes the screen.
        TestSupport.idleUntil(() -> p.a.isFinishing());
        Page again = Page.tap(701, "Decimal Place Value", AssignmentLookoutActivity.class);
        // Reopened, it starts at the question after the saved one.
        assertEquals("2 / 4", again.text(R.id.out_of));
        again.click(R.id.tab_prev);
        // Leaving question 2 makes the app ask for its answer, and the blank reply comes before
        // question 1 is shown.
        again.answer();
        again.shown();
        // The saved reply comes back to the page as its user answers.
        assertTrue(again.calls().contains("javascript:setUserAnswers([\"3\"])"));
    }

    @Test
    public void olderScreenResumesAtTheLastViewedQuestion() throws Exception {
        TestSupport.logIn("ben", "banana2", 702);
        Page p = Page.tap(702, "Rounding", DoAssignableActivity.class);
        assertEquals("1 / 4", p.text(R.id.outOf));
        // The older screen asks for the answer on next and on saveDoLater, so each click is
        // followed by a blank reply.
        p.click(R.id.next);
        p.answer();
        p.shown();
        p.click(R.id.saveDoLater);
        p.answer();
        TestSupport.idleUntil(() -> p.a.isFinishing());
        // Reopened, it shows the last viewed question, not the first.
        assertEquals("2 / 4", Page.tap(702, "Rounding", DoAssignableActivity.class).text(R.id.outOf));
    }

    @Test
    public void secondAttemptOffersRedoAndFlagsTheSameAnswer() throws Exception {
        Page p = Page.open(701, "Adding Fractions (Do Over)", AssignmentLookoutActivity.class);
        p.click(R.id.btn_submit_answer, "1/2");
        TestSupport.idleUntil(() -> p.dialog("redo_dialog") != null);
        // The same answer again is caught before it is sent: the popup warns, and its submit makes
        // the app ask the page once more, which gets 1/2.
        p.click(R.id.btn_submit_answer, "1/2");
        assertEquals(p.a.getString(R.string.fragment_work_dashboard_message_same_answer),
                p.dialogText("SameAnswerPopup", R.id.title));
        p.dialog("SameAnswerPopup").getDialog().findViewById(R.id.submit).performClick();
        p.answer("1/2");
        p.shown();
        assertTrue(p.calls().contains("javascript:setAnswerStatus('INCORRECT')"));
    }

    @Test
    public void doOverAndPersonalWorkSubmitTheSameWay() throws Exception {
        TestSupport.logIn("kai", "kiwi6", 702);
        // Each row is a title then one answer per question, so the first work has three questions
        // and Rounding four.
        String[][] work = {{"Multiplying by 10 (Do Over)", "70", "121", "300"}, {"Rounding", "50", "300", "90", "1000"}};
        for (String[] w : work) {
            Page p = Page.tap(702, w[0], DoAssignableActivity.class);
            for (int i = 1; i < w.length; i++) {
                // Question 1 is already shown; later ones are reached with next.
                if (i > 1) {
                    p.click(R.id.next);
                    p.shown();
                }
                p.click(R.id.submitAnswer, w[i]);
                p.shown();
                assertTrue(p.calls().contains("javascript:setHasResult(true)"));
            }
            // Submitting the whole work opens the summary and removes its card.
            p.click(R.id.submit);
            TestSupport.startNext(FrameActivity.class);
            assertFalse(Page.titles(Page.cards(702)).contains(w[0]));
        }
    }

    @Test
    public void workWithoutRecordsShowsTheGeneralError() throws Exception {
        TestSupport.logIn("kai", "kiwi6", 704);
        // Page.start gives the screen without the Page constructor, which waits for a question
        // page to load.
        AssignmentLookoutActivity a = Page.start(704, "Summer Fractions", AssignmentLookoutActivity.class);
        TestSupport.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("TextDialog") != null);
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TextDialog");
        // With no records the screen shows the general error in a dialog that can't be cancelled,
        // and the answer button stays disabled.
        assertEquals(a.getString(R.string.general_error), shadowOf((AlertDialog) f.getDialog()).getMessage());
        assertFalse(f.isCancelable());
        assertFalse(a.findViewById(R.id.btn_submit_answer).isEnabled());
    }

    /** Taps a card and starts its newer screen under a controller, which can recreate it as a rotation does. */
    static ActivityController<AssignmentLookoutActivity> controller(long classroom, String title) throws Exception {
        Page.tapCard(classroom, title);
        // nextStarted gives the intent the card tap started; building from it under a controller
        // keeps recreate() at hand, which Page.start does not.
        return Robolectric.buildActivity(AssignmentLookoutActivity.class, TestSupport.nextStarted()).setup();
    }

    @Test
    public void workWithoutRecordsAsksAgainWhenRecreated() throws Exception {
        TestSupport.logIn("kai", "kiwi6", 704);
        ActivityController<AssignmentLookoutActivity> c = controller(704, "Summer Fractions");
        TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("TextDialog") != null);
        // The error dialog must be there again after recreation.
        c.recreate();
        TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("TextDialog") != null);
    }

    @Test
    public void takeAnAssessment() throws Exception {
        Page p = Page.open(701, "Unit 1 Check", AssignmentLookoutActivity.class);
        assertEquals("1 / 3", p.text(R.id.out_of));
        // An assessment has no per-question submit; answers are taken when moving between
        // questions.
        assertTrue(p.a.findViewById(R.id.btn_submit_answer).getVisibility() != View.VISIBLE);
        // Moving on asks for question 1's answer, replied 3; question 2 is then left blank.
        p.click(R.id.tab_next, "3");
        p.shown();
        p.click(R.id.tab_next);
        p.answer();
        p.shown();
        assertEquals(p.a.getString(R.string.submit_assessment), p.text(R.id.saveDoLater));
        p.click(R.id.saveDoLater, "0.4");
        // Replies 3, blank, 0.4 leave one question unanswered: quantity 1 picks the singular form
        // and "2" names that question.
        assertEquals(p.a.getResources().getQuantityString(R.plurals.questions_not_answered_submit_assessment, 1, "2"),
                p.dialogText("NotAnsweredPopup", R.id.message));
        p.dialog("NotAnsweredPopup").getDialog().findViewById(R.id.submit).performClick();
        FrameActivity s = TestSupport.startNext(FrameActivity.class);
        assertTrue(Page.text(s, R.id.num_points).endsWith(" (+20)"));
        assertFalse(Page.titles(Page.cards(701)).contains("Unit 1 Check"));
    }

    @Test
    public void timeLimitCountsDownThenSavesAndCloses() throws Exception {
        countDownToTimeUp(Page.open(702, "Grade 4 Review", DoAssignableActivity.class));
    }

    /** The newer screen counts down only to a hard due time: "Unit 1 Check" is not soft-due. */
    @Test
    public void newerScreenCountsDownToAHardDueTime() throws Exception {
        TestSupport.logIn("dee", "dates4", 701);
        countDownToTimeUp(Page.tap(701, "Unit 1 Check", AssignmentLookoutActivity.class));
    }

    /** The end-of-time alert shows before the due time; at it, time is up: OK saves the answer and closes. */
    static void countDownToTimeUp(Page p) throws Exception {
        // Milliseconds left until the due time, read from the data in the screen's intent extras;
        // more than 13.5 minutes must be left, or the first idle below is negative.
        long left = AssignableResponse.AssignableData.get(p.a.getIntent().getExtras()).dueDateTimestamp
                - System.currentTimeMillis();
        assertTrue(p.a.findViewById(R.id.eotAlert).getVisibility() != View.VISIBLE);
        // Example: with 3600 s left it idles 3600 - 840 + 30 = 2790 s, leaving 810 s, 13 minutes
        // 30 seconds, hence the label 13.
        idle((int) (left / 1000) - 14 * 60 + 30);
        assertEquals(View.VISIBLE, p.a.findViewById(R.id.eotAlert).getVisibility());
        assertEquals("13", p.text(R.id.labelMinutes));
        // Fifteen more minutes pass the due time by a minute and a half, bringing the time-up
        // dialog.
        idle(15 * 60);
        AlertDialog d = (AlertDialog) p.dialog("TextDialog").getDialog();
        assertEquals(p.a.getString(R.string.fragment_assessment_end_of_time_popup_message),
                shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK makes the app ask for the current answer; after the reply the screen finishes.
        p.answer("50");
        TestSupport.idleUntil(() -> p.a.isFinishing());
    }

    /** A worksheet past its hard due time: OK at "time is up" submits it and shows the summary. */
    @Test
    public void worksheetPastItsHardDueTimeIsSubmitted() throws Exception {
        TestSupport.logIn("ana", "apple1", 701);
        Page.tapCard(701, "Adding Fractions");
        Intent intent = TestSupport.nextStarted();
        Bundle extras = intent.getExtras();
        AssignableResponse.AssignableData work = AssignableResponse.AssignableData.get(extras);
        // The card's intent is edited before the screen is built: a hard due time one second ago.
        work.softDue = false;
        work.dueDateTimestamp = System.currentTimeMillis() - 1000;
        work.putSelf(extras);
        Page p = new Page(Robolectric.buildActivity(AssignmentLookoutActivity.class, intent.replaceExtras(extras)).setup().get());
        // The time-up dialog is there right after setup, with the assignment message rather than
        // the assessment one.
        AlertDialog d = (AlertDialog) p.dialog("TextDialog").getDialog();
        assertEquals(p.a.getString(R.string.fragment_assignment_end_of_time_popup_message),
                shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.startNext(FrameActivity.class);
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by this many seconds, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countdownAfterTwelveMinutesThenSessionTimeout() throws Exception {
        Page p = Page.open(701, "Decimal Place Value", AssignmentLookoutActivity.class);
        for (int round = 0; round < 2; round++) {
            // No timeout dialog at 11:00 since the last activity, but one by 12:05 that shows 2
            // minutes left.
            idle(11 * 60);
            assertEquals(null, p.dialog("TimeOutDialog"));
            idle(65);
            assertEquals("2", p.dialogText("TimeOutDialog", R.id.minutes));
            if (round == 0) {
                p.dialog("TimeOutDialog").getDialog().findViewById(R.id.btnIamBack).performClick();
            }
        }
        // Round 1 is left alone; three more minutes, 15:05 in all, bring the session timeout.
        idle(3 * 60);
        assertNotNull(p.dialog("SessionTimeoutDialog"));
    }

    @Test
    public void sessionTimesOutAfterTheCountdownIsRecreated() throws Exception {
        TestSupport.logIn("kai", "kiwi6", 701);
        ActivityController<AssignmentLookoutActivity> c = controller(701, "Decimal Place Value");
        // 12:05 brings the timeout dialog; after recreation 3:05 more still reach the session
        // timeout.
        idle(12 * 60 + 5);
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("TimeOutDialog"));
        c.recreate();
        idle(3 * 60 + 5);
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("SessionTimeoutDialog"));
    }
}
