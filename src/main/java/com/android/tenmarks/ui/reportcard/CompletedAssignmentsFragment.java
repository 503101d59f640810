/*
 * Shows the completed-assignments report screen. onCreate takes the RecentWorkResponse and total
 * points from the arguments and pops the screen off the back stack when the response is missing.
 * onViewCreated builds the header, the localized column labels and the list backed by
 * CompletedAssignmentsAdapter. Tapping a submitted worksheet row forwards it to the hosting
 * activity's OnReportCommandListener, which onAttach requires.
 */
package com.android.tenmarks.ui.reportcard;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.RecentWorkResponse;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontTextView;

public class CompletedAssignmentsFragment extends ConnectedFragment {
	private static final String TAG = "CompletedAssignmentFragment";

	private RecentWorkResponse mRecentWorkResponse;

	private ListView mListView;
	private CompletedAssignmentsAdapter mAdapter;
	
	private OnReportCommandListener mReportCommandListener;
	
	private FontTextView mProgressMessage;
	private ProgressBar mProgressBar;
	
	/**
	 * Passed on with the summary command and shown in the points module; it defaults to 0 when the
	 * argument is absent.
	 */
	private int mTotalPoints = 0;
	
	private boolean isSchoolYearBTS16OrAfter = false;
	
    private boolean isSpanish = false;
    
    private String mLanguageName = "ENGLISH";
	
	public static CompletedAssignmentsFragment createInstance(Bundle bundle) {
		CompletedAssignmentsFragment fragment = new CompletedAssignmentsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			mRecentWorkResponse = RecentWorkResponse.get(args);
			mTotalPoints = args.getInt("total_points", 0);
		}

		if (mRecentWorkResponse == null) {
			LogUtils.LOGE(TAG, "Recent Work Data not received in bundle");
			// Without data there is nothing to show, so the screen removes itself; the adapter's
			// update also tolerates a null response by only logging.
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_completed_assignments, null);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
		
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
		
		isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(this.getActivity());
		
		// Only the layout with the points module carries a num_points view, hence the null check
		// at the end of this method.
		final ViewStub titlePointsStub = (ViewStub) view.findViewById(R.id.title_points_stub);
        
		// Use the header with the points module for BTS16 or later school years
		titlePointsStub.setLayoutResource(isSchoolYearBTS16OrAfter ? R.layout.report_title_header_with_points_module : 
        	   R.layout.report_title_header);
       
        // The stub must be inflated before title is looked up, because that view lives in the
        // stub's layout.
        titlePointsStub.inflate();			
		
		final FontTextView title = (FontTextView) view.findViewById(R.id.title);		
		title.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_completed_assignments_header_label), LoginUtils.getFirstName()));
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressIndeterminateView);
		
		TextView backButton = (TextView) view.findViewById(R.id.backButton);
		backButton.setText(ResourceUtils.getResourceString(this.getActivity(), isSpanish, R.string.fragment_report_card_back_btn_label));
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		TextView labelAssignments = (TextView) view.findViewById(R.id.label_assignments);
		labelAssignments.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.frag_assignments_completed_report_label_assignments));
		
		TextView labelStatus = (TextView) view.findViewById(R.id.label_status);
		labelStatus.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.frag_assignments_completed_report_label_status));
		
		TextView labelTimeSpent = (TextView) view.findViewById(R.id.label_time_spent);
		labelTimeSpent.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.frag_assignments_completed_report_label_time_spent));
								
		TextView labelPercentage = (TextView) view.findViewById(R.id.label_percentage);
		labelPercentage.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.frag_assignments_completed_report_label_percentage));
		
		mListView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new CompletedAssignmentsAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// Fills the list synchronously from the response received in the arguments; no request is
		// made here.
		mAdapter.update(mRecentWorkResponse);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportListItem item = (ReportListItem) mAdapter.getItem(position);
				// Month headers pass this check but return a null worksheet, so only submitted
				// worksheet rows with a non-empty title open the summary.
				if (item instanceof CompletedAssignmentsReportListItem) {
					CompletedAssignmentsReportListItem assignmentsReportListItem = (CompletedAssignmentsReportListItem) item;
					RecentWorkResponse.Worksheet worksheet = assignmentsReportListItem.getWorksheet(); 
					String title = assignmentsReportListItem.getAssignmentTitle();
					if (worksheet != null && worksheet.isSubmitted() && !TextUtils.isEmpty(title)) {
						// mReportCommandListener is set in onAttach, which runs before the view is
						// created, so it is available by the time a row can be tapped.
						mReportCommandListener.onShowAssignmentsCompletedSummary(view, title, worksheet, "assignment", mTotalPoints);						
					}
				}
			}
		});
		
		if (isSchoolYearBTS16OrAfter) {
			// Populate Total Points
			TextView numPointsView = (TextView) view.findViewById(R.id.num_points);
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

		// Throwing here stops a host activity without the listener at attach time, before any row
		// tap would need it.
		if (activity instanceof OnReportCommandListener) {
			mReportCommandListener = (OnReportCommandListener) getActivity();
		} else {
			throw new IllegalStateException(activity.getClass().getName()
					+ " must implement "
					+ OnReportCommandListener.class.getName());
		}
	}
		
	private void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		mProgressBar.setVisibility(View.GONE);		
	}
}
