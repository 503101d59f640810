package com.android.tenmarks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.android.tenmarks.ui.AssetsCopyingFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: the backend stand-in, the main looper and started activities. */
public final class TestSupport {

    /** Starts the backend stand-in once per JVM and points the app at it through tenmarks.host. */
    public static void startBackend() throws Exception {
        if (System.getProperty("tenmarks.host") == null) {
            int port = backend.Backend.start(0).getAddress().getPort();
            System.setProperty("tenmarks.host", "http://127.0.0.1:" + port);
        }
    }

    /** Runs the main looper until the condition holds, waiting for the app's background threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() throws InterruptedException {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the activity that the app started next, of the given class. */
    public static <T extends Activity> T startNext(Class<T> type) throws InterruptedException {
        Intent intent = nextStarted();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Scrolls the view into the window as a user would, and fails unless all of it is then inside. */
    public static void assertReachable(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown) || shown.width() != view.getWidth() || shown.height() != view.getHeight()) {
            throw new AssertionError(view + " lies outside the window: only " + shown + " shows");
        }
    }

    /** Opens the screen's overflow menu and taps one of its rows. */
    public static void overflow(FragmentActivity screen, int row) {
        assertReachable(screen.findViewById(R.id.overflow));
        screen.findViewById(R.id.overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Overflow")).getDialog()
                .findViewById(row).performClick();
    }

    /** A fresh install's first start: the asset copy that the launcher opens, run to its end. */
    public static void copyAssets() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class)
                .putExtra(ActivityUtils.FRAGMENT_CLASS, AssetsCopyingFragment.class.getName());
        Robolectric.buildActivity(FrameActivity.class, intent).setup();
        nextStarted();
    }

    /**
     * Installs the app, logs in through the login screen against the backend stand-in and, for a student
     * with several classrooms, selects the given one as the classroom chooser does. Returns the login screen.
     */
    public static LoginActivity logIn(String username, String password, long classroomId) throws Exception {
        copyAssets();
        ActivityUtils.launchLoginFlow(RuntimeEnvironment.getApplication());
        LoginActivity login = startNext(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        idleUntil(() -> LoginUtils.isLoggedIn(login));
        if (classroomId > 0) {
            LoginUtils.changeSelectedClassId(login, classroomId);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return login;
    }
}
