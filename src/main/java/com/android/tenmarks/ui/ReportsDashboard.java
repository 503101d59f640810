/*
 * Shows a student's report dashboard: assignment average score, completed assignments, completed
 * assessments (premium classrooms only) and jam sessions, each on a tappable tile.
 * refreshAllReportsData fires five network requests through addRequest. Each callback, on success
 * or failure, caches its response, sets its own completion flag and calls hideProgress, which
 * dismisses the modal loader only once all five flags are true. The host activity must implement
 * OnReportCommandListener. Tile taps hand it the cached response plus mTotalPoints, or show a text
 * dialog when there is nothing to show. onViewCreated re-applies any responses already cached, so
 * a rebuilt view is filled without new requests.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.RecentWorkResponse;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse;
import com.android.tenmarks.communication.responses.ReportAssignment;
import com.android.tenmarks.communication.responses.ReportPractice;
import com.android.tenmarks.ui.reportcard.OnReportCommandListener;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Fragment whose state lives in the cached responses and completion flags below. The views only
 * mirror that state and are refilled from it by the on...Ready methods.
 */
public class ReportsDashboard extends ConnectedFragment {

    /**
     * Log tag passed to LogUtils.LOGE by every error listener in this class.
     */
    private static final String TAG = "ReportsDashboard";
    private TextView mStudentReportCard;

    /**
     * Cached report responses, null until the matching request succeeds. An error callback does
     * not touch them, so a failed refresh keeps the previous values.
     */
    private ReportAssignment mReportAssignment;
    private RecentWorkResponse mRecentWorkResponse;
    private ReportAssessmentResponse mReportAssessmentResponse;
    private ReportPractice mReportPractice;
    /**
     * Host activity, assigned in onAttach. Every tile click and onActivityCreated call it without
     * a null check, so they rely on attachment having happened first.
     */
    private OnReportCommandListener mOnReportCommandListener;

    private TextView mAverageScore;
    private TextView mAssignmentsCompleted;
    private TextView mAssessmentsCompleted;
    private TextView mSkillsJammed;
    private FontTextView mGoStudentFlag;

    /**
     * Completion flags, one per request. They are set true on both success and failure so one
     * failed request cannot keep the loader up forever. refreshAllReportsData resets them
     * together.
     */
    private boolean mIsAssessment;
    private boolean mIsAssignment;
    private boolean mIsJamming;
    private boolean mIsRecentWork;

    private LinearLayout mLayoutAvgScore;
    private LinearLayout mLayoutAssignments;
    private LinearLayout mLayoutAssessments;
    private LinearLayout mLayoutSkillsJammed;

    /**
     * Points value forwarded with every tile click. It stays 0 until the points request succeeds
     * with non-null data, and a failed request keeps the last value.
     */
    private int mTotalPoints = 0;
    /**
     * Read in onCreate. It picks the layout and decides whether the assessment tile is bound and
     * whether its request is sent.
     */
    private boolean isPremium;

    private TextView mLabelAverageScore;
    private TextView mLabelAssignmentsCompleted;
    private TextView mLabelAssessmentsCompleted;
    private TextView mLabelSkillsJammed;

    private FrameLayout mAssessmentsFrame;

    /**
     * Fifth completion flag, for the points request. hideProgress checks it alongside the four
     * report flags.
     */
    private boolean mIsPointsDataLoaded;
    /**
     * Placeholder until onViewCreated reads the classroom language. It is sent with the
     * recent-work and assessment requests and decides isSpanish.
     */
    private String mLanguageName = "ENGLISH";
    /**
     * Filled in onViewCreated from the selected classroom and passed to the recent-work and
     * assessment requests.
     */
    private boolean isSchoolYearBTS16OrAfter = false;
    /**
     * Passed to every ResourceUtils.getResourceString call so labels, dialogs and loader text come
     * out in the classroom's language.
     */
    private boolean isSpanish = false;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of ReportsDashboard.
     */
    public static ReportsDashboard createInstance(final Bundle options) {
        // The options bundle is not read; the instance is configured entirely from LoginUtils
        // during its lifecycle.
        return new ReportsDashboard();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than in onViewCreated because onCreateView needs it to choose the
        // layout.
        isPremium = LoginUtils.isPremiumClassRoom(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Premium and free classrooms inflate different layouts. Assessment views are looked up
        // only in the premium branch below, so in the free case those fields stay null.
        final View view = inflater.inflate(isPremium ? R.layout.fragment_report_dashboard : R.layout.fragment_report_dashboard_free, null);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set windy clouds
        CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));

        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
        isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
        // Case-insensitive match, so "Spanish" or "spanish" from the classroom data also selects
        // the Spanish strings.
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");

