/*
 * Static launchers, each of which builds an explicit Intent for one screen, packs its arguments as
 * extras, and starts it from the given Context. Several screens are hosted by FrameActivity,
 * LoginActivity or AssignmentLookoutActivity, which are told which fragment to show through the
 * FRAGMENT_CLASS extra. Some launchers pick between two targets using
 * LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear. In every launcher that records a
 * screen view with TrackingService, the tracking call comes before startActivity.
 */
package com.android.tenmarks.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.text.TextUtils;

import com.android.tenmarks.AmplifierActivity;
import com.android.tenmarks.AssignmentLookoutActivity;
import com.android.tenmarks.CertificateActivity;
import com.android.tenmarks.DashboardActivity;
import com.android.tenmarks.DoAssignableActivity;
import com.android.tenmarks.FrameActivity;
import com.android.tenmarks.GamePlayActivity;
import com.android.tenmarks.GamesDashboardActivity;
import com.android.tenmarks.JammingContentActivity;
import com.android.tenmarks.JammingDashboardActivity;
import com.android.tenmarks.LegalNoticesActivity;
import com.android.tenmarks.LoginActivity;
import com.android.tenmarks.MathLabActivity;
import com.android.tenmarks.MathLabsDashboardActivity;
import com.android.tenmarks.PracticeActivity;
import com.android.tenmarks.PracticeContentActivity;
import com.android.tenmarks.ReportsActivity;
import com.android.tenmarks.RewardsActivity;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.Assessment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.Certificate;
import com.android.tenmarks.communication.responses.GameDataResponse;
import com.android.tenmarks.communication.responses.PracticeResponse;
import com.android.tenmarks.communication.responses.VideoHint;
import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.tenmarks.tracking.TrackScreen;
import com.android.tenmarks.tracking.TrackingService;
import com.android.tenmarks.ui.AssetsCopyingFragment;
import com.android.tenmarks.ui.AssignmentSummaryLookoutFragment;
import com.android.tenmarks.ui.CompletedAssignableSummaryLookoutFragment;
import com.android.tenmarks.ui.ForgotPasswordFragment;
import com.android.tenmarks.ui.FullCertificateFragment;
import com.android.tenmarks.ui.LoginFragment;
import com.android.tenmarks.ui.VideoHintFragment;
import com.android.tenmarks.ui.worksheet.SolutionFragment;
import com.android.tenmarks.ui.worksheet.SolutionLookoutFragment;
import com.android.tenmarks.ui.worksheet.state.WorkSheetState;

import java.util.List;

public class ActivityUtils {

    public static final String ADD_TO_BACK_STACK = "add_to_back_stack_key";
    public static final String ADD_TO_BACK_STACK_NAME = "add_to_back_stack_name_key";
    /**
     * Extra key whose value is a fragment's fully qualified class name, read by the hosting
     * activity to decide what to show.
     */
    public static final String FRAGMENT_CLASS = "class_key";

    /**
     * Prefixed with this class's fully qualified name, so the key cannot clash with short extra
     * names such as "message".
     */
    public static final String EXTRA_FINISH_INTENT = ActivityUtils.class.getName()
            + ".EXTRA_FINISH_INTENT";

    /** Arguments name for message passing. */
    public static final String MESSAGE = "message";
    public static final String THEME = "theme";

    /**
     * Launch 10marks app.
     *
     * @param context
     */
    public static void launchApp(Context context) {
        // No flags are added here, unlike launchMyWork, which clears the activities above an
        // existing dashboard.
        Intent intent = new Intent(context, DashboardActivity.class);
        context.startActivity(intent);
    }

    public static void restartApp(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        ComponentName cn = intent.getComponent();
        // makeRestartActivityTask returns a main-launcher intent for the component with
        // FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, so the current task is emptied and
        // the dashboard becomes its only activity.
        Intent rootIntent = IntentCompat.makeRestartActivityTask(cn);
        context.startActivity(rootIntent);
    }

    public static void launchLoginFlow(Context context) {
        launchLoginFlow(context, null);
    }

