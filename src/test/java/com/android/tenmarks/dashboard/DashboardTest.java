/*
 * Robolectric tests that log a student account in, build the dashboard activity and drive its
 * views: the open-work lists, reloading after a failed load, bottom-bar navigation, the overflow
 * dialog's rows, the Settings and About dialogs, and the asset download service. The static
 * helpers are shared: open logs in and then runs the whole lifecycle, cards collects the card
 * titles once a list has children, dialog clicks an opener and looks up the shown DialogFragment
 * by its tag, and opens and tapLink check which activity was started next. Tests that must act or
 * look before the activity resumes build the activity controller step by step instead of calling
 * open.
 */
package com.android.tenmarks.dashboard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.tenmarks.*;
import com.android.tenmarks.services.DownloadAssetsService;
import com.android.tenmarks.ui.DashboardFragment;
import com.android.tenmarks.ui.WorkDashboardFragment;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Work dashboards, refresh, bottom bar and overflow gates, Settings, About, asset update. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Logs in before the activity is built, so the dashboard is created with that account and
     * classroom selected; setup() runs the lifecycle from create through visible.
     */
    static DashboardActivity open(String user, String password, long classroomId) throws Exception {
        TestSupport.logIn(user, password, classroomId);
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no such view exists under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the title text of each child the list currently holds, in order, so the result
     * reflects the attached row views rather than the full adapter.
     */
    static List<String> cards(DashboardActivity a, int listId) throws Exception {
        ViewGroup list = a.findViewById(listId);
        // Right after setup the cards have not arrived, so the list has no children yet and
        // reading it at once would give an empty list.
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            l.add(text(list.getChildAt(i), R.id.title));
        }
        return l;
    }

    /**
     * Returns null when no fragment with this tag was shown after the click.
     */
    static DialogFragment dialog(DashboardActivity a, View opener, String tag) {
        opener.performClick();
        // The click only schedules the dialog's fragment transaction; idling the main looper lets
        // it commit so findFragmentByTag can find it.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View overflowRow(DashboardActivity a, int id) {
        // Each call clicks the overflow button again and opens a new overflow dialog, so a row
        // from an earlier call is not reused.
        return dialog(a, a.findViewById(R.id.overflow), "Overflow").getDialog().findViewById(id);
    }

    static void opens(View button, Class<?> screen) throws Exception {
        // Unlike performClick, Robolectric's checkedPerformClick refuses to click a view that is
        // not shown, so a hidden button fails here.
        assertTrue(shadowOf(button).checkedPerformClick());
        // Reads the next activity started anywhere in the application and compares its component's
        // class name with the expected screen.
        assertEquals(screen.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    static Intent tapLink(View about, int id) throws Exception {
        // The link is fired by calling the first ClickableSpan in the text directly, as a tap on
        // it would, instead of dispatching touch events.
        TextView link = about.findViewById(id);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // Lets any work the span posted run before the started intent is read.
        ShadowLooper.idleMainLooper();
        // The report-an-error link shows a dialog instead of starting an activity, so null is
        // returned for it rather than consuming a started intent.
        return id == R.id.reportAnError ? null : TestSupport.nextStarted();
    }

    @Test
    public void newerDashboardShowsOpenWorkByDateRules() throws Exception {
        // Classroom 701 selects the newer work dashboard, checked next by the fragment type placed
        // in the frame.
        DashboardActivity a = open("eve", "elm5", 701);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof WorkDashboardFragment);
        // The stand-in also sends "Unit 2 Check", which starts tomorrow.
        assertEquals(asList("Adding Fractions", "Decimal Place Value", "Adding Fractions (Do Over)",
                "Amplifier: Fractions", "Unit 1 Check"), cards(a, R.id.list_view));
        ViewGroup list = a.findViewById(R.id.list_view);
        // The first card's status line reads "Start Assignment" and the second card's source line
        // reads "Personal Work".
        assertEquals("Start Assignment", text(list.getChildAt(0), R.id.status_and_type));
        assertEquals("Personal Work", text(list.getChildAt(1), R.id.source));
        // The points count is shown inside the frame's fragment.
        assertEquals("30", text(a.findViewById(R.id.frame), R.id.num_points));
        // Waits until the vendor URL is stored in the default shared preferences under this key,
        // so the test ends only after that reply is saved.
        TestSupport.idleUntil(() -> "//questions.learnosity.com?v2.91.5".equals(PreferenceManager
                .getDefaultSharedPreferences(a).getString("LEARNOSITY_VENDOR_URL_KEY", null)));
    }

    @Test
    public void emptyListShowsEmptyMessage() throws Exception {
        // Classroom 705 returns no open work.
        DashboardActivity a = open("eve", "elm5", 705);
        View empty = a.findViewById(android.R.id.empty);
        TestSupport.idleUntil(() -> text(empty, R.id.msg).equals(a.getString(R.string.empty_work_dashboard_msg)));
        // The okay button is hidden in the empty state, while after a failed load the same view's
        // button retries.
        assertEquals(View.GONE, empty.findViewById(R.id.button_okay).getVisibility());
    }

    @Test
    public void failedLoadShowsRetryAndRetryLoadsAgain() throws Exception {
        TestSupport.logIn("eve", "elm5", 701);
        // Only create() is run, so the selected classroom can be changed before start and resume
        // load the work.
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).create();
        LoginUtils.changeSelectedClassId(c.get(), 999); // the stand-in answers 404
        DashboardActivity a = c.start().resume().visible().get();
        View empty = a.findViewById(android.R.id.empty);
        // The empty view shows the error message from the failed reply.
        TestSupport.idleUntil(() -> text(empty, R.id.msg).equals("Unknown classroom 999"));
        // The classroom is set back to 701 before retrying, so the retry asks for a classroom that
        // loads.
        LoginUtils.changeSelectedClassId(a, 701);
        empty.findViewById(R.id.button_okay).performClick();
        // Advancing the looper by one second lets delayed work from the retry run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Five cards, the same count the newer dashboard shows for classroom 701.
        assertEquals(5, cards(a, R.id.list_view).size());
    }

    @Test
    public void legacyDashboardRefreshesFromOverflow() throws Exception {
        // Classroom 702 selects the legacy dashboard fragment, whose list id is listView rather
        // than list_view.
        DashboardActivity a = open("eve", "elm5", 702);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof DashboardFragment);
        List<String> titles = asList("Multiplying by 10", "Rounding", "Multiplying by 10 (Do Over)",
                "Amplifier for\nAmplifier: Place Value", "Grade 4 Review");
        assertEquals(titles, cards(a, R.id.listView));
        assertEquals("five cards are wider than the screen", View.GONE, a.findViewById(R.id.dashboard_background).getVisibility());
        // The refresh row is in the overflow dialog, not on the screen.
        overflowRow(a, R.id.refresh).performClick();
        View wheel = a.findViewById(R.id.progressIndeterminateView);
        // The progress wheel shows at once after the click, before any reply is handled.
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // The wheel ends INVISIBLE, not GONE, when the reload finishes.
        TestSupport.idleUntil(() -> wheel.getVisibility() == View.INVISIBLE);
        assertEquals(titles, cards(a, R.id.listView));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void bottomBarOpensEachScreen() throws Exception {
        // Classroom 0 leaves the saved classroom choice empty, and this account still reaches
        // every screen below.
        DashboardActivity a = open("ana", "apple1", 0);
        opens(a.findViewById(R.id.reports), ReportsActivity.class);
        opens(a.findViewById(R.id.games), GamesDashboardActivity.class);
        opens(a.findViewById(R.id.math_labs_nav_button), MathLabsDashboardActivity.class);
        opens(a.findViewById(R.id.jam_sessions), JammingDashboardActivity.class);
        opens(a.findViewById(R.id.launchCertificates), CertificateActivity.class);
        // The rewards button stays hidden for this account.
        assertEquals(View.GONE, a.findViewById(R.id.launchRewards).getVisibility());
        // The work button is disabled on the dashboard itself, since it is the screen already
        // shown.
        assertFalse(a.findViewById(R.id.work).isEnabled());
        // Wide screens have certificates on the bar, not in the menu.
        assertEquals(View.GONE, overflowRow(a, R.id.certificates).getVisibility());
        // Reports is built on its own to check that its work button leads back to the dashboard.
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        opens(reports.findViewById(R.id.work), DashboardActivity.class);
    }

    @Test
    public void summerProgramSwapsGamesAndCertificatesForRewards() throws Exception {
        // Classroom 704 hides games and math labs and shows rewards.
        DashboardActivity a = open("ben", "banana2", 704);
        assertEquals(View.GONE, a.findViewById(R.id.games).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.math_labs_nav_button).getVisibility());
        // Rewards is reachable from both the bar and the overflow dialog, while certificates is
        // hidden in the dialog.
        opens(a.findViewById(R.id.launchRewards), RewardsActivity.class);
        assertEquals(View.GONE, overflowRow(a, R.id.certificates).getVisibility());
        opens(overflowRow(a, R.id.rewards), RewardsActivity.class);
    }

    @Test
    public void archivedStudentGetsMessageAndNoScreens() throws Exception {
        TestSupport.logIn("cam", "cherry3", 0);
        // Checked before resume: the open-work reply then logs an archived student out (CroutonFragment).
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).create().start();
        DashboardActivity a = c.get();
        // Each of these taps must start nothing; getNextStartedActivity is checked once afterwards
        // and is null only if no tap, including the certificates row, started a screen.
        for (int id : new int[] {R.id.reports, R.id.games, R.id.jam_sessions}) {
            a.findViewById(id).performClick();
        }
        overflowRow(a, R.id.certificates).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.GONE, a.findViewById(R.id.math_labs_nav_button).getVisibility());
        assertEquals(View.GONE, overflowRow(a, R.id.rewards).getVisibility());
        // Resuming lets the open-work reply arrive, after which the frame shows the
        // archived-student message.
        c.resume();
        assertEquals(a.getString(R.string.msg_archived_student), text(a.findViewById(R.id.frame), R.id.msg));
    }

    @Test
    public void settingsAndAboutReachTheirParts() throws Exception {
        DashboardActivity a = open("ana", "apple1", 0);
        // overflowRow returns the settings row, and dialog clicks it and returns the fragment
        // tagged "settings".
        View settings = dialog(a, overflowRow(a, R.id.settings), "settings").getView();
        // The settings dialog shows version, user name and classroom name.
        assertEquals(asList("4.39", "ana", "Math 5A"), asList(text(settings, R.id.version),
                text(settings, R.id.user), text(settings, R.id.classroom)));
        // Five taps on the version row switch the shown version from "4.39" to the longer
        // "4.39.244".
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.versionRow).performClick();
        }
        assertEquals("4.39.244", text(settings, R.id.version));
        // The change-classroom button opens the class chooser dialog.
        assertTrue(dialog(a, settings.findViewById(R.id.change_classroom), "ClassChooserDialog") != null);
        View about = dialog(a, settings.findViewById(R.id.about), "about").getView();
        // The expected links are built from the host given in the tenmarks.host system property.
        String host = System.getProperty("tenmarks.host");
        assertEquals(host + "/privacy-policy", tapLink(about, R.id.privacyPolicy).getDataString());
        assertEquals(host + "/terms-of-use", tapLink(about, R.id.termsOfUse).getDataString());
        // The legal-notices tap returns an intent, which is used to build and set up
        // LegalNoticesActivity; its first content child holds the notice text.
        ViewGroup legal = (ViewGroup) shadowOf(Robolectric.buildActivity(LegalNoticesActivity.class,
                tapLink(about, R.id.legalNotices)).setup().get()).getContentView();
        assertEquals(a.getString(R.string.activity_legal_notices_text), ((TextView) legal.getChildAt(0)).getText());
        // This link shows an alert dialog, whose message is then checked.
        tapLink(about, R.id.reportAnError);
        assertEquals(a.getString(R.string.settings_fragment_label_report_an_error_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Logging out starts the login screen and clears the logged-in state.
        settings.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertFalse(LoginUtils.isLoggedIn(a));
    }

    /**
     * Runs the download service synchronously for the given intent and returns the asset paths it
     * logged under the tag AssetUtils.
     */
    static List<String> runUpdate(Intent service) {
        // Clears earlier log lines so only this run's downloads are counted.
        ShadowLog.clear();
        Robolectric.buildIntentService(DownloadAssetsService.class, service).create().handleIntent();
        // Idling the main looper runs work the service posted to it.
        ShadowLooper.idleMainLooper();
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AssetUtils")) {
            if (item.msg.startsWith("Downloading ")) {
                l.add(item.msg.replaceAll(".*/assets/mobile/(\\S+) to .*", "$1"));
            }
        }
        return l;
    }

    @Test
    public void assetUpdateDownloadsChangedFilesOnlyThenNothing() throws Exception {
        DashboardActivity a = open("ana", "apple1", 0);
        // Starting the dashboard starts DownloadAssetsService, and that intent is reused for both
        // runs below.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(DownloadAssetsService.class.getName(), service.getComponent().getClassName());
        String page = "html/question_template.html";
        // The page's content is read before the update so the appended text can be compared
        // exactly.
        String before = AssetUtils.getFileContent(a, page);
        // The stand-in serves the app's assets with this one page changed.
        assertEquals(asList("manifest.json", page), runUpdate(service));
        // Read anew only because the dashboard's receiver cleared the file cache.
        assertEquals(before + "\n<!-- updated by the server -->\n", AssetUtils.getFileContent(a, page));
        // A second run with nothing changed downloads only the manifest.
        assertEquals(asList("manifest.json"), runUpdate(service));
    }
}
