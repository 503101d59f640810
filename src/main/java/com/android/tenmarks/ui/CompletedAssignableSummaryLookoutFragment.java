/*
 * Shows the result summary of a completed assignable: its score percentage, the correct,
 * incorrect, partially correct and total question counts, time spent, and hints and videos used,
 * with links to view the solutions. The fragment lifecycle sets things up in order: onCreate reads
 * the id, title, type and points from the arguments; onCreateView picks one of two layouts;
 * onViewCreated finds the views and sets up the buttons; and onActivityCreated starts the network
 * request. When the response arrives, bindUi fills the views and reveals them one after another
 * with short delays. If the result has do-over data, the score comes from the cumulative do-over
 * figures and there are separate links for the do-over and the main worksheet.
 */
package com.android.tenmarks.ui;

import static com.android.tenmarks.utils.LogUtils.LOGE;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.AssignmentResultResponse;
import com.android.tenmarks.communication.responses.TenMarksInteractiveResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.AppreciationUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CompletedAssignableSummaryLookoutFragment extends ConnectedFragment {
    private static final String TAG = "CompletedAssignableSummaryLookoutFragment";

    private TenMarksInteractiveResponse mAmplifier;
    private long mAmplifierId;

    /**
     * Zero means no id came in the arguments, and onActivityCreated then skips the fetch, so the
     * summary views stay hidden.
     */
    private long mAssignableId = 0;
    private String mTitle;
    private String mAssignableType;

    private Button mViewSolutions, mGoBackToMyWork;
    private FontTextView mPercentage, mHints, mVideos, mTimeSpent, mLabelDoneBetter,
            mLabelViewSolutions, mLabelViewDoOver;
    private FontTextView mLabelAppreciation;
    private FontTextView mValueCorrect, mValueIncorrect, mValuePartiallyCorrect, mValueTotal,
            mFlagLabelCorrect, mFlagLabelIncorrect, mFlagLabelPartiallyCorrect, mFlagLabelTotal;
    private ImageView mLogoDoOver,mIconDoOverArrow;
    private View mFlagView;
    private LinearLayout mRowTimeSpent, mRowVideos, mRowHints, mRowCorrect, mRowIncorrect,
            mRowPartiallyCorrect, mRowTotal;

    /**
     * Set only by the response listener; bindUi and viewMainWorksheetWithSolution read it
     * afterwards.
     */
    private AssignmentResultResponse mAssignmentResultResponse;
    /**
     * Read from the "total_points" argument, with 0 as the default, and shown only in the layout
     * used when isSchoolYearBTS16OrAfter is true.
     */
    private int mTotalPoints = 0;
    /**
     * Set in onCreateView before inflating, because it picks the layout and decides whether the
     * points view is filled.
     */
    private boolean isSchoolYearBTS16OrAfter = false;
    private boolean isPremium;
    /**
     * True when the classroom language name equals "SPANISH", ignoring case. Every localized
     * string is looked up with this flag.
     */
    private boolean isSpanish = false;
    private String mLanguageName = "ENGLISH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. It later picks the button label and decides whether the solutions link
        // is the underlined label or the button.
        isPremium = LoginUtils.isPremiumClassRoom(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                mTitle = bundle.getString("title", "");
            } else {
                LOGE(TAG, "Assignment title not received in bundle");
            }
            if (bundle.containsKey("assignableId")) {
                mAssignableId = bundle.getLong("assignableId", 0L);
            } else {
                LOGE(TAG, "AssignableResponse id not received in bundle");
            }
            if (bundle.containsKey("assignableType")) {
                mAssignableType = bundle.getString("assignableType");
            } else {
                // With no type argument, "Assignment" is used, so launchViewSolutions always gets
                // a non-null type.
                mAssignableType = "Assignment";
                LOGE(TAG, "Assignable Type is not received in bundle");
            }
            // Read outside the key checks because getInt falls back to 0 when the key is missing.
            mTotalPoints =bundle.getInt("total_points", 0);
        } else {
            LOGE(TAG, "Null bundle, error case");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The language and the school-year flag are read here and not in onCreate, so they reflect
        // the selected classroom at the time the view is built.
        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
        isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
        // The two layouts contain different views, so the lookups in onViewCreated check for null
        // before touching the optional ones.
        View view = inflater.inflate(isSchoolYearBTS16OrAfter ?
                R.layout.fragment_completed_assignable_summary_lookout :
                R.layout.fragment_completed_assignable_summary, null);

        CloudUtils.setClouds(view.findViewById(R.id.clouds));
        FontTextView title = (FontTextView) view.findViewById(R.id.name);
        // mTitle may be null if the arguments held no title, and then the title view is left
        // empty.
        title.setText(mTitle);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFlagView = view.findViewById(R.id.scoreLayout);
        // Kept invisible until bindUi posts a delayed reveal, so the flag only appears once there
        // is a result to colour it.
        mFlagView.setVisibility(View.INVISIBLE);

        mRowTimeSpent = (LinearLayout) view.findViewById(R.id.rowTimeSpent);
        mRowVideos = (LinearLayout) view.findViewById(R.id.rowVideos);
        mRowHints = (LinearLayout) view.findViewById(R.id.rowHints);

        mRowCorrect = (LinearLayout) view.findViewById(R.id.rowCorrect);
        mRowIncorrect = (LinearLayout) view.findViewById(R.id.rowIncorrect);
        mRowPartiallyCorrect = (LinearLayout) view.findViewById(R.id.rowPartiallyCorrect);
        mRowTotal = (LinearLayout) view.findViewById(R.id.rowTotal);

        mLabelAppreciation = (FontTextView) view.findViewById(R.id.labelAppreciation);
        mLabelDoneBetter = (FontTextView) view.findViewById(R.id.labelDoneBetter);
        mLabelViewSolutions = (FontTextView) view.findViewById(R.id.labelViewSolutions);
        mLabelViewDoOver = (FontTextView) view.findViewById(R.id.labelViewDoOver);
        mTimeSpent = (FontTextView) view.findViewById(R.id.labelTimeSpent);
        mHints = (FontTextView) view.findViewById(R.id.labelUsedHints);
        mVideos = (FontTextView) view.findViewById(R.id.labelUsedVideos);
        mPercentage = (FontTextView) view.findViewById(R.id.percentage);

        mValueCorrect = (FontTextView) view.findViewById(R.id.valueCorrect);
        mValueIncorrect = (FontTextView) view.findViewById(R.id.valueIncorrect);
        mValuePartiallyCorrect = (FontTextView) view.findViewById(R.id.valuePartiallyCorrect);
        mValueTotal = (FontTextView) view.findViewById(R.id.valueTotal);
        Context context = getActivity();
        mFlagLabelCorrect = (FontTextView) view.findViewById(R.id.label_summary_correct);
        // The summary labels are missing from one of the layouts, so each one is set only when it
        // was found.
        if(mFlagLabelCorrect != null) {
            mFlagLabelCorrect.setText(
                    ResourceUtils.getResourceString(context, isSpanish,
                            R.string.summary_label_correct));
        }

        mFlagLabelIncorrect = (FontTextView) view.findViewById(R.id.label_summary_incorrect);
        if(mFlagLabelIncorrect != null) {
            mFlagLabelIncorrect.setText(
                    ResourceUtils.getResourceString(context, isSpanish,
                            R.string.summary_label_incorrect));
        }

        mFlagLabelPartiallyCorrect = (FontTextView) view.findViewById(R.id.label_summary_partially_correct);
        if(mFlagLabelPartiallyCorrect != null) {
            mFlagLabelPartiallyCorrect.setText(
                    ResourceUtils.getResourceString(context, isSpanish,
                            R.string.summary_label_partially_correct));
        }
        mFlagLabelTotal  = (FontTextView) view.findViewById(R.id.label_summary_total);
        if(mFlagLabelTotal != null) {
            mFlagLabelTotal.setText(
                    ResourceUtils.getResourceString(context, isSpanish,
                            R.string.summary_label_total));
        }

        // do over
        mLogoDoOver = (ImageView) view.findViewById(R.id.logoDoOver);
        mIconDoOverArrow = (ImageView) view.findViewById(R.id.iconDoOverArrow);
        // Hidden until bindUi sees do-over data in the result.
        mLogoDoOver.setVisibility(View.GONE);

        mViewSolutions = (Button) view.findViewById(R.id.btnViewSolutions);
        // Both this button and the label below start by opening solutions for mAssignableId.
        // bindUi later replaces their listeners through setupViewAssignmentLabel or
        // setupViewDoOverLabel.
        mViewSolutions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launchViewSolutions(getActivity(), mAssignableId, mTitle,
                        mAssignableType);
            }
        });

        mLabelViewSolutions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launchViewSolutions(getActivity(), mAssignableId, mTitle,
                        mAssignableType);
            }
        });

        mGoBackToMyWork = (Button) view.findViewById(R.id.btnGoBackToMyWork);
        // Premium classrooms get the "go to report" text and others get "exit assignment". Both
        // cases only finish the activity.
        mGoBackToMyWork.setText(isPremium ? ResourceUtils.getResourceString(getActivity(),
                isSpanish, R.string.summary_label_btn_go_to_report) : ResourceUtils.getResourceString(getActivity(),
                isSpanish, R.string.summary_label_btn_exit_assignment));

        mGoBackToMyWork.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        TextView numPointsView = (TextView)view.findViewById(R.id.num_points);
        // Filled only for the newer layout, and only if that layout has a num_points view.
        if(isSchoolYearBTS16OrAfter && numPointsView!=null){
            numPointsView.setText(String.valueOf(mTotalPoints));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress dialog is shown only when a fetch will actually start, because hideProgress
        // is called only from the request callbacks.
        if (mAssignableId != 0) {
            showProgress(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title),
                    ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.frag_assignments_completed_summary_loading));
            fetchAssignmentSummary();
        }
    }

    /**
     * Requests the result summary of the assignable and binds it to the UI.
     */
    private void fetchAssignmentSummary() {
        Urls.makeUri(String.format("/assignable/%s/result", Long.toString(mAssignableId))).toString();
        // The request goes through addRequest from ConnectedFragment. On success the response is
        // stored before hideProgress, and bindUi runs only if the response and its data are
        // non-null, so bindUi can dereference data.
        addRequest(AssignmentResultResponse.getAssignmentSummaryRequest(mAssignableId,  new Response.Listener<AssignmentResultResponse>() {
            @Override
            public void onResponse(AssignmentResultResponse response) {
                mAssignmentResultResponse = response;
                hideProgress();
                if (mAssignmentResultResponse != null && mAssignmentResultResponse.data != null) {
                    bindUi();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the progress dialog is dismissed, so the summary views keep
                // their initial hidden state.
                LOGE(TAG, "Error fetching Assignment Result");
                error.printStackTrace();
                hideProgress();
            }
        }));
    }

    /**
     * Writes all values to the views first and then posts delayed visibility changes. These make a
     * staggered reveal: appreciation at 200 ms, flag and time spent at 300, percentage and hints
     * at 400, correct row and videos at 500, incorrect row and review label at 600, partially
     * correct row and solutions at 700, and total at 800.
     */
    private void bindUi() {
        Context context = getActivity();
        // The response can arrive after the fragment has detached, when getActivity returns null.
        // Returning here avoids formatting strings with no context.
        if (context == null || mAssignmentResultResponse == null) {
            return;
        }

        // Stays 0 when there is no do-over data and numQuestions is 0, so an empty assignable
        // shows 0% instead of whatever percentage the server sent.
        float percentage = 0;
        AssignmentResultResponse.AssignmentResultData assignmentResultData = mAssignmentResultResponse.data;

        boolean hasDoOverData = assignmentResultData.doOverDataView != null;
        if (hasDoOverData) {
            mLogoDoOver.setVisibility(View.VISIBLE);
            // With a do-over, the cumulative percentage replaces the plain percentage for the
            // text, the appreciation label and the flag colour.
            percentage = assignmentResultData.doOverDataView.cumulativePercentage;
            //Adding Do over arrow/icon

            AssignmentResultResponse.DoOverDataView doOverDataView = assignmentResultData.doOverDataView;
            if (doOverDataView != null) { //it is always true
                // The arrow compares the cumulative score with the main worksheet score. For
                // example, cumulative 80 against main 70 shows the up arrow, 60 against 70 shows
                // the down arrow, and equal scores hide it.
                if (doOverDataView.cumulativeScore > doOverDataView.mainWorksheetScore) {
                    mIconDoOverArrow.setImageResource(R.drawable.ic_arrow_up_summary);
                    mIconDoOverArrow.setVisibility(View.VISIBLE);
                } else if (doOverDataView.cumulativeScore < doOverDataView.mainWorksheetScore) {
                    mIconDoOverArrow.setImageResource(R.drawable.ic_arrow_down_summary);
                    mIconDoOverArrow.setVisibility(View.VISIBLE);
                } else {
                    mIconDoOverArrow.setVisibility(View.GONE);
                }

            }
        } else {
            mLogoDoOver.setVisibility(View.GONE);
            mIconDoOverArrow.setVisibility(View.GONE);

            // Only here does numQuestions decide the percentage. The do-over branch uses
            // cumulativePercentage even when numQuestions is zero.
            if (assignmentResultData.numQuestions > 0) {
                percentage = assignmentResultData.percentage;

            }
        }

        // Shown with one decimal place. The same value picks the appreciation text and the flag's
        // fill colour, so all three agree.
        mPercentage.setText(NumberUtils.getFormattedPercentage(percentage, 1));
        mLabelAppreciation.setText(AppreciationUtils.getAppreciationLabel(getActivity(), percentage, isSpanish));
        int flagColor = NumberUtils.getPercentageColor(percentage);
        // Builds the flag background with angle 90 and a medium shadow, filled with the percentage
        // colour.
        Flag.setBackground(mFlagView,
                new Flag.Builder().fillColor(flagColor).angle(90)
                        .enableShadow(Flag.Builder.ShadowSize.MEDIUM).build(getActivity()));
        //Our very Basic Animation
        mLabelAppreciation.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLabelAppreciation.setVisibility(View.VISIBLE);
            }
        }, 200);

        mFlagView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlagView.setVisibility(View.VISIBLE);
            }
        }, 300);

        mPercentage.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPercentage.setVisibility(View.VISIBLE);
            }
        }, 400);

        mValueCorrect.setText(String.valueOf(mAssignmentResultResponse.data.numQuestionCorrect));
        mRowCorrect.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowCorrect.setVisibility(View.VISIBLE);
            }
        }, 500);

        mValueIncorrect.setText(String.valueOf(mAssignmentResultResponse.data.numQuestionIncorrect));
        mRowIncorrect.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowIncorrect.setVisibility(View.VISIBLE);
            }
        }, 600);

        mValuePartiallyCorrect.setText(String.valueOf(mAssignmentResultResponse.data.numQuestionPartiallyCorrect));
        mRowPartiallyCorrect.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowPartiallyCorrect.setVisibility(View.VISIBLE);
            }
        }, 700);

        mValueTotal.setText(String.valueOf(mAssignmentResultResponse.data.numQuestions));
        mRowTotal.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowTotal.setVisibility(View.VISIBLE);
            }
        }, 800);

        int seconds = mAssignmentResultResponse.data.timeSpent;
        // formatElapsedTime shows seconds as minutes and seconds, or hours when needed: 125
        // becomes "02:05" and 3725 becomes "1:02:05".
        mTimeSpent.setText(DateUtils.formatElapsedTime(seconds));
        mRowTimeSpent.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowTimeSpent.setVisibility(View.VISIBLE);
            }
        }, 300);

        // Concatenation with an empty string turns the count into text. Calling setText with a
        // bare int would be read as a string resource id.
        mHints.setText("" + mAssignmentResultResponse.data.numHintsUsed);
        mRowHints.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowHints.setVisibility(View.VISIBLE);
            }
        }, 400);

        mVideos.setText("" + mAssignmentResultResponse.data.numVideosUsed);
        mRowVideos.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRowVideos.setVisibility(View.VISIBLE);
            }
        }, 500);

        mLabelDoneBetter.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_assignment_summary_label_want_to_review));
        mLabelDoneBetter.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLabelDoneBetter.setVisibility(View.VISIBLE);
            }
        }, 600);

        // Premium classrooms show the solutions link as a text label and others show a button. The
        // view is made visible at once, and the posted runnable repeats this at 700 ms.
        if (isPremium) {
            mLabelViewSolutions.setVisibility(View.VISIBLE);
            mLabelViewSolutions.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLabelViewSolutions.setVisibility(View.VISIBLE);
                }
            }, 700);
        } else {
            mViewSolutions.setVisibility(View.VISIBLE);
            mViewSolutions.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewSolutions.setVisibility(View.VISIBLE);
                }
            }, 700);
        }

        // Chosen by the same do-over check as the arrow. It replaces the solutions listeners set
        // in onViewCreated.
        if (hasDoOverData) {
            setupViewDoOverLabel();
        } else {
            setupViewAssignmentLabel();
        }
    }

    /**
     * Without do-over data, the solutions link opens the current assignable. The premium label is
     * underlined across its whole text so it looks like a link.
     */
    private void setupViewAssignmentLabel() {
        if (isPremium) {
            SpannableString spannableTextDoOver = new SpannableString(mLabelViewSolutions.getText());
            // The span covers the label's whole current text, from 0 to its length. An empty label
            // gives a zero-length span.
            spannableTextDoOver.setSpan(new UnderlineSpan(), 0, mLabelViewSolutions.getText().length(), 0);
            mLabelViewSolutions.setText(spannableTextDoOver);
            mLabelViewSolutions.setVisibility(View.VISIBLE);
            mLabelViewSolutions.setOnClickListener(mViewCurrentWorksheetListener);

        } else {
            mViewSolutions.setVisibility(View.VISIBLE);
            mViewSolutions.setOnClickListener(mViewCurrentWorksheetListener);
        }
    }

    /**
     * With do-over data there are two links: the do-over label opens the current assignable and
     * the solutions label opens the main worksheet. This runs whether or not the classroom is
     * premium, so the solutions label is shown in both cases.
     */
    private void setupViewDoOverLabel() {
        SpannableString spannableTextDoOver = new SpannableString(mLabelViewDoOver.getText());
        spannableTextDoOver.setSpan(new UnderlineSpan(), 0, mLabelViewDoOver.getText().length(), 0);
        mLabelViewDoOver.setText(spannableTextDoOver);
        mLabelViewDoOver.setVisibility(View.VISIBLE);
        mLabelViewDoOver.setOnClickListener(mViewCurrentWorksheetListener);

        SpannableString spannableTextMain = new SpannableString(mLabelViewSolutions.getText());
        spannableTextMain.setSpan(new UnderlineSpan(), 0, mLabelViewSolutions.getText().length(), 0);
        mLabelViewSolutions.setText(spannableTextMain);
        mLabelViewSolutions.setVisibility(View.VISIBLE);
        mLabelViewSolutions.setOnClickListener(mViewMainWorksheetClickListener);

    }

    /**
     * Shared by the button and by both labels, so every current-worksheet link opens solutions for
     * mAssignableId.
     */
    private OnClickListener mViewCurrentWorksheetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            viewCurrentWorksheetWithSolution();
        }
    };

    private OnClickListener mViewMainWorksheetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            viewMainWorksheetWithSolution();
        }
    };

    /**
     * Takes its title and type from the arguments read in onCreate.
     */
    private void viewCurrentWorksheetWithSolution() {
        ActivityUtils.launchViewSolutions(getActivity(), mAssignableId, mTitle, mAssignableType);

    }

    /**
     * Reached only through the listener that setupViewDoOverLabel attaches, which runs only when
     * doOverDataView was non-null. That is why the chain of dereferences here is reached only when
     * the do-over data exists.
     */
    private void viewMainWorksheetWithSolution() {
        ActivityUtils.launchViewSolutions(getActivity(), mAssignmentResultResponse.data.doOverDataView.mainWorksheetAssignableId, mTitle, mAssignableType);
    }

    /**
     * Both helpers pass the current activity to ModalProgress. The show happens in
     * onActivityCreated, and the hide happens in the response or error callback.
     */
    private void showProgress(String title, String msg) {
        ModalProgress.show(getActivity(), title, msg);
    }

    private void hideProgress() {
        ModalProgress.hide(getActivity());
    }
}