    /**
     * Resets the task the same way as restartApp, but with LoginActivity as the root showing
     * LoginFragment.
     */
    public static void launchLoginFlow(Context context, String message) {
        Intent intent = new Intent(context, LoginActivity.class);
        ComponentName cn = intent.getComponent();
        Intent rootIntent = IntentCompat.makeRestartActivityTask(cn);
        rootIntent.putExtra(ActivityUtils.FRAGMENT_CLASS, LoginFragment.class.getName());

        // A null or empty message is skipped, so the MESSAGE extra is absent rather than blank.
        if (!TextUtils.isEmpty(message)) {
            rootIntent.putExtra(ActivityUtils.MESSAGE, message);
        }

        TrackingService.trackScreen(TrackScreen.GAScreen.LOGIN);
        context.startActivity(rootIntent);
    }

    /**
     * Launch my work.
     *
     * @param context
     */
    public static void launchMyWork(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, when a dashboard is already in the task, every activity
        // above it is finished and the user lands back at that point in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Launche forgot password flow
     *
     * @param context
     */
    public static void launchForgotPasswordFlow(Context context) {
        // Unlike launchLoginFlow, the task is not reset, so Back returns to the screen that opened
        // this one.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ActivityUtils.FRAGMENT_CLASS, ForgotPasswordFragment.class.getName());
        TrackingService.trackScreen(TrackScreen.GAScreen.FORGOT_PASSWORD);

        context.startActivity(intent);
    }

    public static void launchCarouselData(Context context, AssignableResponse.AssignableData data) {
        // When the selected classroom passes the BTS16 check, AssignmentLookoutActivity is opened;
        // otherwise DoAssignableActivity is. Both receive the same assignable, so data must be
        // non-null because putSelf is called on it.
        Class<?> c = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(context) ?
                AssignmentLookoutActivity.class : DoAssignableActivity.class;
        Intent intent = new Intent(context, c);
        Bundle args = new Bundle();
        data.putSelf(args);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    public static void launchAssignmentSummary(Context context, AssignableResponse.AssignableData assignable,
            WorkRecordResponse workRecord, WorkSheetState state, String assignmentSubmitResponse,
            int totalPoints, int pointsGainedOnSubmit) {
        Intent intent = new Intent(context, FrameActivity.class);

        intent.putExtra(ActivityUtils.FRAGMENT_CLASS,
                AssignmentSummaryLookoutFragment.class.getName());
        Bundle arg = new Bundle();

        // assignable and workRecord are each optional and are written only when non-null, whereas
        // state is stored even when it is null.
        if (assignable != null) {
            assignable.putSelf(arg);
        }

        if (workRecord != null) {
            workRecord.putSelf(arg);
        }

        // Plain string keys; the screen that reads them must use the same literals.
        arg.putSerializable("state", state);
        arg.putString("submit_response_status", assignmentSubmitResponse);
        arg.putInt("total_points", totalPoints);
        arg.putInt("points_gained", pointsGainedOnSubmit);

        // putExtras merges this bundle into the intent's extras, so the FRAGMENT_CLASS entry set
        // above is kept.
        intent.putExtras(arg);
        // The tracked screen depends on whether the assignable is an assessment; the intent is the
        // same either way.
        if (Assessment.isAssessment(assignable)) {
            TrackingService.trackScreen(TrackScreen.GAScreen.ASSESSMENT_SUMMARY_SCREEN);
        } else {
            TrackingService.trackScreen(TrackScreen.GAScreen.ASSIGNMENT_SUMMARY_SCREEN);
        }
        context.startActivity(intent);
    }

    /**
     * Identifies the assignable by templateId, stored under "assignableId", instead of passing a
     * serialized object.
     */
    public static void launchCompletedAssignmentSummary(Context context, String assignableTitle, long templateId, String type, int totalPoints) {
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra(ActivityUtils.FRAGMENT_CLASS, CompletedAssignableSummaryLookoutFragment.class.getName());

        Bundle arg = new Bundle();
        arg.putString("title", assignableTitle);
        arg.putLong("assignableId", templateId);
        arg.putString("assignableType", type);
        arg.putInt("total_points", totalPoints);

        intent.putExtras(arg);
        context.startActivity(intent);
    }

    public static void launchGamesCarousel(Context context,
            int totalPoints) {
        Intent intent = new Intent(context, GamesDashboardActivity.class);
        intent.putExtra("total_points", totalPoints);
        context.startActivity(intent);
    }

    public static void launchViewSolutions(final Context context, long templateId,
            String worksheetTitle, String type) {
        // Always opens AssignmentLookoutActivity; the classroom check only chooses which solution
        // fragment it hosts.
        Class<?> c = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(context) ?
                SolutionLookoutFragment.class : SolutionFragment.class;

        Intent intent = new Intent(context, AssignmentLookoutActivity.class);
        Bundle arg = new Bundle();
        // The key here is "AssignableId" with a capital A, unlike the "assignableId" used by
        // launchCompletedAssignmentSummary.
        arg.putLong("AssignableId", templateId);
        arg.putString("title", worksheetTitle);
        arg.putString("type", type);
        // FRAGMENT_CLASS goes inside the bundle here instead of through putExtra, but after
        // putExtras it ends up among the same extras.
        arg.putString(ActivityUtils.FRAGMENT_CLASS, c.getName());

        intent.putExtras(arg);
        TrackingService.trackScreen(TrackScreen.GAScreen.VIEW_SOLUTION_SCREEN);
        context.startActivity(intent);
    }

    public static void launchAmplifier(final Context context, long amplifierId) {
        Intent intent = new Intent(context, AmplifierActivity.class);
        Bundle arg = new Bundle();
        arg.putLong("AmplifierId", amplifierId);
        intent.putExtras(arg);
        TrackingService.trackScreen(TrackScreen.GAScreen.AMPLIFIER);
        context.startActivity(intent);
    }

    public static void launchReports(Context context) {
        Intent intent = new Intent(context, ReportsActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings a ReportsActivity that is already in this task to
        // the top instead of creating another; if there is none, a new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Practice Skills Summary List screen
     * @param context
     */
    public static void launchPractice(Context context) {
        // Picks the practice listing screen by the same classroom check as launchCarouselData:
        // JammingDashboardActivity when it passes, PracticeActivity otherwise.
        Class<?> c = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(context) ?
                JammingDashboardActivity.class : PracticeActivity.class;
        Intent intent = new Intent(context, c);
        TrackingService.trackScreen(TrackScreen.GAScreen.PRACTICE_SKILL_LISTING_SCREEN);
        context.startActivity(intent);
    }

    /**
     * Math Labs Listing screen
     * @param context
     */
    public static void launchMathLabs(Context context) {
        Intent intent = new Intent(context, MathLabsDashboardActivity.class);
        TrackingService.trackScreen(TrackScreen.GAScreen.MATH_LABS_LISTING_SCREEN);
        context.startActivity(intent);
    }

    /**
     * Practice Items summary
     * @param context
     * @param skillView
     */
    public static void launchPracticeContent(Context context, PracticeResponse.SkillView skillView) {
        Class<?> c = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(context) ?
                JammingContentActivity.class : PracticeContentActivity.class;
        Intent intent = new Intent(context, c);
        // putExtra accepts skillView only because SkillView is Serializable or Parcelable, so the
        // receiver gets it back as an extra object.
        intent.putExtra("skillView", skillView);
        TrackingService.trackScreen(TrackScreen.GAScreen.PRACTICE_SCREEN);
        context.startActivity(intent);
    }

    /**
     * Launch activity for Jamming question
     * @param context
     * @param skillId
     * @param skillName
     */
    public static void launchJammingQuestionScreen(Context context, long skillId, String skillName){
        // Opens JammingContentActivity directly by skill id and name, without the classroom check
        // used by launchPracticeContent.
        Intent intent = new Intent(context, JammingContentActivity.class);
        intent.putExtra("skill_id", skillId);
        intent.putExtra("skill_name", skillName);
        TrackingService.trackScreen(TrackScreen.GAScreen.PRACTICE_SCREEN);
        context.startActivity(intent);
    }

    /**
     * Just starts the game play activity
     * @param context
     * @param gameData
     * @param totalPoints
     */
    public static void launchGamePlay(Context context, GameDataResponse.GameData gameData, int totalPoints) {
        Intent intent = new Intent(context, GamePlayActivity.class);
        intent.putExtra("game_data", gameData);
        intent.putExtra("total_points", totalPoints);
        context.startActivity(intent);
    }

    public static void launchCertificates(Context context) {
        Intent intent = new Intent(context, CertificateActivity.class);
        // Same reorder-to-front behaviour as launchReports.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        TrackingService.trackScreen(TrackScreen.GAScreen.REWARD_SCREEN);
        context.startActivity(intent);
    }

    public static void launchRewards(Context context) {
        Intent intent = new Intent(context, RewardsActivity.class);
        // Same reorder-to-front behaviour as launchReports.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        TrackingService.trackScreen(TrackScreen.GAScreen.REWARD_SCREEN);
        context.startActivity(intent);
    }

    public static void launchAssetCopying(final Context context) {
        // Hosted in FrameActivity, with no extra arguments beyond the fragment class name.
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra(ActivityUtils.FRAGMENT_CLASS, AssetsCopyingFragment.class.getName());
        context.startActivity(intent);
    }

    public static void launchFullCertificate(final Context context, Certificate certificate) {
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra(ActivityUtils.FRAGMENT_CLASS, FullCertificateFragment.class.getName());
        intent.putExtra("certificate", certificate);
        context.startActivity(intent);
    }

    public static void launchVideoHint(final Context context, VideoHint videoHint) {
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra(ActivityUtils.FRAGMENT_CLASS, VideoHintFragment.class.getName());
        Bundle arg = new Bundle();
        // videoHint must be non-null, since it writes itself into the bundle.
        videoHint.putSelf(arg);
        intent.putExtras(arg);
        context.startActivity(intent);
    }

    public static void launchLegalNotices(Context context) {
        Intent intent = new Intent(context, LegalNoticesActivity.class);
        context.startActivity(intent);
    }

    public static void launchCreateFreeAccount(Context context) {
        // Opens the site host in a browser app, pinning one specific browser activity whenever one
        // can be determined.
        String url = Urls.getHost();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager pkgMgr = context.getPackageManager();
        // resolveActivity returns the default handler, or the system chooser when several apps
        // match and none is the default; null means nothing resolved.
        ResolveInfo ri = pkgMgr.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (ri != null) {
            LogUtils.LOGD(ActivityUtils.class.getSimpleName(), "found ri");

            ActivityInfo ai = ri.activityInfo;

            // When resolution lands on the chooser or has no activity info, the first matching
            // activity is used, so the same app opens each time and no chooser is shown.
            if (ai == null || ai.name.equals("com.android.internal.app.ResolverActivity")) {
                // Browser has not set
                List<ResolveInfo> arrResolveInfo = context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // With an empty match list the intent stays implicit and the system resolves it
                // when it is started.
                if (!arrResolveInfo.isEmpty()) {
                    // get index 0 to make sure the same browser everytime.
                    ActivityInfo ai0 = arrResolveInfo.get(0).activityInfo;
                    LogUtils.LOGD(ActivityUtils.class.getSimpleName(), "packagename: : "
                            + ai0.applicationInfo.packageName + " ai.name: " + ai0.name);
                    intent.setClassName(ai0.applicationInfo.packageName, ai0.name);
                }
            } else {
                LogUtils.LOGD(ActivityUtils.class.getSimpleName(), "packagename: : "
                        + ai.applicationInfo.packageName + " ai.name: " + ai.name);
                // A default handler was found, so it is targeted explicitly by package and class
                // name.
                intent.setClassName(ai.applicationInfo.packageName, ai.name);
            }
        }

        // When nothing resolved, the intent is started unchanged; if no app can handle it,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(intent);
    }

    /**
     * Math Labs screen
     * @param context
     * @param mathLabId
     * @param isLabCompleted
     */
    public static void launchMathLab(Context context, long mathLabId, boolean isLabCompleted) {
        final Intent intent = new Intent(context, MathLabActivity.class);
        final Bundle arg = new Bundle();
        // Only the lab's id and completion flag are passed; the lab's data is not serialized into
        // the intent.
        arg.putLong("MathLabId", mathLabId);
        arg.putBoolean("isLabCompleted", isLabCompleted);
        intent.putExtras(arg);
        TrackingService.trackScreen(TrackScreen.GAScreen.MATH_LAB);
        context.startActivity(intent);
    }
}
