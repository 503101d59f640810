/*
 * Shows one student's assessment report, built from a ReportAssessmentResponse and a points total
 * passed in the fragment arguments. onCreate reads both from the arguments and finishes the host
 * activity when the response is missing. onViewCreated inflates a title header whose layout
 * depends on LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear, sets the localized title
 * and back label, and hands the response to a ReportAssessmentsAdapter backing the list. The
 * points count is written only when the points header layout was chosen.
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
import com.android.tenmarks.communication.responses.ReportAssessmentResponse;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontTextView;

public class ReportAssessmentsFragment extends ConnectedFragment {
	
	private static final String TAG = "ReportAssessmentsFragment";
	
	/**
	 * Set in onViewCreated; it chooses the header layout and decides whether the points count is
	 * written.
	 */
	private boolean isSchoolYearBTS16OrAfter  = false;
	
	private ListView mListView;
	private ReportAssessmentsAdapter mAdapter;
	private ReportAssessmentResponse mReportAssessmentResponse;
	/**
	 * Read from the total_points argument, 0 when the key is absent; shown only in the points
	 * header.
	 */
	private int mTotalPoints;
	
	private boolean isSpanish = false;
	private String mLanguageName = "ENGLISH";
	
	/**
	 * The args bundle must hold a response that ReportAssessmentResponse.get can read, or onCreate
	 * finishes the activity.
	 */
	public static ReportAssessmentsFragment createInstance(Bundle args){
		ReportAssessmentsFragment frag = new ReportAssessmentsFragment();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			mReportAssessmentResponse = ReportAssessmentResponse.get(args);
			mTotalPoints = args.getInt("total_points", 0);
		}
		// This also covers null arguments: the activity is asked to finish, yet onViewCreated can
		// still run, which is why it checks the response again.
		if(mReportAssessmentResponse == null) {
			LogUtils.LOGE(TAG, "Could not find assessment report");
			getActivity().finish();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_report_assessments, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
		
		isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
		ViewStub titlePointsStub = (ViewStub) view.findViewById(R.id.title_points_stub);
		// The stub needs its layout resource set before inflate is called, and findViewById for
		// the title and points views only works after inflation.
		titlePointsStub.setLayoutResource((isSchoolYearBTS16OrAfter) ? R.layout.report_title_header_with_points_module : R.layout.report_title_header);
		titlePointsStub.inflate();
		
		FontTextView title = (FontTextView) view.findViewById(R.id.title);
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reportcard_assessment, 0, 0, 0);
		// The localized header format string receives the user's first name from LoginUtils.
		title.setText(String.format(
			ResourceUtils.getResourceString(
				getActivity(), isSpanish, R.string.fragment_report_assessment_header_label), 
				LoginUtils.getFirstName()));
		
		TextView backButton = (TextView) view.findViewById(R.id.backButton);
		backButton.setText(ResourceUtils.getResourceString(
			getActivity(), isSpanish, R.string.fragment_report_card_back_btn_label));
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops the activity's fragment back stack once.
				getActivity().getSupportFragmentManager().popBackStack(); 
			}
		});
		
		mListView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new ReportAssessmentsAdapter(getActivity());
		// The adapter is attached empty and filled below; update replaces its rows and notifies
		// the list.
		mListView.setAdapter(mAdapter);

		// If all is well, this is non-null, otherwise this fragment is finished already.
		// To be safe, check for mReportAssessmentResponse null.
		if(mReportAssessmentResponse != null) {
			mAdapter.update(mReportAssessmentResponse);
		}
		
		if(isSchoolYearBTS16OrAfter){
			// num_points is looked up only when the points layout was chosen, and a null lookup is
			// skipped instead of failing.
			TextView textView = (TextView) view.findViewById(R.id.num_points);
			if(textView != null){
				textView.setText(String.valueOf(mTotalPoints));
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
