/*
 * Serves as the dashboard entry point, and first redirects when needed: it may bring a running
 * game task to the front, and it finishes itself after sending the user to asset copying or login
 * when those are not done. Otherwise it registers a local receiver that clears caches when assets
 * finish downloading, starts the download service unless a preference flag says not to, and shows
 * one of two dashboard fragments depending on the selected classroom's school year. onDestroy
 * unregisters the receiver and removes the flag, so the next creation starts a download again.
 */
package com.android.tenmarks;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.android.tenmarks.services.DownloadAssetsService;
import com.android.tenmarks.tracking.TrackUserProfile;
import com.android.tenmarks.ui.AssetsCopyingFragment;
import com.android.tenmarks.ui.DashboardFragment;
import com.android.tenmarks.ui.WorkDashboardFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.AssetUtils;
import com.android.tenmarks.utils.BottomBarUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;

import java.util.List;

public class DashboardActivity extends TenMarksActivity {

    private static final String TAG = LogUtils.makeLogTag(DashboardActivity.class);
    /**
     * Set only after the receiver is registered. The early-finish paths in onCreate leave it
     * false, so onDestroy does not unregister a receiver that was never registered.
     */
    private boolean bRegisteredAssetsReceiver;

    private BroadcastReceiver assetsDownloadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On download success, a temporary WebView is used to clear the WebView cache,
            // including disk files, and AssetUtils clears its own file contents cache.
            if ("com.android.tenmarks.services.DownloadAssetsService.downloadSuccess".equals(intent.getAction())) {
                LogUtils.LOGI(TAG, "received broadcast for assets downloaded");
                WebView webView = new WebView(DashboardActivity.this);
                webView.clearCache(true);
                AssetUtils.clearFileContentsCache();
            }
        };
    };

    @TrackUserProfile
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Calling finish() inside this method does not stop the rest of onCreate from running.
        moveGameTaskToFront();

        boolean bCopied = AssetsCopyingFragment.isAssetCopied(this);
        // Each redirect calls finish() and returns, so no receiver, service or layout is set up
        // for an activity that is closing.
        if (!bCopied) {
            ActivityUtils.launchAssetCopying(this);
            finish();
            return;
        }
        if (!LoginUtils.isLoggedIn(this)) {
            ActivityUtils.launchLoginFlow(this);
            finish();
            return;
        }


        IntentFilter extraFilter = new IntentFilter("com.android.tenmarks.services.DownloadAssetsService.downloadSuccess");
        LocalBroadcastManager.getInstance(this).registerReceiver(assetsDownloadedReceiver, extraFilter);
        // Recorded so that onDestroy knows it has to unregister.
        bRegisteredAssetsReceiver = true;

        LogUtils.LOGD(TAG, "bRegisteredAssetsReceiver = " + bRegisteredAssetsReceiver);


        // Start assets download
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "key.manifest.json", false)) {
            Intent assetDownloadService = new Intent(this, DownloadAssetsService.class);
            startService(assetDownloadService);
        }

        // Set content view for the dashboard activity
        setContentView(R.layout.activity_dashboard);

        //CHECK IF SELECTED CLASSROOM IS ELIGIBLE FOR WORK DASHBOARD
        boolean isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(this);

        // Fragments are added only on a fresh launch. The classroom check picks
        // WorkDashboardFragment for the later school years and DashboardFragment otherwise.
        if (bundle == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (isSchoolYearBTS16OrAfter) {
                ft.replace(R.id.frame, WorkDashboardFragment.createInstance(getIntent().getExtras()));
            } else {
                ft.replace(R.id.frame, DashboardFragment.createInstance(getIntent().getExtras()));
            }
            ft.commit();
        }

        BottomBarUtils.setUpBar(findViewById(R.id.bottomBar), isSpanish);

        View selected = findViewById(R.id.work);
        if (selected != null) {
            BottomBarUtils.setSelectedItem(selected);
        }
    }

    /**
     * Asks whichever dashboard fragment is in the frame for its points total, and returns 0 when
     * the frame is empty or holds another type.
     */
    public int getTotalAvailablePoints() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.frame);
        int totalPoints = 0;
        if (frag instanceof DashboardFragment) {
            DashboardFragment fragment = (DashboardFragment) frag;
            totalPoints = fragment.getTotalPoints();
        } else if (frag instanceof WorkDashboardFragment) {
            WorkDashboardFragment fragment = (WorkDashboardFragment)frag;
            totalPoints = fragment.getTotalPoints();
        }

        return totalPoints;
    }

    @Override
    public void onDestroy() {

        if (bRegisteredAssetsReceiver) {
            LogUtils.LOGD(TAG, "Receiver was registered, unregistering");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(assetsDownloadedReceiver);
        } else {
            LogUtils.LOGD(TAG, "Receiver was not registered in Destroy");
        }

        // Removing the flag makes the next onCreate start the asset download service again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("key.manifest.json").apply();
        super.onDestroy();
    }

    protected void moveGameTaskToFront() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running tasks as the system will report.
        List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < recentTasks.size(); i++) {
            String taskName = recentTasks.get(i).baseActivity.toShortString();
            // For each task whose base activity's short name contains "GamePlayActivity", that
            // task is moved to the front together with home, and this activity is finished.
            if (taskName.indexOf("GamePlayActivity") > -1) {
                am.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                finish();
            }
        }
    }
}
