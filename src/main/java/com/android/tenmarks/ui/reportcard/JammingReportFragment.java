/*
 * Shows a practice report as a summary header with an overall-percentage badge and localized
 * column labels, followed by the adapter's list of skill groups and skills. Tapping a skill sends
 * that skill and the point total to the host activity, which opens its session report. onAttach
 * requires the host to implement OnReportCommandListener, onCreate reads the report and point
 * total from the arguments, and onViewCreated builds every view. The classroom's language picks
 * Spanish or default strings, and its school year decides whether the title area includes a points
 * module showing the total.
 */
package com.android.tenmarks.ui.reportcard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.ReportPractice;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;

public class JammingReportFragment extends ConnectedFragment {
    private static final String TAG = "JammingReportFragment";
    private ListView mListView;
    private ReportPractice mReportPractice;
    /**
     * Read from the arguments, shown in the points module and passed on with each skill tap.
     */
    private int mTotalPoints;
    /**
     * Set in onAttach and used by the item click handler to open the sessions report.
     */
    private OnReportCommandListener mOnReportCommandListener;
    private JammingReportAdapter mAdapter;
    
    private boolean isSchoolYearBTS16OrAfter = false;
    private boolean isSpanish = false;
    private String mLanguageName = "ENGLISH";

    /**
     * The args are expected to carry the ReportPractice in the form ReportPractice.get reads, plus
     * an int under "total_points".
     */
    public static JammingReportFragment createInstance(Bundle args) {
        JammingReportFragment frag = new JammingReportFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mReportPractice = ReportPractice.get(args);
            // Bundle.getInt returns 0 when the key is missing.
            mTotalPoints = args.getInt("total_points");
        }
        // Without report data there is nothing to show, so the fragment removes itself from the
        // back stack.
        if (mReportPractice == null) {
            LogUtils.LOGE(TAG, "Could not find ReportPractice data");
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_practice, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retrieve selected language
        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");

        isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
        
        ViewStub titlePointsStub = (ViewStub) view.findViewById(R.id.title_points_stub);
        // The stub's layout must be chosen before inflate. The points variant is used only for
        // classrooms from the BTS16 school year onward.
        titlePointsStub.setLayoutResource(isSchoolYearBTS16OrAfter ? R.layout.report_title_header_with_points_module
        				: R.layout.report_title_header);
        // The chosen layout is inflated here, before the lookups below, so that views it supplies
        // can be found.
        titlePointsStub.inflate();

        FontTextView title = (FontTextView) view.findViewById(R.id.title);
        // The header string is used as a format pattern that takes the user's first name.
        title.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.jamming_report_header), LoginUtils.getFirstName()));

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // This layout is inflated on its own and later added as a list header, so the badge and
        // column labels scroll together with the rows.
        View headerLayout = inflater.inflate(R.layout.jamming_summary_description_layout, null);

        LinearLayout summaryBadgeLayout = (LinearLayout) headerLayout.findViewById(R.id.flag);
        // The overall percentScore sets both the badge's fill color and its percentage text.
        float jammingPercentage = mReportPractice.data.percentScore;
        final int pctColor = NumberUtils.getPercentageColor(jammingPercentage);
        
        FontTextView avgScore = (FontTextView) headerLayout.findViewById(R.id.standardAvgScore);
        avgScore.setText(NumberUtils.getFormattedPercentage(jammingPercentage, 1));
        
        // The badge background is a Flag drawable filled with the percentage color, set at a
        // 90-degree angle and given a medium shadow.
        Flag.setBackground(summaryBadgeLayout, new Flag.Builder()
            .fillColor(pctColor)
            .angle(90f)
            .enableShadow(Flag.Builder.ShadowSize.MEDIUM)
            .build(getActivity()));


        TextView backButton = (TextView) view.findViewById(R.id.backButton);
        backButton.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_report_card_back_btn_label));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back pops this fragment and returns to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        // Column labels
        TextView labelSkills = (TextView) headerLayout.findViewById(R.id.label_skills);
        labelSkills.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.jamming_report_label_skills));

        TextView labelTimeSpent = (TextView) headerLayout.findViewById(R.id.label_time_spent);
        labelTimeSpent.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.jamming_report_label_time_spent));

        TextView labelScore = (TextView) headerLayout.findViewById(R.id.label_score);
        labelScore.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.jamming_report_label_score));
        
        TextView labelPercentage = (TextView) headerLayout.findViewById(R.id.label_percentage);
        labelPercentage.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.jamming_report_label_percentage));

        mListView = (ListView) view.findViewById(R.id.listView);
        // Passing false makes the header unselectable. It takes list position 0, so list positions
        // run one ahead of adapter positions.
        mListView.addHeaderView(headerLayout, null, false);

        mAdapter = new JammingReportAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        if(mReportPractice != null) {
            // The adapter is attached before it is filled. update then calls notifyDataSetChanged
            // to show the rows.
            mAdapter.update(mReportPractice);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                LogUtils.LOGD(TAG, "Clicked on report item for detail for position: " + position);

                // getItemAtPosition goes through the ListView, which accounts for the header, so
                // position 1 returns adapter item 0. The header position returns the null data
                // passed to addHeaderView.
                ReportListItem item = (ReportListItem) mListView.getItemAtPosition(position);
                // A null item fails this check and falls through to the logging branch.
                if (item instanceof JammingReportListItem) {

                    JammingReportListItem jammingReportListItem = (JammingReportListItem) item;
                    ReportPractice.Skill skills = jammingReportListItem.getSkills();
                    // Heading rows return null here, so only skill rows open the sessions report.
                    if(skills != null) {
                        mOnReportCommandListener.onShowJammingSessionsReport(view, skills, mTotalPoints);
                    }
                }
                else {
                    LogUtils.LOGE(TAG, "User tapped on Header item in Jamming Report");
                }
            }
        });
    
        if (isSchoolYearBTS16OrAfter) {
        	TextView numPointsView = (TextView) view.findViewById(R.id.num_points);
        	// num_points is looked up only when the points layout was chosen, and it is still
        	// null-checked before use.
        	if (numPointsView != null) {
        		numPointsView.setText(String.valueOf(mTotalPoints));
        	}
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener, or the fragment fails as soon as it is
        // attached. This keeps the cast below and the click handler's calls valid.
        if(!(activity instanceof OnReportCommandListener)) {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must implement "
                    + OnReportCommandListener.class.getName());
        }
        mOnReportCommandListener = (OnReportCommandListener)activity;
    }
}
