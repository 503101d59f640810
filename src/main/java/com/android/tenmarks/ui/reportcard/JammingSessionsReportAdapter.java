/*
 * Flattens one skill's practice history into list rows: each month gets a white header row that
 * repeats the column labels, followed by one striped row per practice session. As in the skill
 * report, getItemViewType and getView hand off to the row objects, so each row class names its
 * view type and inflates and binds its own layout. update clears and rebuilds the list, and rows
 * appear only after it runs.
 */
package com.android.tenmarks.ui.reportcard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.ReportPractice;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.widgets.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces a list of practice months and their sessions for a Skill
 */
public class JammingSessionsReportAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Rows in display order, with month headers and their sessions interleaved.
     */
    private List<ReportListItem> mItems = new ArrayList<ReportListItem>();

    public JammingSessionsReportAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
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
        // The id is just the position, so ids change whenever update rebuilds the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values returned by MonthRow (0) and SessionRow (1), because ListView
        // recycles views per type.
        return 2; // month header row, session row
    }

    @Override
    public int getItemViewType(int position) {
        // Recycled views only come back for rows of the same type, so each row can safely cast the
        // tag to its own ViewHolder.
        return mItems.get(position).getItemViewType();
    }
    /**
     * Since the classes that implement {@link ReportListItem} already know which view
     * they need to produce, we let that class generate and return that view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView(mInflater, convertView, parent);
    }

    /**
     * Rebuilds the rows from the skill's months and tells the ListView to redraw. A skill with no
     * months leaves the list empty.
     */
    public void update(ReportPractice.Skill data) {
        // Clearing first means a second update replaces the rows rather than adding to them.
        mItems.clear();

        final int setSize = data.children.size();
        // The three column labels are read once from the context's resources and repeated in every
        // month header.
        final String timeSpentLabel = mContext.getString(R.string.jamming_report_label_time_spent);
        final String scoreLabel = mContext.getString(R.string.jamming_report_label_score);
        final String percentageLabel = mContext.getString(R.string.jamming_report_label_percentage);
        final int evenRowColor = mContext.getResources().getColor(R.color.reports_item_even_row_color);
        final int oddRowColor = mContext.getResources().getColor(R.color.reports_item_odd_row_color);

        for (int i = 0; i < setSize; i++) {
            ReportPractice.PracticeMonth practiceMonth = data.children.get(i);
            mItems.add(new MonthRow(practiceMonth.name, timeSpentLabel, scoreLabel, percentageLabel, Color.WHITE));
            // The flag resets for each month and flips before each session, so the first session
            // of every month gets the even row color, the second the odd one, and so on.
            boolean odd = false;
            for(ReportPractice.PracticeSession session : practiceMonth.children) {
                odd = !odd;
                // The score cell joins the formatted score and question count, for example 7.5 and
                // 10 give 7.5/10. The percentage text and its color both come from the session's
                // percentScore.
                mItems.add(new SessionRow(session.name, session.timeSpent, NumberUtils.getFormattedFloat(session.score, 1) + "/" + session.numQuestions, NumberUtils.getFormattedPercentage(session.percentScore, 1), odd ? evenRowColor : oddRowColor, NumberUtils.getPercentageColor(session.percentScore)));
            }
        }

        notifyDataSetChanged();
    }

    public static class MonthRow implements ReportListItem {

        public String mMonth;
        public String mTimeSpent;
        public String mScore;
        public String mPercentage;
        public int mBgColor;

        /**
         * Creates a header row for a month, with the column labels
         */
        public MonthRow(String monthName, String timeSpentLabel, String scoreLabel, String percentageLabel, int bgColor) {
            mMonth = monthName;
            // These header fields hold column label text, not session values.
            mTimeSpent = timeSpentLabel;
            mScore = scoreLabel;
            mPercentage = percentageLabel;
            mBgColor = bgColor;
        }

        @Override
        public int getItemViewType() {
            // View type 0 is the month header layout.
            return 0;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                // The layout is inflated and given a ViewHolder only when no recycled view is
                // supplied.
                convertView = inflater.inflate(R.layout.row_jamming_sessions_month, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.monthName.setText(mMonth);
            holder.timeSpent.setText(mTimeSpent);
            holder.score.setText(mScore);
            holder.percentage.setText(mPercentage);
            // The background is set on every bind because a recycled view keeps its last color.
            convertView.setBackgroundColor(mBgColor);
            return convertView;
        }

        private static class ViewHolder {
            FontTextView monthName;
            FontTextView timeSpent;
            FontTextView score;
            FontTextView percentage;

            public ViewHolder(View view) {
                monthName = (FontTextView) view.findViewById(R.id.label1);
                timeSpent = (FontTextView) view.findViewById(R.id.label2);
                score = (FontTextView) view.findViewById(R.id.label3);
                percentage = (FontTextView) view.findViewById(R.id.label4);
                // Stores the holder in the view's tag so later binds skip the findViewById lookup.
                view.setTag(this);
            }
        }
    }

    public static class SessionRow implements ReportListItem {

        public String mSession;
        public String mTimeSpent;
        public String mScore;
        public String mPercentage;
        public int mBgColor;
        public int mPctColor;

        /**
         * Creates a row for the session details
         */
        public SessionRow(String sessionName, String timeSpent, String score, String percentage, int bgColor, int percentageColor) {
            mSession = sessionName;
            mTimeSpent = timeSpent;
            mScore = score;
            mPercentage = percentage;
            mBgColor = bgColor;
            mPctColor = percentageColor;
        }

        @Override
        public int getItemViewType() {
            // View type 1 is the session row layout.
            return 1;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is inflated and given a ViewHolder only when no recycled view is
                // supplied.
                convertView = inflater.inflate(R.layout.row_jamming_session, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.session.setText(mSession);
            holder.timeSpent.setText(mTimeSpent);
            holder.score.setText(mScore);
            holder.percentage.setText(mPercentage);
            // Only the percentage cell is tinted, by the color derived from the session's score.
            holder.percentage.setTextColor(mPctColor);
            // This is reset on every bind so a recycled row does not keep a stale stripe color.
            convertView.setBackgroundColor(mBgColor);
            return convertView;
        }

        private static class ViewHolder {
            FontTextView session;
            FontTextView timeSpent;
            FontTextView score;
            FontTextView percentage;

            public ViewHolder(View view) {
                // The columns label1 to label4 hold, in order, the session name, time spent, score
                // and percentage.
                session = (FontTextView) view.findViewById(R.id.label1);
                timeSpent = (FontTextView) view.findViewById(R.id.label2);
                score = (FontTextView) view.findViewById(R.id.label3);
                percentage = (FontTextView) view.findViewById(R.id.label4);
                view.setTag(this);
            }
        }
    }

}
