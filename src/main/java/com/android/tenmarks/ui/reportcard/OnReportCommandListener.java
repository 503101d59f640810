package com.android.tenmarks.ui.reportcard;

import android.view.View;

import com.android.tenmarks.communication.responses.RecentWorkResponse;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse;
import com.android.tenmarks.communication.responses.ReportAssignment;
import com.android.tenmarks.communication.responses.ReportPractice;

/**
 * Command listener implemented by host Activity.
 * It is called by the Report Fragment Views, usually in response to a user interaction (tapping)
 */
public interface OnReportCommandListener {
    /**
     * Triggered when Fragment needs to show the Jamming Report
     */
    public void onShowJammingReport(View root, ReportPractice reportPractice, int totalPoints);

    /**
     * Triggered when Fragment needs to show the Jamming Report Sessions for a particular Skill
     */
    public void onShowJammingSessionsReport(View root, ReportPractice.Skill skill, int totalPoints);
    
    /**
     * Triggered when Fragment needs to show the Dashboard
     */
    public void onShowDashboard();

    /**
     * Triggered when Fragment needs to show a list of Assignments Completed
     */
    public void onShowAssignmentsCompleted(View root, RecentWorkResponse rwResponse, int totalPoints);


    /**
     * Triggered when Fragment needs to show the summary of a completed Assignment
     */
    public void onShowAssignmentsCompletedSummary(View root, String name, RecentWorkResponse.Worksheet worksheet, String standardCode, int totalPoints);
    /**
     * Triggered when Fragment needs to show a Score Card
     */
    public void onShowScoreCard(View root, ReportAssignment assignment, int totalPoints);

    /**
     * Triggered when Fragment needs to show the Assessment Report
     */
    public void onShowAssessmentReport(View root, ReportAssessmentResponse reportAssessmentResponse, int totalPoints);
}
