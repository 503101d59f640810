/*
 * Builds the completed-assignments list for a ListView from a RecentWorkResponse. update sorts the
 * user assignments newest first with AssignmentDateComparator. It then walks them in order,
 * inserting an AssignmentDateRow whenever the month label changes and a WorksheetRow for each main
 * or do-over worksheet, and finally calls notifyDataSetChanged. Both row kinds implement
 * CompletedAssignmentsReportListItem, so getView and getItemViewType delegate to the item at a
 * position, with view type 0 for headers and 1 for worksheet rows. Row labels come from string
 * resources chosen by the classroom language, which is read once in the constructor.
 */
package com.android.tenmarks.ui.reportcard;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.RecentWorkResponse;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CompletedAssignmentsAdapter extends BaseAdapter {

	private static final String TAG = "CompletedAssignmentsAdapter";
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Mixed list of month headers and worksheet rows, cleared and rebuilt by each successful
	 * update call; the list object itself is never replaced.
	 */
	private List<CompletedAssignmentsReportListItem> mItems;
	
	private String mLanguageName = "ENGLISH";
	
    private boolean isSpanish = false;

	public CompletedAssignmentsAdapter(Context context) {
		mItems = new ArrayList<CompletedAssignmentsReportListItem>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);		
		
		// The language is read once here and isSpanish then picks Spanish or default strings for
		// every label built in update, so a language change needs a new adapter.
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(mContext, true);
		
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
	}

	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mItems != null ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Must cover every value getItemViewType returns (0 and 1) so the ListView only hands back a
	 * recycled view of the same type; the ViewHolder casts in the row classes rely on that.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getItemViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mItems.get(position).getView(mInflater, convertView, parent);
	}
	
	/**
	 * A null response or missing data or userAssignments only logs an error and leaves the current
	 * items and display untouched; otherwise the response's own list is sorted in place.
	 */
	public void update(RecentWorkResponse recentWorkResponse) {
		if (recentWorkResponse == null || recentWorkResponse.data == null || recentWorkResponse.data.userAssignments == null) {
			LogUtils.LOGE(TAG, "Incomplete data received for recent work");
		} else {
			// Sort the assignments by completion (or due) date, newest first
			Collections.sort(recentWorkResponse.data.userAssignments, new AssignmentDateComparator());
			mItems.clear();
			if (recentWorkResponse.data.userAssignments.size() > 0) {
				// Month label of the previous row; it starts empty so a header is still added
				// inside the loop when parsing the first entry fails below.
				String lastMonthName = "";
				// Both formats use US English so parsing and month labels follow the "MMM d, yyyy"
				// strings whatever the device locale; a value in that pattern yields a header in
				// the "MMM yyyy" pattern.
				SimpleDateFormat userAssignmentDateFormat = new SimpleDateFormat("MMM d, yyyy", new Locale("en", "US"));
				SimpleDateFormat userAssignmentGroupDateFormat = new SimpleDateFormat("MMM yyyy", new Locale("en", "US"));
				// Stripe state, toggled before each worksheet row and reset to false after each
				// new month header, so the first row under a header always gets the even-row
				// color.
				boolean isEvenRow = false;
				int evenRowBackgroundColor = mContext.getResources().getColor(R.color.reports_item_even_row_color);
				int oddRowBackgroundColor = mContext.getResources().getColor(R.color.reports_item_odd_row_color);
				RecentWorkResponse.UserAssignment firstUserAssignment = recentWorkResponse.data.userAssignments.get(0);
				
				if (firstUserAssignment != null) {				
					Date groupDate = null;
												
					try {
						// Completion date wins, and an empty completedAt falls back to dueDate,
						// the same rule the comparator and the loop below use.
						groupDate = userAssignmentDateFormat.parse(TextUtils.isEmpty(firstUserAssignment.completedAt) ? firstUserAssignment.dueDate : firstUserAssignment.completedAt);
						lastMonthName = userAssignmentGroupDateFormat.format(groupDate);					
						// The first month header is added before the loop, and the loop then sees
						// the same month and adds no duplicate.
						mItems.add(new AssignmentDateRow(lastMonthName, Color.WHITE));
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// List out the user assignments
					for (RecentWorkResponse.UserAssignment userAssignment : recentWorkResponse.data.userAssignments) {						
						// Find if we need to add a group or not
						LogUtils.LOGD(TAG, "userAssignment.completedAt: " + userAssignment.completedAt);
						LogUtils.LOGD(TAG, "userAssignment.dueDate: " + userAssignment.dueDate);
						
						try {
							// A parse failure here skips this whole assignment, its header and its
							// rows, and the loop carries on with the next one.
							groupDate = userAssignmentDateFormat.parse(!TextUtils.isEmpty(userAssignment.completedAt) ? userAssignment.completedAt : userAssignment.dueDate);
							
							LogUtils.LOGD(TAG, "grpDate from formatter: " + groupDate.toString());
							
							String monthNameFromUserAssignment = userAssignmentGroupDateFormat.format(groupDate);
							
							// Because the list is sorted by date, assignments of the same month
							// are adjacent, so comparing with the previous label emits each month
							// header once.
							if (!monthNameFromUserAssignment.equalsIgnoreCase(lastMonthName)) {
								String grpLabel = userAssignmentGroupDateFormat.format(groupDate);
								LogUtils.LOGD(TAG, "grpLabel is: " + grpLabel);
								LogUtils.LOGD(TAG, "Added the group since date didn't match");
								AssignmentDateRow assignmentsDateGrp = new AssignmentDateRow(grpLabel, Color.WHITE);
								mItems.add(assignmentsDateGrp);
								isEvenRow = false;
							}
							lastMonthName = monthNameFromUserAssignment;
							
							String fdd = ResourceUtils.getResourceString(mContext, isSpanish, R.string.frag_assignments_completed_report_label_assignment);
							String odd = ResourceUtils.getResourceString(mContext, isSpanish, R.string.frag_assignments_completed_report_label_do_over);
							String pdd = ResourceUtils.getResourceString(mContext, isSpanish, R.string.frag_assignments_completed_report_label_past_due);
							
							String doah = ResourceUtils.getResourceString(mContext, isSpanish, R.string.frag_assignments_completed_report_label_do_over_assigned);
							String amah = ResourceUtils.getResourceString(mContext, isSpanish, R.string.frag_assignments_completed_report_label_amplifier_assigned);
							
							String ncbd = ResourceUtils.getResourceString(mContext, isSpanish, R.string.report_card_label_not_complete_by);
							
							// Counts every worksheet, including kinds that get no row; it decides
							// title suffixes and locates the last worksheet.
							int tWorkSheets = userAssignment.worksheets.size();
							
							// These flags pick the status text with this precedence: not completed
							// on time (due date inserted), then amplifier generated, then do-over
							// generated, otherwise completed-on with completedAt.
							boolean bNotCompletedOnTime = userAssignment.status.equalsIgnoreCase("not_completed_on_time") ? true : false;
							boolean bAmplifierGenerated = userAssignment.status.equalsIgnoreCase("ti_generated") ? true : false;
							boolean bDoOverGenerated = userAssignment.status.equalsIgnoreCase("do_over_generated") ? true : false;
																				
							// Only main and do-over worksheets produce rows; other kinds are
							// skipped.
							for (RecentWorkResponse.Worksheet worksheet : userAssignment.worksheets) {
								// Lets display the main worksheet and the do over worksheet
								if (worksheet.isMain() || worksheet.isDoOver()) {
								
									if (!isEvenRow) {
										isEvenRow = true;
									} else {
										isEvenRow = false;
									}
									
									String status = "";									
									float percentage = 0f;
									
									if (worksheet.numQuestions > 0) {
										// Main worksheets show score over questions; a zero
										// question count leaves the percentage at 0.
										percentage = worksheet.totalScore / worksheet.numQuestions * 100;
									}
									
									// Do-over rows replace that value with the worksheet's
									// cumulative percentage.
									if (worksheet.isDoOver()) {
										percentage = worksheet.cumulativePercentage;
									}

									int percentColor = NumberUtils.getPercentageColor(percentage);
									
									if (bNotCompletedOnTime) {
										status = String.format(ResourceUtils.getResourceString(
												mContext, isSpanish, R.string.report_card_label_not_complete_by),
												userAssignment.dueDate);
									} else if (bAmplifierGenerated) {
										status = amah;								
									} else if (bDoOverGenerated) {
										status = doah;
									} else {										
										status = String.format(ResourceUtils.getResourceString(
												mContext, isSpanish, R.string.frag_completed_assignments_label_completed_on), userAssignment.completedAt);
									}
									
									
									boolean isDoOverHidden = false;
									
									// A main worksheet gets a suffix only when the assignment has
									// several worksheets and its last one is a do-over.
									if (tWorkSheets > 1 && worksheet.isMain()) {
										isDoOverHidden = userAssignment.worksheets.get(tWorkSheets-1).isDoOver();
									}
									
								
									// An assignment with a main worksheet followed by a do-over
									// gives two rows titled title plus space plus the assignment
									// label, and title plus space plus the do-over label; a single
									// worksheet shows the plain title. The plain title is also
									// kept separately as the header title used for the summary
									// screen.
									WorksheetRow worksheetRow = new WorksheetRow(worksheet,									
											userAssignment.title + (tWorkSheets > 1 ? (worksheet.isMain() && isDoOverHidden ? (" "+ fdd) :  worksheet.isDoOver() ? (" " + odd) : "") : ""),
											userAssignment.title,
											status,
											worksheet.timeSpent,
											NumberUtils.getFormattedPercentage(percentage, 1),
											isEvenRow ? evenRowBackgroundColor : oddRowBackgroundColor, percentColor);
									mItems.add(worksheetRow);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Orders by completion date, or due date when completedAt is empty, newest first by comparing
	 * d2 to d1. If either string fails to parse it logs and falls back to comparing the
	 * completedAt strings, with empty standing for a missing value.
	 */
	public static class AssignmentDateComparator implements Comparator<RecentWorkResponse.UserAssignment> {
		SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", new Locale("en", "US"));

		@Override
		public int compare(RecentWorkResponse.UserAssignment o1, RecentWorkResponse.UserAssignment o2) {
			int retVal = 1;
			try {
				Date d1 = df.parse(TextUtils.isEmpty(o1.completedAt) ? o1.dueDate : o1.completedAt);
				Date d2 = df.parse(TextUtils.isEmpty(o2.completedAt) ? o2.dueDate : o2.completedAt);
				retVal = d2.compareTo(d1);
			} catch (ParseException e) {
				LogUtils.LOGE(TAG, "parsing error in date comparison", e);
				e.printStackTrace();
				String s1 = TextUtils.isEmpty(o1.completedAt) ? "" : o1.completedAt;
				String s2 = TextUtils.isEmpty(o2.completedAt) ? "" :  o2.completedAt;
				retVal = s1.compareTo(s2);
			}			
			return retVal;
		}
	}	
	
	/**
	 * One worksheet line holding the texts and colors computed in update and binding them to
	 * row_completed_assignments_report.
	 */
	public static class WorksheetRow implements CompletedAssignmentsReportListItem {
		public RecentWorkResponse.Worksheet mWorksheet;
		public String mAssignmentName;
		public String mHeaderTitle;
		public String mCompletedOn;
		public String mTimeSpent;
		public String mPercentage;
		public int mBgColor;
		public int mPctColor;
		public WorksheetRow(RecentWorkResponse.Worksheet worksheet, String title, String headerTitle, String completedOn, String timeSpent, String percentage, int bgColor, int pctColor) {
			mWorksheet = worksheet;
			mAssignmentName = title;
			mHeaderTitle = headerTitle;
			mCompletedOn = completedOn;
			mTimeSpent = timeSpent;
			mPercentage = percentage;
			mBgColor = bgColor;
			mPctColor = pctColor;
		}

		@Override
		public int getItemViewType() {
			return 1;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_completed_assignments_report, null);
				// The holder stores itself as the view's tag, so no reference is kept here and
				// recycled views already carry it.
				new ViewHolder(convertView);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();	
			holder.assignment.setText(mAssignmentName);
			holder.completedOn.setText(mCompletedOn);
			holder.timeSpent.setText(mTimeSpent);
			holder.percentage.setText(mPercentage);
			holder.percentage.setTextColor(mPctColor);
			// The details link shows only for submitted worksheets, the same condition the
			// fragment checks before opening the summary.
			if (mWorksheet.isSubmitted()) {
				holder.detailsLink.setVisibility(View.VISIBLE);	
			} else {
				holder.detailsLink.setVisibility(View.INVISIBLE);
			}
			convertView.setBackgroundColor(mBgColor);
			return convertView;
		}
		
		@Override
		public RecentWorkResponse.Worksheet getWorksheet() {
			return mWorksheet;
		}
		
		@Override
		public String getAssignmentTitle() {
			return mHeaderTitle;
		}
		
		private static class ViewHolder {
			FontTextView assignment;
			FontTextView completedOn;
			FontTextView timeSpent;
			FontTextView percentage;
			FrameLayout detailsLink;
			public ViewHolder(View parent) {
				assignment = (FontTextView) parent.findViewById(R.id.label1);
				completedOn = (FontTextView) parent.findViewById(R.id.label2);
				timeSpent = (FontTextView) parent.findViewById(R.id.label3);
				percentage = (FontTextView) parent.findViewById(R.id.label4);
				detailsLink = (FrameLayout) parent.findViewById(R.id.detailsLink);				
				parent.setTag(this);
			}
		}
	}
	
	/**
	 * Month header row; it returns null for both worksheet and title, so the fragment ignores
	 * clicks on it.
	 */
	public static class AssignmentDateRow implements CompletedAssignmentsReportListItem {
		public String mTitle;
		public int mBgColor;
		
		public AssignmentDateRow(String title, int bgColor) {
			mTitle = title;
			mBgColor = bgColor;
		}

		@Override
		public int getItemViewType() {
			return 0;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_completed_assignments_report_group, null);
				new ViewHolder(convertView);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();	
			holder.heading.setText(mTitle);
			convertView.setBackgroundColor(mBgColor);
			return convertView;
		}
		
		@Override
		public RecentWorkResponse.Worksheet getWorksheet() {
			return null;
		}
				
		@Override
		public String getAssignmentTitle() {
			return null;
		}

		private static class ViewHolder {
			FontTextView heading;
			public ViewHolder(View parent) {
				heading = (FontTextView) parent.findViewById(R.id.heading);
				parent.setTag(this);
			}
		}		
	}
}
