/*
 * Robolectric tests of the reports dashboard: its four tiles, the detail list each tile opens, and
 * the assignment summary and solutions screens reached from those lists. open logs in to a
 * classroom and returns the dashboard once the tiles it expects have text. shown, list and back
 * work on whichever fragment sits in the frame. Classroom 701 has assessments, 702 has no
 * assessments tile and a solutions button, and 703 has no data to show.
 */
package com.android.tenmarks.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.FrameActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.ReportsActivity;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.ui.worksheet.SolutionLookoutFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.ResourceUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** dia has seeded work: in 701 a worksheet at 50% and its do-over at 100%, an assessment, three jam sessions. */
    private ReportsActivity open(long classroomId) throws Exception {
        ActivityUtils.launchReports(TestSupport.logIn("dia", "date4", classroomId));
        ReportsActivity reports = TestSupport.startNext(ReportsActivity.class);
        // The assessments count is awaited only in 701, because in 702 the assessments views are
        // absent and reading them would fail.
        TestSupport.idleUntil(() -> !text(reports, R.id.averageScore).isEmpty() && !text(reports, R.id.skillsJammed).isEmpty()
                && !text(reports, R.id.assignmentsCompleted).isEmpty()
                && (classroomId != 701 || !text(reports, R.id.assessmentsCompleted).isEmpty()));
        return reports;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Fragment shown(ReportsActivity a) {
        // Pending transactions run first, so a fragment committed by the preceding click is
        // already in the frame when it is looked up.
        a.getSupportFragmentManager().executePendingTransactions();
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Reads the fill colour of the layer with id background in the average-score star; the tests
     * expect dark yellow at 66.7% and dark brown at 50%.
     */
    private static int star(ReportsActivity a) {
        LayerDrawable star = (LayerDrawable) ((ImageView) a.findViewById(R.id.iconAverageScore)).getDrawable();
        return ((GradientDrawable) star.findDrawableByLayerId(R.id.background)).getColor().getDefaultColor();
    }

    @Test
    public void premiumDashboardShowsTheRecordedWork() throws Exception {
        ReportsActivity a = open(701);
        assertEquals("66.7%", text(a, R.id.averageScore));
        assertEquals(a.getResources().getColor(R.color.reports_chalkboard_star_bg_dark_yellow), star(a));
        assertEquals("1", text(a, R.id.assignmentsCompleted));
        assertEquals("1", text(a, R.id.assessmentsCompleted));
        assertEquals("3", text(a, R.id.skillsJammed));
    }

    @Test
    public void freeClassroomHasNoAssessmentsAndASolutionsButton() throws Exception {
        ReportsActivity a = open(702);
        assertNull(a.findViewById(R.id.layoutAssessments));
        assertEquals("50%", text(a, R.id.averageScore));
        assertEquals(a.getResources().getColor(R.color.reports_chalkboard_star_bg_dark_brown), star(a));
        // The 50% row's summary hides the view-solutions label, but its button still opens
        // assignable 7026 under the extra key AssignableId.
        FrameActivity s = summary(a, "50%");
        assertEquals("1", text(s, R.id.valueIncorrect));
        assertEquals(View.GONE, s.findViewById(R.id.labelViewSolutions).getVisibility());
        s.findViewById(R.id.btnViewSolutions).performClick();
        assertEquals(7026, TestSupport.nextStarted().getLongExtra("AssignableId", 0));
    }

    @Test
    public void tilesWithoutDataShowTheirMessage() throws Exception {
        ReportsActivity a = open(703);
        // In classroom 703 the average tile opens a no-data dialog instead of a detail list; shown
        // is called only to flush any pending transaction before the dialog is read.
        a.findViewById(R.id.layoutAvgScore).performClick();
        shown(a);
        assertEquals(ResourceUtils.getResourceString(a, true, R.string.fragment_reports_dashboard_msg_no_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", text(a, R.id.assignmentsCompleted));
    }

    private static ListView list(ReportsActivity a) {
        // populateItems makes the shadow build a view for each adapter item, so text searches also
        // find rows that were never laid out.
        ListView l = (ListView) shown(a).getView().findViewById(R.id.listView);
        shadowOf(l).populateItems();
        return l;
    }

    private static void back(ReportsActivity a) {
        // Every detail fragment has a back button that must bring back ReportsDashboard; later
        // tile clicks depend on the dashboard views being shown again.
        shown(a).getView().findViewById(R.id.backButton).performClick();
        assertTrue(shown(a) instanceof com.android.tenmarks.ui.ReportsDashboard);
    }

    @Test
    public void detailsShowTheReportsAndOpenWhatTheirRowsName() throws Exception {
        ReportsActivity a = open(701);
        a.findViewById(R.id.layoutAvgScore).performClick();
        ListView l = list(a);
        assertTrue(shadowOf(l).findIndexOfItemContainingText("Number and Operations in Base Ten") >= 0);
        // The row for standard 5.NBT.5 is searched by its prefix, and its description must be a
        // Spanned text.
        Spanned standard = (Spanned) ((TextView) shadowOf(l).findItemContainingText("5.NBT.5 Fluently multiply")
                .findViewById(R.id.standardDescription)).getText();
        int styledTo = 0;
        // Finds the furthest end of any AbsoluteSizeSpan; for a 40-character description some span
        // must end at 40, leaving no unstyled tail.
        for (AbsoluteSizeSpan size : standard.getSpans(0, standard.length(), AbsoluteSizeSpan.class)) {
            styledTo = Math.max(styledTo, standard.getSpanEnd(size));
        }
        assertEquals("the description is styled to its end", standard.length(), styledTo);
        back(a);

        a.findViewById(R.id.layoutAssignments).performClick();
        l = list(a);
        // In the assignments list the do-over row shows its score in the label4 column.
        assertEquals("75%", ((TextView) shadowOf(l).findItemContainingText("Whole Numbers Do-over")
                .findViewById(R.id.label4)).getText().toString());
        shadowOf(l).clickFirstItemContainingText("50%");
        // The 50% row opens assignable 7017; this screen receives it under the lowercase key
        // assignableId.
        assertEquals(7017, TestSupport.nextStarted().getLongExtra("assignableId", 0));
        back(a);

        TestSupport.assertReachable(a.findViewById(R.id.layoutAssessments));
        a.findViewById(R.id.layoutAssessments).performClick();
        l = list(a);
        assertTrue(shadowOf(l).findIndexOfItemContainingText("Grade 5 - Unit 0 Check") >= 0);
        View unfinished = shadowOf(l).findItemContainingText("5.NBT.3 - Read, write and compare decimals to thousandths.");
        // An unfinished assessment standard shows a dash instead of a score, out of 3.
        assertEquals("—/3", ((TextView) unfinished.findViewById(R.id.score)).getText().toString());
        // The row holding the view-solutions label opens SolutionLookoutFragment for assignable
        // 7019 with type "assessment".
        shadowOf(l).findItemContainingText(ResourceUtils.getResourceString(a, false,
                R.string.report_card_label_view_solutions)).findViewById(R.id.viewSolutions).performClick();
        Intent solutions = TestSupport.nextStarted();
        assertEquals(SolutionLookoutFragment.class.getName(), solutions.getStringExtra(ActivityUtils.FRAGMENT_CLASS));
        assertEquals(7019, solutions.getLongExtra("AssignableId", 0));
        assertEquals("assessment", solutions.getStringExtra("type"));
        back(a);

        TestSupport.assertReachable(a.findViewById(R.id.layoutSkillsJammed));
        a.findViewById(R.id.layoutSkillsJammed).performClick();
        // Clicking a skill replaces the list contents in the same fragment with its sessions; the
        // fresh list call rebuilds rows for the new adapter, so the fourth row holds 90%.
        shadowOf(list(a)).clickFirstItemContainingText("Multiply within 100");
        l = list(a);
        assertEquals(4, l.getAdapter().getCount());
        assertEquals(3, shadowOf(l).findIndexOfItemContainingText("90%"));
    }

    /** The summary that a completed-assignments row opens, once its staggered reveal is over. */
    private static FrameActivity summary(ReportsActivity a, String row) throws Exception {
        a.findViewById(R.id.layoutAssignments).performClick();
        shadowOf(list(a)).clickFirstItemContainingText(row);
        FrameActivity s = TestSupport.startNext(FrameActivity.class);
        // The summary fills its totals, and the test then advances the main looper one second so
        // every delayed reveal has run before views are read.
        TestSupport.idleUntil(() -> !text(s, R.id.valueTotal).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return s;
    }

    @Test
    public void doOverSummaryComparesWithItsMainWorksheet() throws Exception {
        // The 75% do-over row's summary shows an up arrow compared with its main worksheet, 7017,
        // whose row reads 50%.
        FrameActivity s = summary(open(701), "75%");
        assertEquals("75%", text(s, R.id.percentage));
        assertEquals("2", text(s, R.id.valueCorrect));
        assertEquals("2", text(s, R.id.valueTotal));
        assertEquals(R.drawable.ic_arrow_up_summary,
                shadowOf(((ImageView) s.findViewById(R.id.iconDoOverArrow)).getDrawable()).getCreatedFromResId());
        TestSupport.assertReachable(s.findViewById(R.id.labelViewDoOver));
        // View do-over opens the do-over itself (7018), while view solutions opens 7017, the same
        // id the 50% row opened.
        s.findViewById(R.id.labelViewDoOver).performClick();
        assertEquals(7018, TestSupport.nextStarted().getLongExtra("AssignableId", 0));
        s.findViewById(R.id.labelViewSolutions).performClick();
        assertEquals(7017, TestSupport.nextStarted().getLongExtra("AssignableId", 0));
    }
}
