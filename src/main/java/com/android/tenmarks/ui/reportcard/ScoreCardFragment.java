/*
 * Shows a report card for one assignment: a header with one summary row per domain and an overall
 * average badge, above a list of domains, their standards and those standards' tracks. onCreate
 * reads the ReportAssignment and total points from the arguments, picks the language and header
 * variant, and builds DomainsAdapter. The adapter flattens the domain, standard and track tree
 * into ListItem rows and writes computed averages back into the domain and standard objects. The
 * header rows read those averages, so the adapter must be built before onViewCreated fills the
 * header. Each ListItem inflates and binds its own row through a ViewHolder tag, and the adapter
 * only delegates to it.
 */
package com.android.tenmarks.ui.reportcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.ReportAssignment;
import com.android.tenmarks.utils.FontUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.Flag;
import com.android.tenmarks.widgets.FontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ScoreCardFragment extends ConnectedFragment {

	/**
	 * The bundle is handed on unchanged; onCreate expects what ReportAssignment.get reads from it,
	 * plus an optional "total_points" int.
	 */
	public static ScoreCardFragment createInstance(Bundle bundle){
		ScoreCardFragment scorecardFragment = new ScoreCardFragment();
		scorecardFragment.setArguments(bundle);
		return scorecardFragment;
	}

	private static final String TAG = "ScoreCardFragment";

	/**
	 * Decimal places for every percentage formatted in the header and in track and standard rows.
	 */
	private static final int NUM_DEC_PLACES = 1;

	private DomainsAdapter mAdapter;
	private ReportAssignment mReportAssignment;
	private View headerView;
	/**
	 * Read from "total_points", 0 when the key is absent; it is shown only when the points header
	 * layout is used.
	 */
	private int mTotatlPoints;

	private String mLanguageName = "ENGLISH";
	private boolean isSpanish = false;
	/**
	 * Selects the header layout with the points module and enables filling its num_points view.
	 */
	private boolean isSchoolYearBTS16OrAfter = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mReportAssignment = ReportAssignment.get(bundle);
			mTotatlPoints = bundle.getInt("total_points", 0);
		}
		// Without report data the screen has nothing to show, so the hosting activity is finished.
		if (mReportAssignment == null) {
			LogUtils.LOGE(TAG, "Report Card data not found in bundle");
			getActivity().finish();
		}
		mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");
		isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
		// Building the adapter here computes the domain and standard averages in place, which
		// inflateAndFillSummaryRows later reads for its row colours and percentages.
		mAdapter = new DomainsAdapter(getActivity(), mLanguageName.equalsIgnoreCase("SPANISH"));
		mAdapter.addDomainsReport(mReportAssignment.domains);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scores_listview, null);
		// The header is inflated on its own and kept in a field because it is attached through
		// ListView.addHeaderView rather than being part of the list layout.
		headerView = inflater.inflate(R.layout.fragment_scores_header, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView backButton = (TextView) view.findViewById(R.id.backButton);
		backButton.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_report_card_back_btn_label));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the fragment back stack, returning to the previous fragment rather than
				// closing the activity.
				getActivity().getSupportFragmentManager().popBackStack();

			}
		});

		// The layout resource must be set before inflate(); each onCreateView inflates a fresh
		// header, so the stub is inflated once per header.
		ViewStub titlePointsStub = (ViewStub) headerView.findViewById(R.id.title_points_stub);
		titlePointsStub.setLayoutResource(isSchoolYearBTS16OrAfter ? R.layout.report_title_header_with_points_module
				: R.layout.report_title_header);
		titlePointsStub.inflate();
		TextView title = (TextView) headerView.findViewById(R.id.title);
		// The header string is a format pattern whose placeholder takes the signed-in user's first
		// name.
		title.setText(String.format(
				ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.fragment_report_card_header_label),
				LoginUtils.getFirstName()));
		TextView labelSummary = (TextView) headerView.findViewById(R.id.labelSummary);
		labelSummary.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_report_card_badge_label_summary));
		TextView labelAvgScore = (TextView) headerView.findViewById(R.id.labelAvgScore);
		labelAvgScore.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_reports_dashboard_label_average_score));
		TextView labelTotalQuestions = (TextView) headerView.findViewById(R.id.label_total_questions);
		labelTotalQuestions.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_report_card_summary_header_label_total_questions));
		TextView labelPercentage = (TextView) headerView.findViewById(R.id.label_percentage);
		labelPercentage.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_report_card_summary_header_label_percentage));
		TextView labelHints = (TextView) headerView.findViewById(R.id.label_hints);
		labelHints.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_report_card_summary_header_label_hints));
		TextView labelVideos = (TextView) headerView.findViewById(R.id.label_videos);
		labelVideos.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
				R.string.fragment_report_card_summary_header_label_videos));

		inflateAndFillSummaryRows((LinearLayout) headerView.findViewById(R.id.summaryRowsLayout),
				(TextView) headerView.findViewById(R.id.avgScore),
				(LinearLayout) headerView.findViewById(R.id.summaryBadgeLayout),
				headerView.findViewById(R.id.dividerLine));

		if (isSchoolYearBTS16OrAfter) {
			final TextView numPointsView = (TextView) headerView.findViewById(R.id.num_points);
			// num_points exists only in the points layout, so a lookup against the other layout
			// would give null.
			if (numPointsView != null) {
				numPointsView.setText(String.valueOf(mTotatlPoints));
			}
		}

		ListView listView = (ListView) view.findViewById(R.id.listView);
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView after an adapter is set; it then occupies list position 0 ahead of the
		// adapter rows.
		listView.addHeaderView(getHeaderView());
		listView.setAdapter(mAdapter);
	}

	public View getHeaderView() {
		return headerView;
	}

	/**
	 * Inflates the summary rows in the header.
	 * @param parent ViewGroup to add in.
	 * @param avgSummary Label for the average summary value.
	 * @param summaryBadgeLayout Layout to hold the background
	 * @param dividerLine Divider line view.
	 */
	private void inflateAndFillSummaryRows(LinearLayout parent, TextView avgSummary, LinearLayout summaryBadgeLayout,
                                           View dividerLine) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// With no domains nothing is added or coloured, and the average text, badge and divider
		// keep their layout defaults.
		if (inflater != null && mReportAssignment.domains.size() > 0) {
			// bEven flips at the start of each pass, so the first row is "even" (dark), the second
			// light, and so on.
			boolean bEven = false;
			int bgColorDark = Color.parseColor("#e4eff6");
			int bgColorLight = Color.parseColor("#ecf4f9");
			int size = mReportAssignment.domains.size();
			for (int index = 0; index < size; index++) {
				ReportAssignment.Domain domain = mReportAssignment.domains.get(index);
				if (!bEven) {
					bEven = true;
				} else {
					bEven = false;
				}

				View row = inflater.inflate(R.layout.score_card_summary_row, null);

				// Adjust bg for the rows.
				if (index == 0 && index == size - 1) {
					row.setBackgroundResource(R.drawable.score_card_summary_row_corner_bg_rounded);
				} else if (index == 0) {
					row.setBackgroundResource(R.drawable.score_card_summary_row_corner_bg_top);
				} else if (index == size - 1) {
					// The cast needs the bottom-corner resource to be a shape drawable; its fill
					// is replaced with the stripe colour so the rounded row matches the
					// alternation.
					GradientDrawable shape = (GradientDrawable) getResources().getDrawable(
							R.drawable.score_card_summary_row_corner_bg_bottom);
					shape.setColor(bEven ? bgColorDark : bgColorLight);
					row.setBackgroundDrawable(shape);
				} else {
					row.setBackgroundColor(bEven ? bgColorDark : bgColorLight);
				}

				// Now add the data
				FontTextView title = (FontTextView) row.findViewById(R.id.title);
				title.setText(domain.name);
				FontTextView score = (FontTextView) row.findViewById(R.id.score);
				FontTextView percentage = (FontTextView) row.findViewById(R.id.percentage);
				FontTextView hints = (FontTextView) row.findViewById(R.id.hints);
				FontTextView videos = (FontTextView) row.findViewById(R.id.videos);
				hints.setText("" + domain.numHintsUsed);
				videos.setText("" + domain.numVideosUsed);
				// domain.averageScorePercent here is the mean of its tracks, set earlier by
				// DomainsAdapter.calculateDomainAvg.
				int color = NumberUtils.getPercentageColor(domain.averageScorePercent);
				score.setTextColor(color);
				percentage.setTextColor(color);
				// The score column shows the number of questions, not a score.
				score.setText("" + domain.numQuestions);
				percentage.setText(NumberUtils.getFormattedPercentage(domain.averageScorePercent, NUM_DEC_PLACES));
				parent.addView(row);
			}
			LogUtils.LOGD(TAG, "allDomainsTrackAvgScore perc: " + mReportAssignment.domainAveragePercent);
			// The overall average comes straight from the report, not from the per-domain values
			// computed by the adapter.
			avgSummary.setText(NumberUtils.getFormattedPercentage(mReportAssignment.domainAveragePercent, NUM_DEC_PLACES));

			Flag.setBackground(summaryBadgeLayout, new Flag.Builder()
					.fillColor(NumberUtils.getPercentageColor(mReportAssignment.domainAveragePercent)).angle(90f)
					.enableShadow(Flag.Builder.ShadowSize.MEDIUM).build(getActivity()));
			dividerLine.setBackgroundColor(NumberUtils.getPercentageColorDarker(mReportAssignment.domainAveragePercent));
		}
	}

	/**
	 * An item in the score card list.
	 */
	private interface ListItem {
		/**
		 * Must return one of DomainsAdapter's TYPE_ constants, all below TYPE_COUNT, because
		 * ListView keeps one recycle pool per type.
		 */
		int getItemViewType(int position);

		/**
		 * convertView, when not null, was created earlier by an item of the same view type, so
		 * each implementation can cast its tag to its own ViewHolder.
		 */
		View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater);
	}

	/**
	 * List Adapter
	 */
	private static class DomainsAdapter extends BaseAdapter {

		/**
		 * These four values index the ListView recycle pools and must stay within 0..TYPE_COUNT-1.
		 */
		public static final int TYPE_DOMAIN = 0;
		public static final int TYPE_STANDARD = 1;
		public static final int TYPE_TRACK = 2;
		public static final int TYPE_STANDARD_SEPARATOR = 3;

		private static final int TYPE_COUNT = 4;

		private final LayoutInflater mInflater;
		/**
		 * Replaced wholesale by addDomainsReport rather than edited in place.
		 */
		private List<ListItem> mItems;
		private final Context mContext;
		private final boolean isSpanish;

		private DomainsAdapter(Context context, boolean isSpanish) {
			mInflater = LayoutInflater.from(context);
			mItems = new ArrayList<ListItem>();
			mContext = context;
			this.isSpanish = isSpanish;
		}

		/**
		 * Rebuilds the whole row list; a null or empty list clears the rows and still notifies the
		 * list.
		 */
		public void addDomainsReport(List<ReportAssignment.Domain> domains) {
			if (domains == null || domains.size() == 0) {
				mItems.clear();
				notifyDataSetChanged();
				return;
			}

			// Rows are built into a new list and swapped in at the end. Example: domain D with
			// standards "B" (tracks t1, t2) and "A" (no tracks) gives D, A, B, t1, t2, separator.
			List<ListItem> items = new ArrayList<ListItem>();

			for (ReportAssignment.Domain domain : domains) {

				// Averages are written into the model before its item is created, so the item and
				// the header rows read the computed value.
				calculateDomainAvg(domain);

				// One domain item.
				items.add(new DomainItem(domain));

				// A domain without standards contributes only its own header row.
				if (domain.standards == null || domain.standards.size() == 0) {
					continue;
				}

				// Sort standards too alphabetically
				Collections.sort(domain.standards, new Comparator<ReportAssignment.Standard>() {

					@Override
					public int compare(ReportAssignment.Standard lhs, ReportAssignment.Standard rhs) {
						return lhs.name.compareTo(rhs.name);
					}
				});

				for (ReportAssignment.Standard standard : domain.standards) {

					calculateStandardAvg(standard);

					// One standard item
					items.add(new StandardItem(standard, mContext, isSpanish));

					// A standard without tracks gets neither track rows nor a trailing separator.
					if (standard.tracks == null || standard.tracks.size() == 0) {
						continue;
					}

					for (ReportAssignment.Track track : standard.tracks) {
						items.add(new TrackItem(track));
					}
					
					items.add(new StandardSeparator());
				}
			}
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled, this makes every row non-clickable and non-selectable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each item binds its own layout; the adapter holds no row layout code of its own.
			return mItems.get(position).getView(position, convertView, parent, mInflater);
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).getItemViewType(position);
		}

		/**
		 * Averages every track of every standard with equal weight, skipping standards whose track
		 * list is null. Example: tracks 80 and 60 in one standard and 90 in another give 230 / 3 =
		 * 76.67. With no tracks the float division 0/0 yields NaN rather than throwing.
		 */
		private void calculateDomainAvg(ReportAssignment.Domain domain) {
			int numTracks = 0;
			float allTracksAvgScorePercentage = 0;
			if (domain.standards != null) {
				for (ReportAssignment.Standard domainStandard : domain.standards) {
					if (domainStandard.tracks == null) {
						continue;
					}
					for (ReportAssignment.Track track : domainStandard.tracks) {
						numTracks++;
						allTracksAvgScorePercentage += track.averageScorePercent;
					}
				}
			}
			domain.averageScorePercent = allTracksAvgScorePercentage / numTracks;
		}

		/**
		 * Plain mean of the standard's track percentages, e.g. 70 and 90 give 80; a null track
		 * list gives 0/0, which is NaN in float arithmetic.
		 */
		private void calculateStandardAvg(ReportAssignment.Standard standard) {
			int numTracks = 0;
			float allTracksAvgScorePercentage = 0;
			if (standard.tracks != null) {
				for (ReportAssignment.Track standardTrack : standard.tracks) {
					numTracks++;
					allTracksAvgScorePercentage += standardTrack.averageScorePercent;
				}
			}
			standard.averageScorePercent = allTracksAvgScorePercentage / numTracks;
		}
	}

	/**
	 * List Item for a domain
	 */
	private static class DomainItem implements ListItem {

		private final ReportAssignment.Domain mDomain;

		private DomainItem(ReportAssignment.Domain domain) {
			mDomain = domain;
		}

		@Override
		public int getItemViewType(int position) {
			return DomainsAdapter.TYPE_DOMAIN;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
			if (convertView == null) {
				// Inflated without a parent, so the row's root layout params from XML are not
				// applied.
				convertView = inflater.inflate(R.layout.score_card_domain_header, null);
				ViewHolder.setTag(convertView);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(mDomain.name);

			return convertView;
		}

		private static class ViewHolder {
			TextView title;

			public static void setTag(View convertView) {
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.domainNameStrdHeader);
				convertView.setTag(holder);
			}

		}

	}

	/**
	 * List Item for Standard
	 */
	private static class StandardItem implements ListItem {

		private final ReportAssignment.Standard mStandard;
		private final Typeface proximaBold;
		private final Typeface proximaReg;
		private final int titleFontSize;
		private final int descFontSize;
		private final boolean isSpanish;
		private final Context mContext;

		private StandardItem(ReportAssignment.Standard standard, Context context, boolean isSpanish) {
			this.mContext = context;
			mStandard = standard;
			// Fonts are loaded once per standard row object; the "regular" face is taken from the
			// semibold file.
			proximaBold = FontUtils.getFonts(context, "proxima_nova_bold.ttf");
			proximaReg = FontUtils.getFonts(context, "proxima_nova_semibold.ttf");
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Converts scaled points to pixels for AbsoluteSizeSpan, which takes pixels; at
			// scaledDensity 2.0 the title is 68 px and the description 36 px.
			titleFontSize = (int) (34 * dm.scaledDensity);
			descFontSize = (int) (18 * dm.scaledDensity);
			this.isSpanish = isSpanish;
		}

		@Override
		public int getItemViewType(int position) {
			return DomainsAdapter.TYPE_STANDARD;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.score_card_detail_pod, null);
				ViewHolder.setTag(convertView);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			int badgeColor = NumberUtils.getPercentageColor(mStandard.averageScorePercent);

			// Add the new style background to the holder
			Flag.setBackground(holder.badge, new Flag.Builder().fillColor(badgeColor).angle(90f)
					.enableShadow(Flag.Builder.ShadowSize.MEDIUM).build(convertView.getContext()));

			holder.totalQuestionsLabel.setText(ResourceUtils.getResourceString(mContext, isSpanish,
					R.string.fragment_report_card_summary_header_label_questions));
			holder.latestScoreLabel.setText(ResourceUtils.getResourceString(mContext, isSpanish,
					R.string.fragment_report_card_summary_header_label_latest_score));
			holder.detailHintsLabel.setText(ResourceUtils.getResourceString(mContext, isSpanish,
					R.string.fragment_report_card_summary_header_label_hints));
			holder.detailVideosLabel.setText(ResourceUtils.getResourceString(mContext, isSpanish,
					R.string.fragment_report_card_summary_header_label_videos));
			holder.dateCompletedLabel.setText(ResourceUtils.getResourceString(mContext, isSpanish,
					R.string.fragment_report_card_summary_header_label_date_compltd));
			holder.detailAvgScoreLabel.setText(ResourceUtils.getResourceString(mContext, isSpanish,
					R.string.fragment_reports_dashboard_label_average_score));
			holder.standardAvgScore.setText(NumberUtils.getFormattedPercentage(mStandard.averageScorePercent,
					NUM_DEC_PLACES));

			// The description is not shown for Spanish classrooms.
			if (isSpanish) {
				mStandard.description = "";
			}

			Spanned descHtml = Html.fromHtml(mStandard.description);

			// Example: name "7.EE" and description "Solve equations" give "7.EE Solve equations";
			// the name spans 0-4, the space is 4, and the description spans 5 to the end.
			SpannableStringBuilder ssb = new SpannableStringBuilder(mStandard.name + " " + descHtml);
			TypefaceSpan boldSpan = new CustomTypefaceSpan("", proximaBold);
			TypefaceSpan regularSpan = new CustomTypefaceSpan("", proximaReg);
			int nameLength = mStandard.name.length();
			int descLength = ssb.length();
			ssb.setSpan(boldSpan, 0, nameLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// The size span covers the name plus the following space, one character more than the
			// bold and colour spans.
			ssb.setSpan(new AbsoluteSizeSpan(titleFontSize), 0, nameLength + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#1d79b5")), 0, nameLength,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// Spanish rows skip description styling; their description text is empty, leaving only
			// the space after the name.
			if (!isSpanish) {
				ssb.setSpan(regularSpan, nameLength + 1, descLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.setSpan(new AbsoluteSizeSpan(descFontSize), nameLength + 1, descLength,
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#59646c")), nameLength + 1, descLength,
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			holder.standardDesc.setText(ssb);

			return convertView;
		}

		private static class ViewHolder {
			LinearLayout badge;
			FontTextView standardAvgScore;
			FontTextView standardName;
			FontTextView standardDesc;
			TextView totalQuestionsLabel;
			TextView latestScoreLabel;
			TextView detailHintsLabel;
			TextView detailVideosLabel;
			TextView dateCompletedLabel;
			TextView detailAvgScoreLabel;

			public static void setTag(View convertView) {
				ViewHolder holder = new ViewHolder();
				holder.badge = (LinearLayout) convertView.findViewById(R.id.detailBadgeLayout);

				// Standard header.
				holder.standardAvgScore = (FontTextView) convertView.findViewById(R.id.standardAvgScore);
				holder.standardDesc = (FontTextView) convertView.findViewById(R.id.standardDescription);
				holder.totalQuestionsLabel = (FontTextView) convertView.findViewById(R.id.label_questions);
				holder.latestScoreLabel = (FontTextView) convertView.findViewById(R.id.label_latest_score);
				holder.detailHintsLabel = (FontTextView) convertView.findViewById(R.id.label_detail_hints);
				holder.detailVideosLabel = (FontTextView) convertView.findViewById(R.id.label_detail_videos);
				holder.dateCompletedLabel = (FontTextView) convertView.findViewById(R.id.label_date_completed);
				holder.detailAvgScoreLabel = (FontTextView) convertView.findViewById(R.id.labelAvgScore);

				convertView.setTag(holder);
			}
		}
	}

	/**
	 * Applies a given Typeface object directly; the family string passed to TypefaceSpan is
	 * ignored because both state methods are overridden.
	 */
	private static class CustomTypefaceSpan extends TypefaceSpan {
		private final Typeface newTypeface;

		public CustomTypefaceSpan(String family,
				Typeface type) {
			super(family);
			newTypeface = type;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeFace(ds, newTypeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, newTypeface);
		}

		private void applyCustomTypeFace(Paint paint, Typeface tf) {
			paint.setTypeface(tf);
		}
	}

	/**
	 * List Item for Track
	 */
	private static class TrackItem implements ListItem {
		private final ReportAssignment.Track mTrack;
		/**
		 * One formatter per track item, using the default locale: abbreviated month, day without
		 * leading zero, four-digit year.
		 */
		private final SimpleDateFormat trackCompletedDateFrmt = new SimpleDateFormat("MMM d, yyyy");

		private TrackItem(ReportAssignment.Track track) {
			mTrack = track;
		}

		@Override
		public int getItemViewType(int position) {
			return DomainsAdapter.TYPE_TRACK;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.score_card_detail_row, null);
				ViewHolder.setTag(convertView);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			ReportAssignment.Track track = mTrack;
			holder.title.setText(track.name);

			int pctColor = NumberUtils.getPercentageColor(track.averageScorePercent);

			// As in the header rows, the scores column holds the question count.
			holder.scores.setText("" + track.numQuestions);
            holder.percentage.setText(NumberUtils.getFormattedPercentage(track.averageScorePercent, NUM_DEC_PLACES));
			holder.percentage.setTextColor(pctColor);
			holder.hints.setText(Integer.toString(track.numHintsUsed));
			holder.videos.setText(Integer.toString(track.numVideosUsed));
			// latestDateWorkDone is treated by Date(long) as milliseconds since the epoch.
			holder.time.setText(trackCompletedDateFrmt.format(new Date(track.latestDateWorkDone)));

			return convertView;
		}

		private static class ViewHolder {
			LinearLayout badge;
			TextView title;
			TextView scores;
			TextView percentage;
			TextView hints;
			TextView videos;
			TextView time;

			public static void setTag(View convertView) {
				ViewHolder holder = new ViewHolder();

				holder.badge = (LinearLayout) convertView.findViewById(R.id.detailBadgeLayout);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.scores = (TextView) convertView.findViewById(R.id.score);
				holder.percentage = (TextView) convertView.findViewById(R.id.percentage);
				holder.hints = (TextView) convertView.findViewById(R.id.hints);
				holder.videos = (TextView) convertView.findViewById(R.id.videos);
				// The cast requires the timeCompleted view in score_card_detail_row to be a
				// FontTextView.
				holder.time = (FontTextView) convertView.findViewById(R.id.timeCompleted);

				convertView.setTag(holder);
			}
		}
	}

	/**
	 * List Item for Standard Separator
	 */
	private static class StandardSeparator implements ListItem {

		private StandardSeparator() {
		}

		@Override
		public int getItemViewType(int position) {
			return DomainsAdapter.TYPE_STANDARD_SEPARATOR;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
			if (convertView == null) {
				// The separator has no data, so a recycled view is returned as is with no binding.
				convertView = inflater.inflate(R.layout.standard_item_separator, null);
			}
			return convertView;

		}

	}
}