        mLabelAverageScore = (TextView) view.findViewById(R.id.label_average_score);
        // Each label is null-checked before use, so a layout lacking that label id is tolerated.
        // The value views below are used unchecked.
        if (mLabelAverageScore != null)
            mLabelAverageScore.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_label_assignment_average_score));

        mLabelAssignmentsCompleted = (TextView) view.findViewById(R.id.label_assignments_completed);
        if (mLabelAssignmentsCompleted != null)
            mLabelAssignmentsCompleted.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_label_assignments_completed));

        mLabelSkillsJammed = (TextView) view.findViewById(R.id.label_skills_jammed);
        if (mLabelSkillsJammed != null)
            mLabelSkillsJammed.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_label_skills_jammed));

        mLabelAssessmentsCompleted = (TextView) view.findViewById(R.id.label_assessments_completed);
        if (mLabelAssessmentsCompleted != null)
            mLabelAssessmentsCompleted.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_label_assessments_completed));

        mStudentReportCard = (TextView) view.findViewById(R.id.studentReportCard);
        mAverageScore = (TextView) view.findViewById(R.id.averageScore);
        mAssignmentsCompleted = (TextView) view.findViewById(R.id.assignmentsCompleted);
        mSkillsJammed = (TextView) view.findViewById(R.id.skillsJammed);
        mGoStudentFlag = (FontTextView) view.findViewById(R.id.goStudentFlag);

        // set flag bg
        Flag.setBackground(mGoStudentFlag,
                new Flag.Builder().fillColor(Color.parseColor("#557F9D"))
                        .setInvertedNose(true)
                        .enableShadow(Flag.Builder.ShadowSize.SMALL)
                        .build(getActivity()));

        // The localized string is a format pattern; the student's first name replaces its
        // placeholder.
        final String streakCountText = String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_report_dashboard_label_go_student), LoginUtils.getFirstName());
        mGoStudentFlag.setText(streakCountText);

        mLayoutAvgScore = (LinearLayout) view.findViewById(R.id.layoutAvgScore);
        mLayoutAvgScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Opens the score card only if the assignment report arrived and lists at least
                // one domain. With zero domains or no report yet, the tap shows the no-data dialog
                // instead.
                if (mReportAssignment != null && mReportAssignment.domains.size() > 0) {
                    mOnReportCommandListener.onShowScoreCard(v, mReportAssignment, mTotalPoints);
                } else {
                    showMessage(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_msg_no_data));
                }

            }
        });

        mLayoutAssignments = (LinearLayout) view.findViewById(R.id.layoutAssignments);
        Flag.setBackground(mLayoutAssignments,
                new Flag.Builder().fillColor(Color.parseColor("#83C9EF"))
                        .angle(90)
                        .enableShadow(Flag.Builder.ShadowSize.MEDIUM)
                        .build(getActivity()));
        mLayoutAssignments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Needs a response with data and at least one completed assignment. For example,
                // numCompletedAssignments == 0 shows the no-data dialog.
                if (mRecentWorkResponse != null && mRecentWorkResponse.data != null && mRecentWorkResponse.data.numCompletedAssignments > 0) {
                    mOnReportCommandListener.onShowAssignmentsCompleted(v, mRecentWorkResponse, mTotalPoints);
                } else {
                    showMessage(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_msg_no_data));
                }
            }
        });

        mLayoutSkillsJammed = (LinearLayout) view.findViewById(R.id.layoutSkillsJammed);
        Flag.setBackground(mLayoutSkillsJammed,
                new Flag.Builder().fillColor(Color.parseColor("#83C9EF"))
                        .angle(90)
                        .enableShadow(Flag.Builder.ShadowSize.MEDIUM)
                        .build(getActivity()));
        mLayoutSkillsJammed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same guard pattern for jamming. Zero jam sessions or no response gives a
                // jamming-specific dialog rather than the generic no-data text.
                if (mReportPractice != null && mReportPractice.data != null && mReportPractice.data.numJamSessions > 0)
                    mOnReportCommandListener.onShowJammingReport(v, mReportPractice, mTotalPoints);
                else
                    showMessage(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_message_no_jamming_report));
            }
        });

        // Assessment tile exists only for premium classrooms. In a free classroom its views, click
        // handler and data replay are skipped entirely.
        if (isPremium) {

            mAssessmentsCompleted = (TextView) view.findViewById(R.id.assessmentsCompleted);
            mAssessmentsFrame = (FrameLayout) view.findViewById(R.id.assessmentsFrame);

            mLayoutAssessments = (LinearLayout) view.findViewById(R.id.layoutAssessments);
            Flag.setBackground(mLayoutAssessments,
                    new Flag.Builder().fillColor(Color.parseColor("#83C9EF"))
                            .angle(90)
                            .enableShadow(Flag.Builder.ShadowSize.MEDIUM)
                            .build(getActivity()));
            mLayoutAssessments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (mReportAssessmentResponse != null && mReportAssessmentResponse.data != null && mReportAssessmentResponse.data.userAssessmentSets.size() > 0)
                        mOnReportCommandListener.onShowAssessmentReport(v, mReportAssessmentResponse, mTotalPoints);
                    else
                        showMessage(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_message_no_assessment_report));
                }
            });

            // Replays data cached before the view was recreated. On first creation every response
            // is still null, so none of these run.
            if (mReportAssessmentResponse != null) {
                onAssessmentReportReady();
            }
        }

        if (mRecentWorkResponse != null) {
            onRecentWorkReady();
        }

        if (mReportAssignment != null) {
            onAssignmentReportReady();
        }

        if (mReportPractice != null) {
            onJammingReportReady();
        }


        // Go back keyboard interaction.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Shows msg in a TextDialog through this fragment's fragment manager.
     */
    private void showMessage(String msg) {
        DialogFragment fragment = TextDialog.createInstance(msg);
        fragment.show(getFragmentManager(), "TextDialog");
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context context = getActivity();
        if (context != null) {
            // Title text is a localized pattern filled with the student's first name. It is
            // skipped if the fragment has no activity.
            final String subTitle = String.format(ResourceUtils.getResourceString(context,
                    isSpanish, R.string.fragment_reports_dashboard_title), LoginUtils.getFirstName());
            mStudentReportCard.setText(subTitle);
        }

        // let main activity know about reports dashboard
        mOnReportCommandListener.onShowDashboard();

        // The loader is shown when any of the four report responses is missing; the points value
        // is not part of this check. In a free classroom the assessment response is never set, so
        // this branch runs on every activity creation and the loader waits for hideProgress.
        if (mRecentWorkResponse == null || mReportAssignment == null || mReportAssessmentResponse == null || mReportPractice == null) {
            showProgress(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
                    ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_reports_dashboard_loading));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time so later unchecked calls through mOnReportCommandListener
        // cannot hit a wrong type.
        if (!(activity instanceof OnReportCommandListener)) {
            throw new IllegalStateException(activity.getClass().getName() + " must implement " + OnReportCommandListener.class.getName());
        }

        mOnReportCommandListener = (OnReportCommandListener) activity;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    private void requestAssignmentReport() {

        // Success caches the report and updates the score tile. Failure still colors the tile and
        // star as for 0 percent, so they get a color either way.
        addRequest(ReportAssignment.getReportAssignmentRequest(new Response.Listener<ReportAssignment>() {
            @Override
            public void onResponse(final ReportAssignment response) {
                mIsAssignment = true;
                mReportAssignment = response;

                onAssignmentReportReady();
                hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                LogUtils.LOGE(TAG, error);
                onError(error);
                // 0 is below 60, so the star falls into the dark brown bucket.
                setAssignmentFlagColor(0);
                setChalkBoardStarBgColor(0);
                mIsAssignment = true;
                hideProgress();
            }
        }));
    }

    /**
     * Fills the average-score text from domainAveragePercent and recolors both the flag and the
     * star from the same value.
     */
    private void onAssignmentReportReady() {
        if (mReportAssignment != null)
            mAverageScore.setText(NumberUtils.getFormattedPercentage(mReportAssignment.domainAveragePercent, 1));
        setAssignmentFlagColor(mReportAssignment.domainAveragePercent);
        setChalkBoardStarBgColor(mReportAssignment.domainAveragePercent);
    }

    /**
     * Rebuilds the average-score flag with a fill color from NumberUtils.getPercentageColor. The
     * context check matters because this runs from network callbacks that can arrive after the
     * fragment is detached.
     */
    private void setAssignmentFlagColor(final float percentage) {
        final Context context = getActivity();
        if (context != null) {
            final int flagColor = NumberUtils.getPercentageColor(percentage);
            Flag.setBackground(mLayoutAvgScore,
                    new Flag.Builder().fillColor(flagColor)
                            .angle(90)
                            .enableShadow(Flag.Builder.ShadowSize.MEDIUM)
                            .build(context));
        }
    }

    /**
     * Color buckets for the star background: below 60 dark brown, 60 up to but not including 80
     * dark yellow, 80 and above dark green. For example 59.9 gives brown, 60 yellow and 80 green.
     */
    private void setChalkBoardStarBgColor(final float percentage) {

        // Needs both a view to find the icon in and an activity for resources, since a late
        // callback may have neither.
        if (getView() != null && getActivity() != null) {
            final LayerDrawable layers = (LayerDrawable) getActivity().getResources().getDrawable(R.drawable.drawable_chalkboard_star);

            // The layer with id background inside the star drawable is a GradientDrawable, and
            // only its fill color changes. The star layer itself is not recolored.
            final GradientDrawable background = ((GradientDrawable) layers.findDrawableByLayerId(R.id.background));
            final int colorResId;
            if (percentage < 60.0f) {
                colorResId = R.color.reports_chalkboard_star_bg_dark_brown;
            } else if (percentage >= 60.0f && percentage < 80.0f) {
                colorResId = R.color.reports_chalkboard_star_bg_dark_yellow;
            } else {
                colorResId = R.color.reports_chalkboard_star_bg_dark_green;
            }
            background.setColor(getActivity().getResources().getColor(colorResId));

            final ImageView iconAverageScore = (ImageView) getView().findViewById(R.id.iconAverageScore);
            iconAverageScore.setImageDrawable(layers);
            // The icon is made visible only here, so it appears once a score or an error result
            // has been applied.
            iconAverageScore.setVisibility(View.VISIBLE);
        }
    }

    private void requestRecentWork() {

        // Sends the school-year and language context with the request. Success caches the response
        // and fills the completed-assignments count.
        addRequest(RecentWorkResponse.getRecentWorkRequest(-1, isSchoolYearBTS16OrAfter, mLanguageName, new Response.Listener<RecentWorkResponse>() {
            @Override
            public void onResponse(final RecentWorkResponse response) {
                mIsRecentWork = true;
                mRecentWorkResponse = response;

                onRecentWorkReady();
                hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                LogUtils.LOGE(TAG, error);
                mIsRecentWork = true;
                onError(error);
                hideProgress();
            }
        }));

    }

    /**
     * Only a successful response changes the count. A failed or unsuccessful one leaves whatever
     * text was shown before.
     */
    private void onRecentWorkReady() {
        if (mRecentWorkResponse != null && mRecentWorkResponse.isSuccessful())
            mAssignmentsCompleted.setText(Integer.toString(mRecentWorkResponse.data.numCompletedAssignments));
    }


    private void requestAssessmentReport() {

        // Free classrooms have no assessment tile. The flag is marked done right away so the
        // all-flags gate in hideProgress can still open.
        if (!isPremium) {
            mIsAssessment = true;
            return;
        }

        addRequest(ReportAssessmentResponse.getReportAssessmentRequest(isSchoolYearBTS16OrAfter,
                mLanguageName, new Response.Listener<ReportAssessmentResponse>() {
            @Override
            public void onResponse(final ReportAssessmentResponse response) {
                mIsAssessment = true;
                mReportAssessmentResponse = response;

                onAssessmentReportReady();
                hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                LogUtils.LOGE(TAG, error);
                onError(error);
                mIsAssessment = true;
                hideProgress();
            }
        }));

    }

    private void onAssessmentReportReady() {
        // Shows numCompletedAssessments only for a successful response; otherwise the previous
        // text stays.
        if (mReportAssessmentResponse != null && mReportAssessmentResponse.isSuccessful()) {
            mAssessmentsCompleted.setText(String.valueOf(mReportAssessmentResponse.data.numCompletedAssessments));
        }
    }


    private void requestJammingReport() {

        // Success caches the practice report and fills the jam-session count.
        addRequest(ReportPractice.getReportPracticeRequest(new Response.Listener<ReportPractice>() {
            @Override
            public void onResponse(final ReportPractice response) {
                mIsJamming = true;
                mReportPractice = response;

                onJammingReportReady();
                hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                LogUtils.LOGE(TAG, error);
                onError(error);
                mIsJamming = true;
                hideProgress();
            }
        }));

    }

    private void onJammingReportReady() {
        // Displays the jam-session count from a successful response only.
        if (mReportPractice != null && mReportPractice.isSuccessful())
            mSkillsJammed.setText(String.valueOf(mReportPractice.data.numJamSessions));
    }

    /**
     * Loads the points available for the selected class. The result only feeds mTotalPoints, which
     * is passed along with tile clicks.
     */
    private void requestPointsAtHand() {
        long classId = LoginUtils.getSelectedClassId(getActivity());
        addRequest(AssignableResponse.getCarouselRequest(classId, new Response.Listener<AssignableResponse>() {
            @Override
            public void onResponse(final AssignableResponse response) {
                mIsPointsDataLoaded = true;
                // A response that is unsuccessful or has no data still counts as loaded but keeps
                // the previous points value.
                if (response.isSuccessful() && response.data != null) {
                    mTotalPoints = response.data.pointsAvailable;
                }
                hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                LogUtils.LOGE(TAG, "Error in updating points", error);
                mIsPointsDataLoaded = true;
                hideProgress();
            }
        }));
    }


    private void showProgress(final String title, final String text) {
        // ModalProgress.show is called with the activity, title and message text.
        ModalProgress.show(getActivity(), title, text);
    }


    private void hideProgress() {
        // Every callback calls this, but only the last of the five to finish closes the loader.
        // For example, with four reports done and points still pending, the modal stays up.
        if (mIsAssignment && mIsRecentWork && mIsAssessment && mIsJamming && mIsPointsDataLoaded) {
            ModalProgress.hide(getActivity());
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only REFRESH_SCREEN with RESULT_OK triggers a reload; other results and request codes
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CommonKeys.REFRESH_SCREEN:
                    // The loader needs an attached fragment, but the refresh below runs whether or
                    // not it is shown.
                    if (isAdded()) {
                        showProgress(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
                                ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_label_refreshing));
                    }
                    refreshAllReportsData();
                    break;
            }
        }
    }

    private void refreshAllReportsData() {
        // Flags are cleared before any request is sent. Otherwise flags left true from the
        // previous round would let the first callback dismiss the loader early.
        mIsAssignment = mIsRecentWork = mIsAssessment = mIsJamming = mIsPointsDataLoaded = false;
        requestAssignmentReport();
        requestRecentWork();
        requestAssessmentReport();
        requestJammingReport();
        requestPointsAtHand();
    }

    /**
     * Public entry point for the host to start loading all dashboard data. It runs the same
     * five-request refresh as a REFRESH_SCREEN result.
     */
    public void proceedWithPostResume() {
        refreshAllReportsData();
    }

}
