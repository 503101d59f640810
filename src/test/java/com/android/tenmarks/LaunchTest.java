/*
 * Runs a fresh install's launcher start under Robolectric. The dashboard finishes at once and
 * opens the asset-copying screen, which relaunches the dashboard; by then a font has been copied
 * to internal storage. The second dashboard finishes too and opens the login screen, whose
 * username, password and sign-in views must be visible. TestSupport runs the main looper until
 * each started activity appears.
 */
package com.android.tenmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.ui.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallCopiesAssetsThenOpensLogin() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        DashboardActivity first = Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get();
        // The dashboard finishing shows that on a fresh install it forwards to another screen
        // instead of showing itself.
        assertTrue(first.isFinishing());

        FrameActivity copying = TestSupport.startNext(FrameActivity.class);
        assertTrue(copying.getSupportFragmentManager().findFragmentById(R.id.frame)
                instanceof com.android.tenmarks.ui.AssetsCopyingFragment);
        Intent relaunch = TestSupport.nextStarted();
        assertEquals(DashboardActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(Urls.getInternalAssetsFile(RuntimeEnvironment.getApplication(),
                "assets/fonts/proxima_nova_regular.ttf").exists());

        // The dashboard is built from the relaunch intent, so it sees exactly what the copying
        // screen sent.
        DashboardActivity second = Robolectric.buildActivity(DashboardActivity.class, relaunch).setup().get();
        assertTrue(second.isFinishing());
        LoginActivity login = TestSupport.startNext(LoginActivity.class);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof LoginFragment);
        for (int id : new int[] {R.id.username, R.id.password, R.id.sign_in_button}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
