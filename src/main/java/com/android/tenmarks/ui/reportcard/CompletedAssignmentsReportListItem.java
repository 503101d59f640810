/*
 * Row contract letting the fragment's click handler fetch a row's worksheet and title.
 */
package com.android.tenmarks.ui.reportcard;

import com.android.tenmarks.communication.responses.RecentWorkResponse;

public interface CompletedAssignmentsReportListItem extends ReportListItem{
	public String getAssignmentTitle();
	public RecentWorkResponse.Worksheet getWorksheet();
}
