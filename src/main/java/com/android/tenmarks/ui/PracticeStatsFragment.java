/*
 * Shows a practice session summary. createInstance stores the PracticeStatsResponse in the
 * fragment arguments, and onCreate reads it back, splits it into session, overall and previous
 * stats, and decides whether this is the first practice on the skill. onViewCreated fills in the
 * session and all-time counts, percentages and times. It then shows either a first-try banner, or
 * a higher, lower or same comparison of the session average against the overall average, with an
 * arrow. One button finishes the host activity and the other opens My Work; the modal progress is
 * hidden once the activity is created.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.PracticeStatsResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.AppreciationUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;

/**
 * Practice session summary
 */
public class PracticeStatsFragment extends ConnectedFragment {

    private static final String TAG = "PracticeStatsFragment";

    private FontTextView mThisSessionCorrect;

    private FontTextView mThisSessionIncorrect;

    private FontTextView mThisSessionTotal;

    private FontTextView mThisSessionPercentage;

    private FontTextView mAllTimeCorrect;

    private FontTextView mAllTimeIncorrect;

    private FontTextView mAllTimeTotal;

    private FontTextView mAllTimePercentage;

    private FontTextView mGreatJob;

    private FontTextView mHigherOrLower;

    private FontTextView mTotalPracticeTime;

    private FontTextView mThisSessionTime;

    private ImageView mIndicator;

    private FontTextView mFirstTryLabel;

    private FrameLayout mRowScoreInfo;

    /**
     * Read only in onCreate to decide mFirstTimeOnThisSkill.
     */
    private PracticeStatsResponse.Stats mPrevStats;

    /**
     * Fills the all-time row and is the baseline for the higher, lower or same comparison.
     */
    private PracticeStatsResponse.Stats mOverAllStats;

    /**
     * True when the previous stats have zero questions or zero time. It chooses between the banner
     * and the comparison row, and which of the two labels gets a Flag background.
     */
    private boolean mFirstTimeOnThisSkill;

    private PracticeStatsResponse.Stats mSessionStats;

    private Button btnKeepPracticing;

    private Button btnGoBackToMyWork;

    /**
     * Stays null when there are no arguments or PracticeStatsResponse.get returns nothing; the
     * guard in onViewCreated then skips all stat filling.
     */
    private PracticeStatsResponse mPracticeStatsResponse;

