/*
 * Shows one skill's practice sessions grouped by month, under a title header, the skill's name and
 * a back button. onCreate reads the skill and point total from the arguments, and onViewCreated
 * builds the header and fills the list through JammingSessionsReportAdapter. The classroom's
 * language picks Spanish or default strings, and its school year decides whether the title area
 * includes a points module showing the total.
 */
package com.android.tenmarks.ui.reportcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.ReportPractice;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontTextView;

public class JammingSessionsReportFragment extends ConnectedFragment {
    private static final String TAG = "JammingSessionsReportFragment";
    private ListView mListView;
    private ReportPractice.Skill mSkill;
    private JammingSessionsReportAdapter mAdapter;
    
    private int mTotalPoints;
    private boolean isSchoolYearBTS16OrAfter = false;
    private boolean isSpanish = false;
    private String mLanguageName = "ENGLISH";

    /**
     * The args are expected to carry a Skill in the form ReportPractice.Skill.get reads, plus an
     * int under "total_points".
     */
    public static JammingSessionsReportFragment createInstance(Bundle args) {
        JammingSessionsReportFragment frag = new JammingSessionsReportFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mSkill = ReportPractice.Skill.get(args);
            // When the key is missing the total defaults to 0.
            mTotalPoints = args.getInt("total_points", 0);
        }
        // Without a skill there is nothing to show, so the fragment removes itself from the back
        // stack.
        if (mSkill == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jamming_sessions_report, null);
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
        titlePointsStub.inflate();

        FontTextView title = (FontTextView) view.findViewById(R.id.title);
        title.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.jamming_report_header), LoginUtils.getFirstName()));
        // Places the chalkboard icon on the left of the title, with no drawables on the other
        // three sides.
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chalkboard_star, 0, 0, 0);

        FontTextView skillName = (FontTextView) view.findViewById(R.id.skillName);
        // The full skill name appears above the list.
        skillName.setText(mSkill.fullName);

        TextView backButton = (TextView) view.findViewById(R.id.backButton);
        backButton.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_report_card_back_btn_label));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // No item click listener is set, so the month and session rows are display-only.
        mListView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new JammingSessionsReportAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        if(mSkill != null) {
            mAdapter.update(mSkill);
        }
    
        if (isSchoolYearBTS16OrAfter) {
          	TextView numPointsView = (TextView) view.findViewById(R.id.num_points);
        	if (numPointsView != null) {
        		// num_points exists only when the points layout was inflated, so it is
        		// null-checked before it is set.
        		numPointsView.setText(String.valueOf(mTotalPoints));
        	}
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
