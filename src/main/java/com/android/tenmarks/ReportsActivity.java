/*
 * Hosts the reports dashboard in R.id.frame and, through OnReportCommandListener callbacks, opens
 * detail report fragments on the back stack, each built from a Bundle holding the report's data
 * plus a "total_points" value. The bottom bar's reports button pops the back stack, stepping back
 * toward the dashboard. While resumed, a local broadcast receiver listens for the logout action,
 * which clears the local login, starts the login flow and closes this activity.
 */
package com.android.tenmarks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.tenmarks.communication.responses.RecentWorkResponse;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse;
import com.android.tenmarks.communication.responses.ReportAssignment;
import com.android.tenmarks.communication.responses.ReportPractice;
import com.android.tenmarks.tracking.TrackScreen;
import com.android.tenmarks.tracking.TrackingService;
import com.android.tenmarks.ui.ReportsDashboard;
import com.android.tenmarks.ui.reportcard.CompletedAssignmentsFragment;
import com.android.tenmarks.ui.reportcard.JammingReportFragment;
import com.android.tenmarks.ui.reportcard.JammingSessionsReportFragment;
import com.android.tenmarks.ui.reportcard.OnReportCommandListener;
import com.android.tenmarks.ui.reportcard.ReportAssessmentsFragment;
import com.android.tenmarks.ui.reportcard.ScoreCardFragment;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.BottomBarUtils;
import com.android.tenmarks.utils.LoginUtils;

public class ReportsActivity extends TenMarksActivity implements OnReportCommandListener {
	/**
	 * Assigned in onCreate; each detail callback enables it so it can step back to the previous
	 * screen.
	 */
	View reportsButton;
	
	/**
	 * Set when the receiver is registered in onResume and checked in onPause before unregistering.
	 */
	private boolean bRegisteredLogoutReceiver;
	
	// Receiver to handle logout broadcast
    private BroadcastReceiver logoutAppReceiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the logout action is acted on, matching the filter used at registration.
        	if("com.android.tenmarks.logoutApp".equals(intent.getAction()))
        		{
        			// Local login data is cleared before the login flow starts, and this activity
        			// then finishes so it does not stay behind the login screen.
        			LoginUtils.logoutLocally(ReportsActivity.this);
        			ActivityUtils.launchLoginFlow(ReportsActivity.this);
        			finish();
        		}
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_practice);

		if (savedInstanceState == null) {
			final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.frame, ReportsDashboard.createInstance(getIntent().getExtras()));
			t.commit();
		}

		BottomBarUtils.setUpBar(findViewById(R.id.bottomBar), isSpanish);
		reportsButton = findViewById(R.id.reports);
		reportsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops one back stack entry, so from a detail report it returns one level; on the
				// dashboard the stack is empty and nothing happens.
				getSupportFragmentManager().popBackStack();
			}
		});
	}
	
	@Override
	public void onShowDashboard() {
		// Runs when the dashboard is shown: the screen view is recorded and the reports item is
		// marked selected.
		TrackingService.trackScreen(TrackScreen.GAScreen.REPORT_CARD_SCREEN);
		BottomBarUtils.setSelectedItem(reportsButton);
	}

	@Override
	public void onShowScoreCard(View v, ReportAssignment reportAssignment, int points) {
		Bundle args = new Bundle();
		// The report writes its own fields into the Bundle, which becomes the detail fragment's
		// arguments; the points are added under the fixed "total_points" key.
		reportAssignment.putSelf(args);
		args.putInt("total_points", points);

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.frame, ScoreCardFragment.createInstance(args));
		// Adding to the back stack lets Back or the reports button return to the previous screen.
		trans.addToBackStack(null);
		trans.commit();
		TrackingService.trackScreen(TrackScreen.GAScreen.ASSIGNMENT_REPORT_SCREEN);

		reportsButton.setEnabled(true);
	}
	
	@Override
	public void onShowAssessmentReport(View view, ReportAssessmentResponse reportAssessmentResponse, int points) {
		Bundle args = new Bundle();
		reportAssessmentResponse.putSelf(args);
		args.putInt("total_points", points);

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.frame, ReportAssessmentsFragment.createInstance(args));
		trans.addToBackStack(null);
		trans.commit();
		TrackingService.trackScreen(TrackScreen.GAScreen.ASSESSMENT_REPORT_SCREEN);
		
		reportsButton.setEnabled(true);
	}
	
	@Override
	public void onShowJammingReport(View view, ReportPractice reportPractice, int points) {
		Bundle args = new Bundle();
		reportPractice.putSelf(args);
		args.putInt("total_points", points);

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.frame, JammingReportFragment.createInstance(args));
		trans.addToBackStack(null);
		trans.commit();
		TrackingService.trackScreen(TrackScreen.GAScreen.PRACTICE_REPORT_SCREEN);

		reportsButton.setEnabled(true);
	}
	
	@Override
	public void onShowJammingSessionsReport(View view, ReportPractice.Skill skill, int points) {
		Bundle args = new Bundle();
		skill.putSelf(args);
		args.putInt("total_points", points);

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.frame, JammingSessionsReportFragment.createInstance(args));
		trans.addToBackStack(null);
		trans.commit();

		reportsButton.setEnabled(true);
	}

	@Override
	public void onShowAssignmentsCompleted(View v, RecentWorkResponse recentWorkResponse, int points) {
		Bundle args = new Bundle();
		recentWorkResponse.putSelf(args);
		args.putInt("total_points", points);

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.frame, CompletedAssignmentsFragment.createInstance(args));
		trans.addToBackStack(null);
		trans.commit();
		
		reportsButton.setEnabled(true);
	}

	@Override
	public void onShowAssignmentsCompletedSummary(View v, String title, RecentWorkResponse.Worksheet worksheet, String workableType, int points) {
		// Unlike the other callbacks this opens a separate activity, passing the title, the
		// worksheet's assignableId, the workable type and the points.
		ActivityUtils.launchCompletedAssignmentSummary(this, title, worksheet.assignableId, workableType, points);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {

		super.onResume();
    	// Registered here and unregistered in onPause, so logout broadcasts are handled only while
    	// this screen is in the foreground.
    	IntentFilter logoutFilter = new IntentFilter("com.android.tenmarks.logoutApp");
    	LocalBroadcastManager.getInstance(this).registerReceiver(logoutAppReceiver, logoutFilter);           
        
    	bRegisteredLogoutReceiver = true;
	}

	@Override
	protected void onPause() {
		if(bRegisteredLogoutReceiver)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutAppReceiver);
		
		super.onPause();
	}

}