    /**
     * context is unused. The response is written into the arguments with putSelf, so it is
     * restored along with the fragment's arguments when the fragment is recreated.
     */
    public static PracticeStatsFragment createInstance(Context context, PracticeStatsResponse practiceStats) {
        PracticeStatsFragment frag = new PracticeStatsFragment();
        Bundle args = new Bundle();
        practiceStats.putSelf(args);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mPracticeStatsResponse = PracticeStatsResponse.get(args);
        }
        // Without data the summary cannot be built, so the host is finished. The early return
        // leaves all stats fields null.
        if (mPracticeStatsResponse == null || mPracticeStatsResponse.data == null) {
            LogUtils.LOGE("PracticeStatsFragment", "PracticeResponse stats data is received null.");
            getActivity().finish();
            return;
        }
        mSessionStats = mPracticeStatsResponse.data.sessionStats;
        mOverAllStats = mPracticeStatsResponse.data.overallStats;
        mPrevStats = mPracticeStatsResponse.data.previousStats;
        LogUtils.LOGD(TAG, "mPrevStats.numQuestions: " + mPrevStats.numQuestions);
        LogUtils.LOGD(TAG, "mPrevStats.timeSpent: " + mPrevStats.timeSpent);
        // Either zero is enough. For example, previous stats of 12 questions and 0 seconds still
        // count as a first time.
        if (mPrevStats.numQuestions == 0 || mPrevStats.timeSpent == 0) {
            mFirstTimeOnThisSkill = true;
        }
        LogUtils.LOGD(TAG, "mFirstTimeOnThisSkill" + mFirstTimeOnThisSkill);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_practice_stats, null);
        CloudUtils.setWindyClouds(v.findViewById(R.id.clouds));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scoreInfoRowParent = view.findViewById(R.id.scoreLayout);
        // The score row's background is a Flag drawable with a 90 angle and a medium shadow.
        Flag.Builder scoreBackgroundBuilder = new Flag.Builder();
        scoreBackgroundBuilder.fillColor(Color.parseColor("#8CB5DE")).angle(90).enableShadow(Flag.Builder.ShadowSize.MEDIUM);
        Flag.setBackground(scoreInfoRowParent, scoreBackgroundBuilder.build(getActivity()));

        mThisSessionCorrect = (FontTextView) view.findViewById(R.id.valueThisSessionCorrect);
        mThisSessionIncorrect = (FontTextView) view.findViewById(R.id.valueThisSessionIncorrect);
        mThisSessionTotal = (FontTextView) view.findViewById(R.id.valueThisSessionTotal);
        mThisSessionPercentage = (FontTextView) view.findViewById(R.id.thisSessionPercentage);

        mAllTimeCorrect = (FontTextView) view.findViewById(R.id.valueAllTimeCorrect);
        mAllTimeIncorrect = (FontTextView) view.findViewById(R.id.valueAllTimeIncorrect);
        mAllTimeTotal = (FontTextView) view.findViewById(R.id.valueAllTimeTotal);
        mAllTimePercentage = (FontTextView) view.findViewById(R.id.allTimePercentage);

        mTotalPracticeTime = (FontTextView) view.findViewById(R.id.labelPracticeTime);

        mGreatJob = (FontTextView) view.findViewById(R.id.labelGreatJob);

        mThisSessionTime = (FontTextView) view.findViewById(R.id.labelTimeSpent);

        mHigherOrLower = (FontTextView) view.findViewById(R.id.labelScoreInfo);

        mIndicator = (ImageView) view.findViewById(R.id.indicator);

        mRowScoreInfo = (FrameLayout) view.findViewById(R.id.scoreIndicatorLayout);

        mFirstTryLabel = (FontTextView) view.findViewById(R.id.labelCongratulations);

        // Draw background for the first-try or Higher/Lower text.
        if (mFirstTimeOnThisSkill) {
            // Only the label that will be visible gets a background.
            Flag.Builder first = new Flag.Builder();
            first.fillColor(Color.parseColor("#E4F0D7")).setInvertedNose(true);
            Flag.setBackground(mFirstTryLabel, first.build(getActivity()));

        } else {
            Flag.Builder higherOrLowerTextBuilder = new Flag.Builder();
            int color = getResources().getColor(R.color.practice_summary_higher_lower_background_color);
            higherOrLowerTextBuilder.fillColor(color).setInvertedNose(true);
            Flag.setBackground(mHigherOrLower, higherOrLowerTextBuilder.build(getActivity()));
        }

        final Context context = getActivity();

        // Guards against a detached fragment and against onCreate having found no data.
        if (context != null && mPracticeStatsResponse != null && mPracticeStatsResponse.data != null) {
            TextView tvSkillName = (TextView) view.findViewById(R.id.name);
            tvSkillName.setText(mSessionStats.skillGroupName);

            mThisSessionCorrect.setText(mSessionStats.numQuestionsCorrect + "");
            mThisSessionIncorrect.setText(mSessionStats.numQuestionsIncorrect + "");
            mThisSessionTotal.setText(mSessionStats.numQuestions + "");
            mThisSessionPercentage.setText(NumberUtils.getFormattedPercentage(mSessionStats.avgScore, 1));
            // formatElapsedTime takes seconds, so a timeSpent of 125 shows as 02:05.
            mThisSessionTime.setText(DateUtils.formatElapsedTime(mSessionStats.timeSpent));
            mGreatJob.setText(AppreciationUtils.getAppreciationLabel(getActivity(), mSessionStats.avgScore));
            float avgScoreSession = mSessionStats.avgScore;

            mAllTimeCorrect.setText(mOverAllStats.numQuestionsCorrect + "");
            mAllTimeIncorrect.setText(mOverAllStats.numQuestionsIncorrect + "");
            mAllTimeTotal.setText(mOverAllStats.numQuestions + "");
            mAllTimePercentage.setText(NumberUtils.getFormattedPercentage(mOverAllStats.avgScore, 1));
            mTotalPracticeTime.setText(String.format(context.getString(R.string.fragment_practice_stats_label_practice_time_with_colon),
                    DateUtils.formatElapsedTime(mOverAllStats.timeSpent)));
            // Although the name says previous, this holds the overall average, which is what the
            // session is compared against.
            float avgScorePrev = mOverAllStats.avgScore;

            LogUtils.LOGD(TAG, "avgScorePrev: " + avgScorePrev);
            LogUtils.LOGD(TAG, "avgScoreSession: " + avgScoreSession);

            String label;
            boolean shouldIndicatorBeVisible = true;
            boolean shouldIndicatorBePointingUp = true;
            boolean sameTextVisible = false;

            if (mFirstTimeOnThisSkill) {
                LogUtils.LOGD(TAG, "Inside mFirstTimeOnThisSkill");
                mRowScoreInfo.setVisibility(View.GONE);
                mFirstTryLabel.setVisibility(View.VISIBLE);

            } else {
                LogUtils.LOGD(TAG, "Inside is your other time on this skill");
                // For example, a session average of 80 against an overall average of 70 gives
                // higher with an up arrow, and 60 gives lower with the red arrow. Only exactly
                // equal floats give same, which hides the arrow.
                if (avgScoreSession > avgScorePrev) {
                    // higher
                    label = context.getString(R.string.fragment_practice_stats_label_higher);
                } else if (avgScoreSession < avgScorePrev) {
                    // lower
                    label = context.getString(R.string.fragment_practice_stats_label_lower);
                    shouldIndicatorBePointingUp = false;
                } else {
                    // same
                    label = context.getString(R.string.fragment_practice_stats_label_same);
                    sameTextVisible = true;
                    shouldIndicatorBeVisible = false;
                }

                // Only in the same case, where the arrow is gone, the left padding is set to 5
                // pixels and the left margin to zero, so the text starts where the arrow would
                // have been.
                if (sameTextVisible) {
                    FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) mHigherOrLower.getLayoutParams();
                    mHigherOrLower.setPadding(5, mHigherOrLower.getPaddingTop(), mHigherOrLower.getPaddingRight(), mHigherOrLower.getPaddingBottom());
                    textParams.setMargins(0, textParams.topMargin, textParams.rightMargin, textParams.bottomMargin);
                }

                mHigherOrLower.setText(String.format(context.getString(R.string.fragment_practice_stats_label_scored_higher_lower), label));
                mIndicator.setVisibility(shouldIndicatorBeVisible ? View.VISIBLE : View.GONE);
                // A drawable is still set when the arrow is hidden; up selects the green arrow and
                // down the red one.
                int indicatorImgId = shouldIndicatorBePointingUp ? R.drawable.ic_jamming_arrow_green : R.drawable.ic_jamming_arrow_red;
                mIndicator.setImageResource(indicatorImgId);

                // Both visibilities are set explicitly, whatever the layout defaults are.
                mFirstTryLabel.setVisibility(View.GONE);
                mRowScoreInfo.setVisibility(View.VISIBLE);
            }

            // Both buttons are wired only inside the guard, so without data they stay inert.
            btnKeepPracticing = (Button) view.findViewById(R.id.btnKeepPracticing);
            btnKeepPracticing.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Keep practicing finishes the host activity, returning to whatever screen
                    // started it.
                    getActivity().finish();
                }
            });

            btnGoBackToMyWork = (Button) view.findViewById(R.id.btnGoBackToMyWork);
            btnGoBackToMyWork.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityUtils.launchMyWork(getActivity());
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the host's modal progress once the activity exists, so no spinner covers the
        // summary.
        ModalProgress.hide(getActivity());
    }

}
