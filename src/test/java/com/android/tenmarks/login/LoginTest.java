/*
 * Drives the student log-in flows end to end under Robolectric: password and Clever sign-in, the
 * classroom chooser, silent re-login after an idle hour, duplicate-login and vanished-classroom
 * handling, forgot-password, and log-out from three screens. Each test follows the app from screen
 * to screen by reading the next started intent and building that activity from it. State carries
 * between steps through the stored login read back with LoginUtils and the default shared
 * preferences, so idleAnHour only affects activities built after it. Dialogs are looked up by
 * fragment tag after idling until they appear.
 */
package com.android.tenmarks.login;

import static com.android.tenmarks.TestSupport.idleUntil;
import static com.android.tenmarks.TestSupport.logIn;
import static com.android.tenmarks.TestSupport.nextStarted;
import static com.android.tenmarks.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.DashboardActivity;
import com.android.tenmarks.LoginActivity;
import com.android.tenmarks.R;
import com.android.tenmarks.ReportsActivity;
import com.android.tenmarks.TestSupport;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.ui.ForgotPasswordFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;

/** The log-in jobs, from the login screen or the dashboard, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInChecksTheFieldsAndThePasswordThenOpensTheDashboard() throws Exception {
        // loginScreen goes through launchLoginFlow, so the login screen starts from the same
        // intent the app itself would send.
        LoginActivity login = loginScreen().get();
        // With both fields empty the required-field error lands on the username field;
        // String.valueOf turns a missing error into "null", so the assertion fails instead of
        // throwing.
        signIn(login, "", "");
        assertEquals(login.getString(R.string.error_field_required),
                String.valueOf(((EditText) login.findViewById(R.id.username)).getError()));
        // A wrong password leaves the user on the login screen with the backend's error text in a
        // TextDialog.
        signIn(login, "ana", "pear");
        assertEquals("Invalid username or password.", message(login));
        // The right pair starts the dashboard and the login screen finishes itself.
        signIn(login, "ana", "apple1");
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSoftKeyboardHidesTheLogoAndTheHills() throws Exception {
        // Native graphics mode makes the draw call produce real pixels, so sampling the centre of
        // each view checks that its GradientDrawable colour is actually painted on screen and not
        // covered.
        LoginActivity login = loginScreen().get();
        View screen = login.getWindow().getDecorView();
        // The bitmap is the size of the whole window, so coordinates from getLocationInWindow
        // index it directly.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        for (int id : new int[] {R.id.logo, R.id.hills}) {
            ImageView decor = login.findViewById(id);
            int[] at = new int[2];
            decor.getLocationInWindow(at);
            assertEquals(((GradientDrawable) decor.getDrawable()).getColor().getDefaultColor(),
                    picture.getPixel(at[0] + decor.getWidth() / 2, at[1] + decor.getHeight() / 2));
        }
        // Before the keyboard appears, dummy_view is invisible but still takes part in layout,
        // unlike the GONE state checked below.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.dummy_view).getVisibility());
        View frame = login.findViewById(R.id.frame);
        frame.getLayoutParams().height = 10; // the soft keyboard takes the rest of the window
        // Idling the main looper runs the layout pass, so whatever reacts to the smaller frame has
        // run before the visibility checks.
        frame.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.logo, R.id.hills, R.id.dummy_view}) {
            assertEquals(View.GONE, login.findViewById(id).getVisibility());
        }
    }

    @Test
    public void anArchivedStudentLogsInAndSeesTheArchivedMessage() throws Exception {
        LoginActivity login = loginScreen().get();
        // cam is an archived student: sign-in still succeeds, and the dashboard shows the archived
        // message only after its loading finishes, hence the wait.
        signIn(login, "cam", "cherry3");
        TextView msg = startNext(DashboardActivity.class).findViewById(R.id.msg);
        idleUntil(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.msg_archived_student), msg.getText().toString());
        // The standard request header carries the stored auth token under tm-auth-token.
        assertEquals(LoginUtils.getAuthToken(login), LoginUtils.getStandardHeader(login).get("tm-auth-token"));
    }

    @Test
    public void severalClassroomsOpenTheChooserAndASpanishOneSwitchesTheLanguage() throws Exception {
        // ben belongs to several classrooms, so a chooser dialog appears; populateItems makes the
        // shadow create the rows so their text can be searched.
        LoginActivity login = logIn("ben", "banana2", 0);
        ListView chooser = dialog(login, "ClassChooserDialog").findViewById(R.id.listView);
        shadowOf(chooser).populateItems();
        assertTrue(shadowOf(chooser).findIndexOfItemContainingText("Matemáticas 3") >= 0);
        // Choosing classroom 703 starts the dashboard, puts "703" in the classroom header and
        // switches the app's strings to Spanish, as the general_error text shows.
        choose(login, 703);
        DashboardActivity dashboard = startNext(DashboardActivity.class);
        assertEquals("703", LoginUtils.getStandardHeader(login).get("tm-student-classroom-id"));
        assertEquals("Algo salió mal. Inténtalo de nuevo.", dashboard.getString(R.string.general_error));
    }

    @Test
    public void settingsChangeTheClassroomAndRestartTheApp() throws Exception {
        // The dashboard helper has already opened the overflow dialog, so the first tap reaches
        // its settings entry.
        DashboardActivity dashboard = dashboard("ben", "banana2", 702);
        tap(dashboard, "Overflow", R.id.settings);
        tap(dashboard, "settings", R.id.change_classroom);
        // Choosing another classroom restarts at the dashboard with the new id in the header.
        choose(dashboard, 704);
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("704", LoginUtils.getStandardHeader(dashboard).get("tm-student-classroom-id"));
    }

    @Test
    public void cleverReturnLogsInItsFailureShowsTheCleverErrorAndAnIdleHourAsksForClever() throws Exception {
        ActivityController<LoginActivity> controller = loginScreen();
        LoginActivity login = controller.get();
        // The code "nobody" is refused at the redirect, so the login screen shows
        // clever_login_error.
        returnFromClever(controller, "nobody");
        assertEquals(login.getString(R.string.clever_login_error), message(login));

        // The same controller makes a second round trip, now with a code that signs a student in.
        returnFromClever(controller, "ana-clever");
        Intent next = nextStarted();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // Backdating the activity time makes the dashboard built next treat the session as stale;
        // for a Clever user it starts another screen carrying the Clever re-login message as
        // MESSAGE.
        idleAnHour(login);
        Robolectric.buildActivity(DashboardActivity.class, next).setup();
        assertEquals(login.getString(R.string.fragment_dashboard_msg_relogin_clever_user),
                nextStarted().getStringExtra(ActivityUtils.MESSAGE));
    }

    @Test
    public void forgotPasswordChecksTheNameAndSendsTheRequest() throws Exception {
        ActivityController<LoginActivity> controller = loginScreen();
        LoginActivity login = controller.get();
        login.findViewById(R.id.forgotPassword).performClick();
        // The click starts an intent that is delivered back to this same activity through
        // newIntent; that is how the frame switches to ForgotPasswordFragment.
        controller.pause().newIntent(nextStarted()).resume();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ForgotPasswordFragment);
        EditText user = login.findViewById(R.id.username);
        login.findViewById(R.id.btnSubmit).performClick();
        // An empty name is rejected on the field itself.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(user.getError()));
        user.setText("nobody");
        login.findViewById(R.id.btnSubmit).performClick();
        // An unknown name gets the request-failed message.
        assertEquals(login.getString(R.string.fragment_forgot_password_request_failed), message(login));
        user.setText("ben");
        login.findViewById(R.id.btnSubmit).performClick();
        // A known name hides the form and shows the response once the request completes.
        idleUntil(() -> login.findViewById(R.id.forgotResponse).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.forgotForm).getVisibility());
    }

    @Test
    public void createFreeAccountOpensTheSiteInABrowser() throws Exception {
        loginScreen().get().findViewById(R.id.createFreeAccount).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent's data is exactly the host string from Urls.
        assertEquals(Urls.getHost(), browser.getDataString());
    }

    @Test
    public void afterAnIdleHourTheAppLogsInAgainSilently() throws Exception {
        LoginActivity login = logIn("ben", "banana2", 702);
        // The first token is kept so the silent re-login can be seen to replace it.
        String token = LoginUtils.getAuthToken(login);
        idleAnHour(login);
        // Built without an intent after an idle hour, the dashboard logs in again without the
        // login screen; the spinner turns invisible when that ends, and a hidden retry panel shows
        // it succeeded.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View wheel = dashboard.findViewById(R.id.progressIndeterminateView);
        idleUntil(() -> wheel.getVisibility() == View.INVISIBLE);
        assertNotEquals(token, LoginUtils.getAuthToken(login));
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.retryParent).getVisibility());
    }

    @Test
    public void aTokenReplacedByAnotherLoginLeadsToLoginWithTheDuplicateLoginMessage() throws Exception {
        LoginActivity login = logIn("ana", "apple1", 0);
        // A second login for ana made straight against the login endpoint replaces the token the
        // app holds; the response body is not needed, so the stream is only opened to send the
        // request.
        new URL(Urls.makeUrl(Urls.PATH_LOGIN_STUDENT) + "?username=ana&password=apple1").openStream().close();
        // The dashboard's request with the replaced token fails and sends the user to the login
        // screen with the duplicate-login message, while the saved username stays.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        LoginActivity again = startNext(LoginActivity.class);
        assertEquals(login.getString(R.string.duplicate_login_error), message(again));
        assertEquals("ana", LoginUtils.getUsernamePassword(login)[0]);
    }

    @Test
    public void aClassroomGoneAtReLoginShowsItsDialogAndLeadsToLogin() throws Exception {
        LoginActivity login = logIn("ben", "banana2", 799); // a classroom the stand-in no longer lists
        // The idle hour forces a re-login on the next dashboard, where the chosen classroom is no
        // longer found.
        idleAnHour(login);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(login.getString(R.string.fragment_dashboard_msg_classroom_updated), message(dashboard));
        ((AlertDialog) dialog(dashboard, "TextDialog")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK on that dialog, the login screen is next and the stored login has been cleared.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(LoginUtils.isLoggedIn(login));
    }

    @Test
    public void logOutFromTheOverflowMenu() throws Exception {
        DashboardActivity dashboard = dashboard("ana", "apple1", 0);
        tap(dashboard, "Overflow", R.id.logout);
        assertLoggedOut(dashboard);
    }

    @Test
    public void logOutFromSettings() throws Exception {
        DashboardActivity dashboard = dashboard("ana", "apple1", 0);
        tap(dashboard, "Overflow", R.id.settings);
        tap(dashboard, "settings", R.id.logout);
        assertLoggedOut(dashboard);
    }

    @Test
    public void logOutFromTheReportsOverflowMenu() throws Exception {
        logIn("ana", "apple1", 0);
        // ReportsActivity has its own overflow button, which must be clicked before the Overflow
        // dialog exists.
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        reports.findViewById(R.id.overflow).performClick();
        tap(reports, "Overflow", R.id.logout);
        assertLoggedOut(reports);
    }

    static ActivityController<LoginActivity> loginScreen() throws Exception {
        TestSupport.copyAssets();
        ActivityUtils.launchLoginFlow(RuntimeEnvironment.getApplication());
        // The captured intent from launchLoginFlow is built and set up, so the returned
        // controller's activity is already resumed.
        return Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup();
    }

    /**
     * Both fields are always overwritten, including with empty strings, before the sign-in button
     * is clicked.
     */
    static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Logs in and opens the dashboard's overflow menu. */
    static DashboardActivity dashboard(String user, String password, long classroomId) throws Exception {
        logIn(user, password, classroomId);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.overflow).performClick();
        return dashboard;
    }

    static void idleAnHour(Activity activity) {
        // 3,700,000 ms is 61 minutes 40 seconds, just over an hour, so the next activity that
        // checks last_active_time sees the session as idle; commit writes synchronously so that
        // activity reads the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("last_active_time", System.currentTimeMillis() - 3700000L).commit();
    }

    /** Taps the Clever button, plays the browser and Clever (signing in the code's student) and comes back. */
    static void returnFromClever(ActivityController<LoginActivity> controller, String code) throws Exception {
        // The Clever button starts a browser intent whose data is the authorize URL carrying
        // redirect_uri.
        controller.get().findViewById(R.id.sign_in_with_clever_button).performClick();
        Uri authorize = nextStarted().getData();
        // Pausing and stopping mirrors the app going to the background while the browser is in
        // front.
        controller.pause().stop();
        HttpURLConnection c = (HttpURLConnection) new URL(
                authorize.getQueryParameter("redirect_uri") + "?code=" + code).openConnection();
        // Redirects are not followed, so the 302 response's Location, the app's callback URI, can
        // be read and handed back.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The callback arrives as a VIEW intent and the activity restarts and resumes, as when
        // returning from the browser.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))))
                .restart().resume();
    }

    static Dialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        // Dialog fragments are committed asynchronously, so this polls until the tag is found
        // before reading its Dialog.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void tap(FragmentActivity activity, String tag, int id) throws InterruptedException {
        dialog(activity, tag).findViewById(id).performClick();
    }

    static String message(FragmentActivity activity) throws InterruptedException {
        // TextDialog is expected to hold an AlertDialog; a null message becomes "null" instead of
        // throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog(activity, "TextDialog")).getMessage());
    }

    /** Picks the classroom in the chooser and confirms. */
    static void choose(FragmentActivity activity, long classroomId) throws InterruptedException {
        ListView list = dialog(activity, "ClassChooserDialog").findViewById(R.id.listView);
        // Items are matched by id, not position, so row order does not matter; if no id matches,
        // nothing is picked but Ok is still tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == classroomId) {
                shadowOf(list).performItemClick(i);
            }
        }
        tap(activity, "ClassChooserDialog", R.id.Ok);
    }

    static void assertLoggedOut(Activity activity) throws InterruptedException {
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(LoginUtils.isLoggedIn(activity));
        // Log-out also clears the saved username to an empty string.
        assertEquals("", LoginUtils.getUsernamePassword(activity)[0]);
    }
}
