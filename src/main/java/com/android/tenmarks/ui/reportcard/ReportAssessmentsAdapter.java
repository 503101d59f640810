/*
 * Turns a ReportAssessmentResponse into a flat list of typed report rows and serves them to a
 * ListView. update walks each assessment set and sends comprehensive sets to the per-domain
 * builder and all others to the per-standard builder. For every assessment, both builders append a
 * title heading, a score summary header, one shaded score row per domain or standard, and a
 * view-solutions button once the assessment is completed. Each row class implements
 * ReportListItem, returning a fixed view type and binding itself into a recycled or newly inflated
 * view through a ViewHolder kept as the view's tag. The adapter delegates getItemViewType and
 * getView to the item at each position, and the language read in the constructor picks Spanish or
 * English strings.
 */
package com.android.tenmarks.ui.reportcard;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse.Domain;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse.Standard;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse.UserAssessment;
import com.android.tenmarks.communication.responses.ReportAssessmentResponse.UserAssessmentSet;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontButton;
import com.android.tenmarks.widgets.FontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportAssessmentsAdapter extends BaseAdapter {

	/**
	 * Number of digits after the decimal point passed to NumberUtils.getFormattedPercentage for
	 * every summary and row percentage.
	 */
	private static final int NUM_DEC_PLACES = 1;
	
	private final Context mContext;
	private final LayoutInflater mInflater;
	private String mLanguageName = "ENGLISH";
	/**
	 * True when the selected classroom's language name equals SPANISH, ignoring case; set once in
	 * the constructor and used to pick localized labels and to build button rows.
	 */
	private boolean isSpanish = false;
	
	/**
	 * Rows in display order; update replaces this list as a whole rather than editing it.
	 */
	private List<ReportListItem> mItems = new ArrayList<ReportListItem>();
	
	/**
	 * Row type 0: the heading that shows class level and assessment title above each assessment's
	 * block of rows.
	 */
	public static class ReportHeaderRow implements ReportListItem {
		public String mTitle;
		
		public ReportHeaderRow(String title) {
			mTitle = title;
		}
				
		@Override
		public int getItemViewType() {
			return 0;
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			// A null convertView means no recycled view of this type is available, so one is
			// inflated; the ViewHolder constructor stores itself as the view's tag, which is why
			// its result is not kept.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_report_assessments_heading, null);
				new ViewHolder(convertView);
			}
			
			// ListView only passes back a convertView created for the same view type, so the tag
			// here is this class's ViewHolder.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.heading.setText(mTitle);
			
			return convertView;
		}
		
		private static class ViewHolder {
			FontTextView heading;
			public ViewHolder(View parent) {
				heading = (FontTextView) parent.findViewById(R.id.heading);
				parent.setTag(this);
			}
		}
	}
	
	/**
	 * Row type 1: a button that opens the solutions for one completed assessment, keyed by its
	 * assignable id and title.
	 */
	public static class ReportButtonRow implements ReportListItem {
		public String mTitle;
		public long mAssignableId;
		public boolean isSpanishUser = false;
		
		public ReportButtonRow(long assignableId, String title, boolean isSpanish) {
			mAssignableId = assignableId;
			mTitle = title;
			isSpanishUser = isSpanish;
		}
		
		@Override
		public int getItemViewType() {
			return 1;
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_report_assessments_button, null);
				new ViewHolder(convertView);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// The label is looked up on each bind from the parent's context, in Spanish or English
			// according to the flag given at construction.
			holder.viewSolutionsButton.setText(ResourceUtils.getResourceString(parent.getContext(), isSpanishUser, R.string.report_card_label_view_solutions));
			// The listener is set on every bind because a recycled button may have been bound to
			// another row before; each row's listener carries that row's own id and title.
			holder.viewSolutionsButton.setOnClickListener(mOnClickListener);
			
			return convertView;
		}

		private static class ViewHolder {
			FontButton viewSolutionsButton;
			public ViewHolder(View parent) {
				viewSolutionsButton = (FontButton) parent.findViewById(R.id.viewSolutions);
				parent.setTag(this);
			}
		}

		private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the fixed kind string assessment along with the row's id and title.
				ActivityUtils.launchViewSolutions(view.getContext(), mAssignableId, mTitle, "assessment");
			}
		};
	}
	
	/**
	 * Row type 2: the summary line for one assessment, holding the due or not-complete label, the
	 * total score and the total percentage.
	 */
	public static class ReportScoreHeader implements ReportListItem {
		public String mLabel1;
		public String mLabel2;
		public String mLabel3;
		
		public ReportScoreHeader(String domain, String score, String percentage) {
			mLabel1 = domain;
			mLabel2 = score;
			mLabel3 = percentage;
		}
		
		@Override
		public int getItemViewType() {
			return 2;
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_report_card_score_header, null);
				new ViewHolder(convertView);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.labelOne.setText(mLabel1);
			// Score and percentage are parsed as HTML, so the placeholder entity used for
			// incomplete assessments renders as a character instead of literal text.
			holder.labelTwo.setText(Html.fromHtml(mLabel2));
			holder.labelThree.setText(Html.fromHtml(mLabel3));
			
			return convertView;
		}
		
		private static class ViewHolder {
			FontTextView labelOne;
			FontTextView labelTwo;
			FontTextView labelThree;
			public ViewHolder(View parent) {
				labelOne = (FontTextView) parent.findViewById(R.id.label1);
				labelTwo = (FontTextView) parent.findViewById(R.id.label2);
				labelThree = (FontTextView) parent.findViewById(R.id.label3);
				parent.setTag(this);
			}
		}
	}
	
	/**
	 * Row type 3: one domain or standard score line with its own background shade and percentage
	 * color.
	 */
	public static class ReportAssessmentRow implements ReportListItem {
		public String mAssignmentDomain;
		public String mAssignmentScore;
		public String mAssignmentPercentage;
		public int mBgColor;
		public int mPctColor;
		
		public ReportAssessmentRow(String title, String score, String percentage, int bgColor, int pctColor) {
			mAssignmentDomain = title;
			mAssignmentScore = score;
			mAssignmentPercentage = percentage;
			mBgColor = bgColor;
			mPctColor = pctColor;
		}
		
		@Override
		public int getItemViewType() {
			return 3;
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.row_report_card_score, null);
				new ViewHolder(convertView);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.domain.setText(mAssignmentDomain);
			holder.score.setText(Html.fromHtml(mAssignmentScore));
			holder.percentage.setText(Html.fromHtml(mAssignmentPercentage));
			// Text color and background are set on every bind because a recycled view keeps
			// whatever colors its previous row applied.
			holder.percentage.setTextColor(mPctColor);
			convertView.setBackgroundColor(mBgColor);
			
			return convertView;
		}
		
		private static class ViewHolder {
			FontTextView domain;
			FontTextView score;
			FontTextView percentage;
			public ViewHolder(View parent) {
				domain = (FontTextView) parent.findViewById(R.id.domain);
				score = (FontTextView) parent.findViewById(R.id.score);
				percentage = (FontTextView) parent.findViewById(R.id.percentage);
				parent.setTag(this);
			}
		}
	}
	
	/**
	 * Reads the classroom language once, so every row built by later update calls uses the Spanish
	 * flag fixed here.
	 */
	public ReportAssessmentsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(mContext, true);
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
	}
	
	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	/**
	 * This returns the object in the underlying list
	 * not an view (list_item etc)
	 */
	@Override
	public Object getItem(int position) {
		return mItems != null ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot in the list rather than a specific
		// assessment.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the row types in use: the four row classes return 0 through 3, and ListView
		// requires every type to be below this count.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// The type comes from which row class was added at this position.
		return mItems.get(position).getItemViewType();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mItems.get(position).getView(mInflater, convertView, parent);
	}

	/**
	 * Update the UI with the data the server returned
	 * @param reportAssessmentResponse
	 */
	public void update(ReportAssessmentResponse reportAssessmentResponse) {
		// Rows are built in a local list and swapped in only at the end, so the ListView never
		// reads a half-built list.
		List<ReportListItem> items = new ArrayList<ReportListItem>();
		
		// Sets are processed in server order, and each set yields one contiguous block of rows.
		for(UserAssessmentSet uSet: reportAssessmentResponse.data.userAssessmentSets) {
			// reverse the list to show the most recent at the top
			Collections.reverse(uSet.userAssessments);
			
			// Any assessment type other than comprehensive, compared ignoring case, is laid out
			// per standard.
			if(uSet.assessmentType.equalsIgnoreCase("comprehensive")) {
				parseComprehensiveAssessment(uSet.userAssessments, items);
			} else {
				parseStandardLevelAssessments(uSet.userAssessments, items);
			}
		}
		
		// reset the current list of items to a new list created
		// this is done to trigger getView method to be called
		mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Generate rows for comprehensive assessments, scored per domain
	 * @param userAssessments
	 * @param items
	 */
	private void parseComprehensiveAssessment(List<UserAssessment> userAssessments, List<ReportListItem> items) {
		// Each assessment adds its heading, summary header, one row per domain and, if complete, a
		// button, in that order. For example, a completed assessment with three domains adds six
		// rows, and an incomplete one adds five.
		for(UserAssessment uAssessment: userAssessments) {
			int bgColor;
			ReportAssessmentRow assessmentScoreRow;
			ReportHeaderRow assessmentHeaderRow;
			ReportScoreHeader assessmentScoreHeaderRow;
			ReportButtonRow assessmentButtonRow;
			
			// The default label is the due-date string, a space and the date; it is replaced below
			// when the assessment has no completion time.
			String labelForDueOrCompletedDate = ResourceUtils.getResourceString(
				mContext, isSpanish, R.string.report_card_assessments_due_date) + " " + uAssessment.dueDate;
			
			assessmentHeaderRow = new ReportHeaderRow(
				uAssessment.classLevel.displayName + " - " + uAssessment.title);
			items.add(assessmentHeaderRow);

			// Completion depends only on completedAt being non-empty; null or empty counts as
			// incomplete, which blanks every score and percentage and drops the button.
			boolean isComplete = !TextUtils.isEmpty(uAssessment.completedAt); 
			if(!isComplete) {
				//completedAt is empty, must be incomplete
				labelForDueOrCompletedDate = String.format(
					ResourceUtils.getResourceString(
						mContext, isSpanish, R.string.report_card_label_not_complete_by), 
					uAssessment.dueDate);
			}
			
			// Example: a complete assessment with formatted score 7 and 10 questions gives 7/10,
			// while an incomplete one gives the placeholder entity, a slash and 10, so the
			// question count still shows.
			String scoreLabel = (!isComplete ? "&#8212;" : uAssessment.getFormattedScore()) + "/" + uAssessment.numQuestions;
			String pctLabel = !isComplete ? "&#8212;" : NumberUtils.getFormattedPercentage(uAssessment.percentage, NUM_DEC_PLACES);
			assessmentScoreHeaderRow = new ReportScoreHeader(labelForDueOrCompletedDate, 
				scoreLabel, pctLabel);
			items.add(assessmentScoreHeaderRow);

			boolean isEvenRow = false;
			// Shades are re-read for every assessment here, while the standard-level builder reads
			// them once before its loop.
			int bgColorEvenRow = mContext.getResources().getColor(R.color.reports_item_even_row_color);
			int bgColorOddRow = mContext.getResources().getColor(R.color.reports_item_odd_row_color);

			// Domain
			for(Domain domain: uAssessment.domains) {
				// The flag flips before use, so the first row gets the even shade: rows 1, 2 and 3
				// get even, odd, even. The flag restarts for each assessment.
				if(!isEvenRow) {
					isEvenRow = true;
				} else {
					isEvenRow = false;
				}
				
				// show the background color for even rows
				bgColor = (isEvenRow ? bgColorEvenRow : bgColorOddRow); 

				// The domain label is the name, a space and the code in parentheses. Incomplete
				// rows show a black percentage; complete rows take their color from the domain
				// percentage.
				assessmentScoreRow = new ReportAssessmentRow(
					domain.name + " " + "(" + domain.code + ")",
					(!isComplete ? "&#8212;" : domain.getFormattedScore()) + "/" + domain.numQuestions,
					!isComplete ? "&#8212;" : NumberUtils.getFormattedPercentage(domain.percentage, NUM_DEC_PLACES),
					bgColor,
					!isComplete ? Color.BLACK : NumberUtils.getPercentageColor(domain.percentage));				

				items.add(assessmentScoreRow);
			}
			
			// Only completed assessments get the view-solutions button.
			if(isComplete) {
				// Button to view assignment solutions
				assessmentButtonRow = new ReportButtonRow(uAssessment.assignableId, uAssessment.title, isSpanish);
				items.add(assessmentButtonRow);
			}
		}
	}
	
	/**
	 * Generate Assessments for various grade levels
	 * @param userAssessments
	 * @param items
	 */
	private void parseStandardLevelAssessments(List<UserAssessment> userAssessments, List<ReportListItem> items) {
		// These shades are fetched once and shared by every assessment in this set.
		int bgColorEvenRow = mContext.getResources().getColor(R.color.reports_item_even_row_color);
		int bgColorOddRow = mContext.getResources().getColor(R.color.reports_item_odd_row_color);
		
		for(UserAssessment uAssessment: userAssessments) {
			ReportHeaderRow assessmentHeaderRow;
			ReportScoreHeader assessmentScoreHeaderRow;
			ReportAssessmentRow assessmentScoreRow;
			ReportButtonRow assessmentButtonRow;
			
			int bgColor;
			
			String labelForDueOrCompletedDate = ResourceUtils.getResourceString(
				mContext, isSpanish, R.string.report_card_assessments_due_date) + " " + uAssessment.dueDate;
			
			assessmentHeaderRow = new ReportHeaderRow(
				uAssessment.classLevel.displayName + " - " + uAssessment.title);
			items.add(assessmentHeaderRow);
			
			boolean isComplete = !TextUtils.isEmpty(uAssessment.completedAt); 
			if(!isComplete) {
				//completedAt is empty, must be incomplete
				labelForDueOrCompletedDate = String.format(
					ResourceUtils.getResourceString(
						mContext, isSpanish, R.string.report_card_label_not_complete_by), 
					uAssessment.dueDate);
			}
			
			String scoreLabel = (!isComplete ? "&#8212;" : uAssessment.getFormattedScore()) + "/" + uAssessment.numQuestions;
			String pctLabel = !isComplete ? "&#8212;" : NumberUtils.getFormattedPercentage(uAssessment.percentage, NUM_DEC_PLACES);
			assessmentScoreHeaderRow = new ReportScoreHeader(labelForDueOrCompletedDate, 
				scoreLabel, 
				pctLabel);
			items.add(assessmentScoreHeaderRow);
						
			//standard
			boolean isEvenRow = false;
			// This is the same toggle as in the domain builder, so the first standard row of each
			// assessment gets the even shade.
			for(Standard standard: uAssessment.standards) {
				if(!isEvenRow) {
					isEvenRow = true;
				} else {
					isEvenRow = false;
				}
				
				// show the background color for even rows
				bgColor = (isEvenRow ? bgColorEvenRow : bgColorOddRow); 
				
				// The standard label joins name and text with a spaced hyphen; scoring,
				// placeholders and colors follow the same rules as the domain rows.
				assessmentScoreRow = new ReportAssessmentRow(
					standard.name + " - " + standard.text, 
					(!isComplete ? "&#8212;" : standard.getFormattedScore()) + "/" + standard.numQuestions,
					!isComplete ? "&#8212;" : NumberUtils.getFormattedPercentage(standard.percentage, NUM_DEC_PLACES),
					bgColor,
					!isComplete ? Color.BLACK : NumberUtils.getPercentageColor(standard.percentage)); 
				items.add(assessmentScoreRow);
			}

			if(isComplete) {
				// Button to view assignment solutions
				assessmentButtonRow = new ReportButtonRow(uAssessment.assignableId, uAssessment.title, isSpanish);
				items.add(assessmentButtonRow);
			}
		}
	}
}
