/*
 * Robolectric tests of the solutions viewer in AssignmentLookoutActivity: classroom 701 hosts
 * SolutionLookoutFragment and 702 hosts SolutionFragment. open launches the viewer and returns
 * once the page data has been loaded or the activity has closed. page collects the javascript:
 * calls made while the main looper drains, so each test sees what was pushed after a single click.
 * The remaining tests cover an id of zero, a failing fetch and its retry, and recreation after a
 * failure.
 */
package com.android.tenmarks.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.tenmarks.AssignmentLookoutActivity;
import com.android.tenmarks.PageScripts;
import com.android.tenmarks.R;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.ui.VideoHintFragment;
import com.android.tenmarks.ui.worksheet.SolutionFragment;
import com.android.tenmarks.ui.worksheet.SolutionLookoutFragment;
import com.android.tenmarks.utils.ActivityUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SolutionsTest {

    /** dia's seeded answers: 7017 (701, newer screens) 36, 90, 200, 133; 7026 (702, older) 70, 102. */
    private AssignmentLookoutActivity open(long classroomId, long assignableId) throws Exception {
        ActivityUtils.launchViewSolutions(TestSupport.logIn("dia", "date4", classroomId), assignableId, "Work", "assignment");
        AssignmentLookoutActivity a = TestSupport.startNext(AssignmentLookoutActivity.class);
        // Waiting stops either when the activity finishes, as it does for id 0, or once data has
        // been loaded with a base URL.
        TestSupport.idleUntil(() -> a.isFinishing() || shadowOf(web(a)).getLastLoadDataWithBaseURL() != null);
        return a;
    }

    private static WebView web(AssignmentLookoutActivity a) {
        return (WebView) a.findViewById(R.id.tenMarksWebView);
    }

    /** What the Java asks of the page: the URLs loaded while the main looper runs. */
    private static String page(AssignmentLookoutActivity a) {
        List<String> urls = PageScripts.of(web(a));
        // The list size is taken before idling, so only the calls made during this idle are
        // returned, joined by newlines for contains checks.
        int from = urls.size();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", urls.subList(from, urls.size()));
    }

    private static String text(AssignmentLookoutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newerScreenShowsEachAnswerWithItsStatusAndVideos() throws Exception {
        AssignmentLookoutActivity a = open(701, 7017);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.webFrame) instanceof SolutionLookoutFragment);
        ((SolutionLookoutFragment.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android")).onJsReady();
        // After onJsReady, which the test calls in place of the page, the first answer is sent:
        // 36, marked correct, with 80 points shown.
        String page = page(a);
        assertTrue(page, page.contains("setUserAnswers([\"36\"])") && page.contains("setAnswerStatus('CORRECT')"));
        TestSupport.idleUntil(() -> text(a, R.id.num_points).equals("80"));

        a.findViewById(R.id.btn_next).performClick();
        page = page(a);
        // The second question's expected answer 100 is sent along with the student's 90 and an
        // INCORRECT status; with four seeded answers the counter reads "2 / 4".
        assertTrue(page, page.contains("\"answer\":\"100\"") && page.contains("setUserAnswers([\"90\"])")
                && page.contains("setAnswerStatus('INCORRECT')"));
        assertEquals("2 / 4", text(a, R.id.outOf));
        // The third question has no video, so view videos shows a no-video dialog instead of
        // starting a screen.
        a.findViewById(R.id.tab_next).performClick();
        a.findViewById(R.id.viewVideos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.fragment_solution_message_no_video_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Two tab_prev clicks return to the first question, whose videos open VideoHintFragment.
        a.findViewById(R.id.tab_prev).performClick();
        a.findViewById(R.id.tab_prev).performClick();
        a.findViewById(R.id.viewVideos).performClick();
        assertEquals(VideoHintFragment.class.getName(), TestSupport.nextStarted().getStringExtra(ActivityUtils.FRAGMENT_CLASS));
        a.findViewById(R.id.go_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void olderScreenShowsEachAnswerWithItsStatus() throws Exception {
        AssignmentLookoutActivity a = open(702, 7026);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.webFrame) instanceof SolutionFragment);
        ((SolutionFragment.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android")).onJsReady();
        // The older screen sends answers the same way: first 70, then 102 against the expected
        // 120.
        assertTrue(page(a).contains("setUserAnswers([\"70\"])"));
        a.findViewById(R.id.next).performClick();
        String page = page(a);
        assertTrue(page, page.contains("\"answer\":\"120\"") && page.contains("setUserAnswers([\"102\"])")
                && page.contains("setAnswerStatus('INCORRECT')"));
        // previous goes back from the second of two answers, so the counter reads "1 / 2".
        a.findViewById(R.id.previous).performClick();
        assertEquals("1 / 2", text(a, R.id.outOf));
    }

    @Test
    public void anIdOfZeroClosesTheScreen() throws Exception {
        // An assignable id of 0 makes the viewer close instead of fetching.
        assertTrue(open(701, 0).isFinishing());
    }

    @Test
    public void aFailedFetchShowsRetryWhichFetchesAgain() throws Exception {
        // Id 9999 is unknown to the server, whose error text is shown as the message.
        ActivityUtils.launchViewSolutions(TestSupport.logIn("dia", "date4", 701), 9999, "Work", "assignment");
        AssignmentLookoutActivity a = TestSupport.startNext(AssignmentLookoutActivity.class);
        View retry = a.findViewById(R.id.retryParent);
        TestSupport.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Unknown assignable 9999", text(a, R.id.msg));
        // A retry hides the retry view at once (INVISIBLE, not GONE); after a second of looper
        // time the repeated fetch fails again and the view comes back.
        a.findViewById(R.id.button1).performClick();
        assertEquals(View.INVISIBLE, retry.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
    }

    /** Either screen, recreated after a failed fetch, fetches again and offers the retry. */
    @Test
    public void aScreenRecreatedAfterAFailedFetchFetchesAgain() throws Exception {
        // One pass per screen type; recreate must run the fetch again and show the retry again
        // rather than stay blank.
        for (long classroom : new long[] {701, 702}) {
            ActivityUtils.launchViewSolutions(TestSupport.logIn("dia", "date4", classroom), 9999, "Work", "assignment");
            ActivityController<AssignmentLookoutActivity> c = Robolectric.buildActivity(AssignmentLookoutActivity.class,
                    TestSupport.nextStarted()).setup();
            TestSupport.idleUntil(() -> c.get().findViewById(R.id.retryParent).getVisibility() == View.VISIBLE);
            c.recreate();
            TestSupport.idleUntil(() -> c.get().findViewById(R.id.retryParent).getVisibility() == View.VISIBLE);
        }
    }
}
