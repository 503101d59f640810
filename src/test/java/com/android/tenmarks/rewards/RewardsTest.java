/*
 * Robolectric tests of the rewards screen, the certificates list and the amplifier interactive.
 * fetch calls the same endpoints with the app's standard headers, so the rewards assertions
 * compare against the data the screen received rather than fixed numbers. served waits out the
 * image loader and then tells a loaded icon from the placeholder by its width. PrintShadow
 * replaces PrintManager.print in one test and stores the job name and attributes in static fields.
 * Classroom 702 makes the rewards fetch fail, while 704 returns rewards.
 */
package com.android.tenmarks.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tenmarks.AmplifierActivity;
import com.android.tenmarks.CertificateActivity;
import com.android.tenmarks.DashboardActivity;
import com.android.tenmarks.FrameActivity;
import com.android.tenmarks.LoginActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.RewardsActivity;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.ui.RewardsFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /** The stand-in's answer as the screen got it (other tests change ben's points). */
    private static JsonObject fetch(String path) throws Exception {
        // Every standard header is copied onto the request, so the server answers as the logged-in
        // user; only the data member of the reply is returned.
        HttpURLConnection c = (HttpURLConnection) new URL(Urls.makeUrl(path)).openConnection();
        for (Map.Entry<String, String> h : LoginUtils.getStandardHeader(RuntimeEnvironment.getApplication()).entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject()
                .getAsJsonObject("data");
    }

    private static DashboardActivity dashboard() {
        // A MAIN/LAUNCHER intent opens the dashboard as the home screen would.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Served images are 32 px, the placeholder 96 px; the image loader batches replies for 100 ms. */
    private static boolean served(View v, int id) {
        // Advancing 100 ms releases one batch of replies; a BitmapDrawable 32 px wide counts as
        // served, and the 96 px placeholder does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 32;
    }

    @Test
    public void summerRewardsShowLevelThenEarnedAndUnearnedRewards() throws Exception {
        TestSupport.logIn("ben", "banana2", 704);
        dashboard().findViewById(R.id.launchRewards).performClick();
        RewardsActivity activity = TestSupport.startNext(RewardsActivity.class);
        JsonObject points = fetch("/student_rewards/points");
        JsonObject rewards = fetch("/student_rewards");
        JsonArray earned = rewards.getAsJsonArray("earnedCustomRewards");
        JsonArray unearned = rewards.getAsJsonArray("unearnedCustomRewardsData");
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.listView);
        View header = ((RewardsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame)).getHeaderView();
        // Child 0 is the header, followed by earned then unearned rewards, so 2 earned and 3
        // unearned give 6 children; every icon must be served before the values are read.
        TestSupport.idleUntil(() -> list.getChildCount() == 1 + earned.size() + unearned.size()
                && text(header, R.id.points).length() > 0 && served(header, R.id.pointsIcon)
                && IntStream.range(1, list.getChildCount()).allMatch(i -> served(list.getChildAt(i), R.id.rewardIcon)));

        int level = points.get("level").getAsInt();
        // The four header texts are joined and compared in one check; level 3 expects "Level 3" in
        // the level view and "4", the next level, in the circle.
        assertEquals(points.get("levelName").getAsString() + points.get("totalPoints") + "Level " + level + (level + 1),
                text(header, R.id.title) + text(header, R.id.points) + text(header, R.id.level) + text(header, R.id.circleLevel));
        ProgressBar bar = (ProgressBar) header.findViewById(R.id.progressBar);
        assertEquals(points.get("pointsRequiredForNextLevel").getAsInt(), bar.getMax());
        assertEquals(points.get("pointsEarnedForNextLevel").getAsInt(), bar.getProgress());
        for (int i = 0; i < earned.size() + unearned.size(); i++) {
            View item = list.getChildAt(1 + i);
            // u stays null for earned rows; for unearned rows it holds the entry whose reward
            // object carries the title.
            JsonObject u = i < earned.size() ? null : unearned.get(i - earned.size()).getAsJsonObject();
            assertEquals((u == null ? earned.get(i).getAsJsonObject() : u.getAsJsonObject("reward")).get("title").getAsString(),
                    text(item, R.id.title));
            // Earned rows have no tracksLeftLabel view at all (null expected); unearned rows read,
            // e.g., "40 points left to unlock".
            assertEquals(u == null ? null : u.get("pointsNeeded") + " points left to unlock",
                    u == null ? item.findViewById(R.id.tracksLeftLabel) : text(item, R.id.tracksLeftLabel));
        }
    }

    @Test
    public void failedRewardsFetchShowsRetryThatFetchesAgain() throws Exception {
        ActivityUtils.launchRewards(TestSupport.logIn("ben", "banana2", 702));
        RewardsActivity activity = TestSupport.startNext(RewardsActivity.class);
        View retry = activity.findViewById(R.id.button1);
        TestSupport.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        // Classroom 702 is refused with this message inside the empty view.
        assertEquals("Rewards are for summer program classes.", text(activity.findViewById(android.R.id.empty), R.id.msg));

        // The classroom is switched to 704 before the retry, so the repeated fetch succeeds; the
        // retry view is hidden at once, and the list is shown after a second of looper time.
        LoginUtils.changeSelectedClassId(activity, 704);
        retry.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.retryParent).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View list = activity.findViewById(R.id.listView);
        TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void overflowRefreshFetchesAgainAndLogOutEndsTheSession() throws Exception {
        ActivityUtils.launchRewards(TestSupport.logIn("ben", "banana2", 702));
        RewardsActivity activity = TestSupport.startNext(RewardsActivity.class);
        TestSupport.idleUntil(() -> activity.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
        LoginUtils.changeSelectedClassId(activity, 704);
        // The overflow refresh fetches again for the new classroom just as the retry does; logout
        // then opens the login screen, finishes this screen and clears the login.
        TestSupport.overflow(activity, R.id.refresh);
        View list = activity.findViewById(R.id.listView);
        TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        TestSupport.overflow(activity, R.id.logout);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(LoginUtils.isLoggedIn(activity));
    }

    /** Records what the print helper hands to the system's print manager. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        /**
         * The fields are static so the test can read them after the click; print returns null
         * because the returned job is not used.
         */
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = name;
            attributes = attrs;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintShadow.class)
    public void certificatesNewestFirstOpenInFullAndPrint() throws Exception {
        TestSupport.logIn("ben", "banana2", 702);
        TestSupport.overflow(dashboard(), R.id.certificates);
        CertificateActivity activity = TestSupport.startNext(CertificateActivity.class);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.listView);
        // Two certificates are expected; the newer summer one comes first.
        TestSupport.idleUntil(() -> list.getChildCount() == 2);

        assertEquals("Certificates (2)", text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.all_classes).getVisibility());
        assertEquals("Summer Warm-up Summer Math", text(list.getChildAt(0), R.id.title) + " " + text(list.getChildAt(0), R.id.grade));
        assertEquals("Times Ten Review", text(list.getChildAt(1), R.id.title));

        list.getChildAt(0).performClick();
        FrameActivity full = TestSupport.startNext(FrameActivity.class);
        View c = full.findViewById(R.id.aspectRatioContainer);
        // The expected date is the start of the day three days before today, formatted with the
        // default date format, e.g. the format of Date for that midnight in the system zone.
        Date done = Date.from(LocalDate.now().minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals("Ben Okafor|Summer Warm-up|" + DateFormat.getDateInstance().format(done) + "|Summer Math", text(c, R.id.username)
                + "|" + text(c, R.id.title) + "|" + text(c, R.id.date) + "|" + text(c, R.id.grade));

        full.findViewById(R.id.btn_print).performClick();
        assertEquals("TenMarks-Certificate", PrintShadow.job);
        // The certificate prints as a job named TenMarks-Certificate on a landscape page size.
        assertFalse(PrintShadow.attributes.getMediaSize().isPortrait());
    }

    @Test
    public void amplifierCardOpensItsInteractiveWithTheInactivityTimeout() throws Exception {
        TestSupport.logIn("ben", "banana2", 704);
        ViewGroup cards = (ViewGroup) dashboard().findViewById(R.id.list_view);
        TestSupport.idleUntil(() -> cards.getChildCount() > 0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Each card whose title contains the amplifier name has its spacer clicked, which
            // opens the interactive.
            if (text(cards.getChildAt(i), R.id.title).contains("Amplifier: Summer")) {
                cards.getChildAt(i).findViewById(R.id.spacer).performClick();
            }
        }
        AmplifierActivity activity = TestSupport.startNext(AmplifierActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        TestSupport.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("Amplifier: Summer", text(activity.getWindow().getDecorView(), R.id.title));
        // The page opens through a token login whose next parameter is the URL-encoded path
        // /student/interactive/7044?isMobileApp=true.
        assertEquals(Urls.prependHost("/tcsso/token_login?authToken=" + LoginUtils.getAuthToken(activity)
                + "&next=%2Fstudent%2Finteractive%2F7044%3FisMobileApp%3Dtrue"), shadowOf(web).getLastLoadedUrl());

        // Twelve idle minutes bring up the TimeOutDialog fragment. Loading the host's /home URL is
        // then intercepted and closes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TimeOutDialog"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Urls.prependHost("/home")));
        assertTrue(activity.isFinishing());
    }
}
