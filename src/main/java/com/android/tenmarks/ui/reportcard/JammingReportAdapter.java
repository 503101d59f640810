/*
 * Flattens a ReportPractice into one list of rows for a ListView. update walks each skill group,
 * adds a white heading row for it, then adds one row per skill whose text and colors are already
 * computed. The adapter holds no view logic: getItemViewType and getView hand off to the row
 * object at that position, so each row class both names its view type and inflates and binds its
 * own layout. Rows appear only after update runs, and each call replaces all earlier rows.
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
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.tenmarks.widgets.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces a list of SkillGroups and Skills
 */
public class JammingReportAdapter extends BaseAdapter {

    /**
     * Used both to create the inflater and to read the row background colors in update.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Rows in display order, with group headings and their skills interleaved, so a list position
     * maps straight to one row object.
     */
    private List<JammingReportListItem> mItems = new ArrayList<JammingReportListItem>();
    private boolean isSpanish = false;
    private String mLanguageName = "ENGLISH";

    public JammingReportAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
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
        // The id is just the position, so ids change whenever update rebuilds the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values returned by the row classes' getItemViewType, which are 0
        // for SkillGroupRow and 1 for SkillRow. ListView sizes its recycling pools from this
        // count, and a type outside 0..1 would break recycling.
        return 2; // report skill header (single column text), skill row (4 col)
    }

    @Override
    public int getItemViewType(int position) {
        // ListView only passes a recycled convertView back to a row of the same type, so each row
        // class can cast the view's tag to its own ViewHolder.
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
     * Rebuilds the whole list from the report, then tells the ListView to redraw. A report with no
     * skill groups leaves the list empty.
     */
    public void update(ReportPractice data) {
        // Clearing first means calling update again replaces the rows instead of appending to
        // them.
        mItems.clear();

        final int setSize = data.data.children.size();
        // The two stripe colors are resolved once, outside the loops, and shared by every skill
        // row.
        final int evenRowColor = mContext.getResources().getColor(R.color.reports_item_even_row_color);
        final int oddRowColor = mContext.getResources().getColor(R.color.reports_item_odd_row_color);

        for (int i = 0; i < setSize; i++) {
            ReportPractice.SkillGroup skillGroup = data.data.children.get(i);
            mItems.add(new SkillGroupRow(skillGroup.name, Color.WHITE));
            // The flag resets for each group and flips before each skill is added, so it reads
            // true, false, true for a group of three skills. Those rows get the even, odd and even
            // colors, and every group starts on the even color.
            boolean odd = false;
            for (ReportPractice.Skill skill : skillGroup.children) {
                odd = !odd;
                // The score cell joins the formatted score and the question count with a slash: a
                // score formatted as 7.5 with 10 questions reads 7.5/10. The percentage text and
                // its color both come from percentScore.
                mItems.add(new SkillRow(skill,
                        skill.fullName,
                        skill.timeSpent,
                        NumberUtils.getFormattedFloat(skill.score, 1) + "/" + skill.numQuestions,
                        NumberUtils.getFormattedPercentage(skill.percentScore, 1),
                        odd ? evenRowColor : oddRowColor,
                        NumberUtils.getPercentageColor(skill.percentScore)));
            }
        }

        notifyDataSetChanged();
    }

    public static class SkillGroupRow implements JammingReportListItem {

        public String mTitle;
        public int mBgColor;

        /**
         * Creates a row that represents the group of Skills in a category
         */
        public SkillGroupRow(String title, int bgColor) {
            mTitle = title;
            mBgColor = bgColor;
        }

        @Override
        public int getItemViewType() {
            // View type 0 is the heading layout and must stay distinct from SkillRow's 1.
            return 0;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView,
                ViewGroup parent) {
            // The layout is inflated and given a ViewHolder only when no recycled view is
            // supplied. A recycled view already carries its holder in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.row_jamming_report_skill_group, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.heading.setText(mTitle);
            // The background is set on every bind because a recycled view keeps whatever color it
            // was last given.
            convertView.setBackgroundColor(mBgColor);
            return convertView;
        }

        @Override
        public ReportPractice.Skill getSkills() {
            // Null marks this row as a heading. The fragment's click handler checks for null and
            // does not open a session report for it.
            return null;
        }

        @Override
        public String getSkillName() {
            return mTitle;
        }

        private static class ViewHolder {
            FontTextView heading;

            public ViewHolder(View view) {
                heading = (FontTextView) view.findViewById(R.id.heading);
                // Stores the holder in the view's tag so later binds can skip the findViewById
                // lookup.
                view.setTag(this);
            }
        }
    }

    public static class SkillRow implements JammingReportListItem {

        /**
         * The raw skill is kept beside its display strings so a tap can pass it on to the sessions
         * report.
         */
        public ReportPractice.Skill mSkill;
        public String mSkillName;
        public String mTimeSpent;
        public String mScore;
        public String mPercentage;
        public int mBgColor;
        public int mPctColor;

        /**
         * Creates a row for the skill details
         */
        public SkillRow(ReportPractice.Skill skill,
                String skillName, String timeSpent,
                String score, String percentage, int bgColor, int pctColor) {
            mSkill = skill;
            mSkillName = skillName;
            mTimeSpent = timeSpent;
            mScore = score;
            mPercentage = percentage;
            mBgColor = bgColor;
            mPctColor = pctColor;
        }

        @Override
        public int getItemViewType() {
            // View type 1 is the four-column skill layout.
            return 1;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_jamming_report_skill, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.skill.setText(mSkillName);
            holder.timeSpent.setText(mTimeSpent);
            holder.score.setText(mScore);
            holder.percentage.setText(mPercentage);
            // Only the percentage cell is tinted, using the color derived from the skill's
            // percentScore.
            holder.percentage.setTextColor(mPctColor);
            // This is reset on every bind so a recycled row does not keep the stripe color of its
            // previous position.
            convertView.setBackgroundColor(mBgColor);
            return convertView;
        }

        @Override
        public ReportPractice.Skill getSkills() {
            // Non-null for skill rows, and this is what makes a row open the sessions report when
            // tapped.
            return mSkill;
        }

        @Override
        public String getSkillName() {
            return mSkillName;
        }

        private static class ViewHolder {
            FontTextView skill;
            FontTextView timeSpent;
            FontTextView score;
            FontTextView percentage;

            public ViewHolder(View view) {
                // The columns label1 to label4 hold, in order, the skill name, time spent, score
                // and percentage.
                skill = (FontTextView)view.findViewById(R.id.label1);
                timeSpent = (FontTextView)view.findViewById(R.id.label2);
                score = (FontTextView)view.findViewById(R.id.label3);
                percentage = (FontTextView)view.findViewById(R.id.label4);
                view.setTag(this);
            }
        }
    }
}
