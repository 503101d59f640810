package com.android.tenmarks.ui.reportcard;

import com.android.tenmarks.communication.responses.ReportPractice;

/**
 * Item that appears on the list in {@link JammingReportFragment}.
 */
public interface JammingReportListItem extends ReportListItem {
    /**
     * Returns null for skill group header rows. The fragment relies on this to ignore taps on
     * them.
     */
    public ReportPractice.Skill getSkills();
    public String getSkillName();
}
