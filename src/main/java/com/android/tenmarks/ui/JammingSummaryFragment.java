/*
 * Shows the results screen after a jamming session: the score, the time spent, the stars earned
 * now and the best stars so far, the pro badge and a list of recommended skills. createInstance
 * packs the summary response and game points into the arguments bundle, and onCreate unpacks them,
 * finishing the host activity when stats are missing. onViewCreated then fills the layout, picking
 * Spanish or English text from the classroom language. The host activity must implement
 * OnJammingInteractionListener, which onAttach checks. The "jam again" button and each
 * recommendation's Start button both end in its onJamSkill call with a skill id and a localized
 * name.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.JamRecommendedSkill;
import com.android.tenmarks.communication.responses.JamSkillView;
import com.android.tenmarks.communication.responses.JamSummaryResponse;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.widgets.FontTextView;
import com.android.tenmarks.widgets.JammingLayoutAnimationController;

import java.util.ArrayList;
import java.util.List;

/**
 * JammingSummaryFragment is used to display summary of user's stats, score
 * achieved post practice session. This fragment also displays recommendations
 * based on the practice stats of the user.
 */
public class JammingSummaryFragment extends ConnectedFragment {

    private static final String TAG = "JammingSummaryFragment";
    /**
     * Star counts compared against both highestStars and currentSessionStars; any other value,
     * such as 0, is shown as no stars.
     */
    private static final int NUM_STARS_ONE = 1;
    private static final int NUM_STARS_TWO = 2;
    private static final int NUM_STARS_THREE = 3;
    private JamSummaryResponse mJamSummaryResponse;
    /**
     * Stays 0 when no arguments exist or the "game_points" key is absent.
     */
    private int mGamePoints = 0;
    private FontTextView mHigherOrLower;
    /**
     * Replaced in onViewCreated by the classroom language; every language choice compares it
     * case-insensitively with "SPANISH".
     */
    private String mLanguageName = "ENGLISH";
    private boolean isSpanish = false;

    /**
     * Assigned in onAttach, and both click handlers check it for null before calling onJamSkill.
     */
    private OnJammingInteractionListener mOnJammingInteractionListener;
    /**
     * Created only when the response has recommendations; the item click listener reads it to turn
     * a position into a skill.
     */
    private RecommendationsAdapter mRecommendationsAdapter = null;
    private JamSkillView mSessionStats;
    private JamSkillView mOverAllStats;
    private JamSkillView mPrevStats;
    private Button btnJamThisSkillAgain;

    private Button btnReturnToJamSkills;

    /**
     * Set in onCreate when the previous stats show no questions or no time on this skill.
     */
    private boolean mFirstTimeOnThisSkill;

    private FrameLayout mRowScoreInfo;

    /**
     * Creates and returns an instance of JammingSummaryFragment.
     * 
     * @param gamePoints
     * @param jamSummaryResponse
     * @return fragment displays summary for question answered.
     */
    public static JammingSummaryFragment createInstance(int gamePoints, JamSummaryResponse jamSummaryResponse) {
        // The summary writes itself into the bundle through putSelf, and onCreate reads it back
        // with JamSummaryResponse.get and the same "game_points" key.
        JammingSummaryFragment frag = new JammingSummaryFragment();
        Bundle args = new Bundle();
        jamSummaryResponse.putSelf(args);
        args.putInt("game_points", gamePoints);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mJamSummaryResponse = JamSummaryResponse.get(args);
            mGamePoints = args.getInt("game_points", 0);
        }
        // If the response, its data or its stats is null, the activity is finished and
        // mSessionStats stays null, which makes onViewCreated skip all view setup.
        if (mJamSummaryResponse == null || mJamSummaryResponse.data == null
                || mJamSummaryResponse.data.stats == null) {
            LogUtils.LOGE(TAG, "PracticeResponse stats data is received null.");
            getActivity().finish();
            return;
        }
        mSessionStats = mJamSummaryResponse.data.stats.sessionStats;
        mOverAllStats = mJamSummaryResponse.data.stats.overallStats;
        mPrevStats = mJamSummaryResponse.data.stats.previousStats;

        // Either zero counts as a first attempt, so previous stats of 5 questions but 0 time still
        // set the flag.
        if (mPrevStats.numQuestions == 0 || mPrevStats.timeSpent == 0) {
            mFirstTimeOnThisSkill = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout root's own layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_jamming_stats, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        // Views are filled only while attached to an activity and after onCreate found valid
        // stats.
        if (context != null && mSessionStats != null) {
            mLanguageName = LoginUtils
                    .getSelectedClassroomLanguageName(getActivity(), true);
            // Computed once here and reused for every label below.
            isSpanish = mLanguageName.equalsIgnoreCase("SPANISH");

            final TextView tvScreenName = (TextView) view.findViewById(R.id.screen_name);
            tvScreenName.setText(ResourceUtils.getResourceString(context, isSpanish,
                    R.string.header_label_summary));

            final TextView tvScreenTitle = (TextView) view.findViewById(R.id.screen_title);
            tvScreenTitle.setText(isSpanish ? mSessionStats.skill.spanishName
                    : mSessionStats.skill.name);

            // The shared layout's button bar and header action button are hidden on this screen.
            View vButtonBar = view.findViewById(R.id.button_bar);
            vButtonBar.setVisibility(View.GONE);

            View actionButton = view.findViewById(R.id.header_action_button);
            actionButton.setVisibility(View.GONE);

            TextView tvYourScoreLable = (TextView) view.findViewById(R.id.label_your_score);
            tvYourScoreLable.setText(ResourceUtils.getResourceString(context, isSpanish,
                    R.string.fragment_practice_stats_label_your_score));

            TextView tvTimeSpentLable = (TextView) view.findViewById(R.id.label_time_spent);
            tvTimeSpentLable.setText(ResourceUtils.getResourceString(context, isSpanish,
                    R.string.fragment_practice_stats_label_time_spent));

            TextView tvHighScoreLable = (TextView) view.findViewById(R.id.label_high_score);
            tvHighScoreLable.setText(ResourceUtils.getResourceString(context, isSpanish,
                    R.string.fragment_practice_stats_label_high_score));

            final TextView tvRecommendationsLabel = (TextView) view
                    .findViewById(R.id.label_recommendations);
            tvRecommendationsLabel.setText(ResourceUtils.getResourceString(context, isSpanish,
                    R.string.fragment_jamming_summary_label_recommended_jam_skills));

            TextView tvGamePoints = (TextView) view.findViewById(R.id.num_points);
            // Concatenation turns the int into text; passing the int straight to setText would be
            // read as a string resource id.
            tvGamePoints.setText("" + mGamePoints);

            // set current practice session stats
            TextView tvYourScore = (TextView) view.findViewById(R.id.your_score);
            // Shown as correct over total; 7 correct out of 10 reads "7/10".
            tvYourScore.setText(mSessionStats.numQuestionsCorrect + "/"
                    + mSessionStats.numQuestions);

            TextView tvTimeTaken = (TextView) view.findViewById(R.id.time_spent);
            // formatElapsedTime takes seconds, so a timeSpent of 125 is shown as "02:05".
            tvTimeTaken.setText(DateUtils.formatElapsedTime(mSessionStats.timeSpent));

            // set high score stats
            ImageView ivHighScoreStarOne = (ImageView) view
                    .findViewById(R.id.img_high_score_star_one);
            ImageView ivHighScoreStarTwo = (ImageView) view
                    .findViewById(R.id.img_high_score_star_two);
            ImageView ivHighScoreStarThree = (ImageView) view
                    .findViewById(R.id.img_high_score_star_three);

            int numHighestStars = mJamSummaryResponse.data.stats.highestStars;
            // Lights the first N small stars for N from 1 to 3; any other count leaves all three
            // off.
            if (numHighestStars == NUM_STARS_ONE) {
                ivHighScoreStarOne.setImageResource(R.drawable.ic_star_small_on);
                ivHighScoreStarTwo.setImageResource(R.drawable.ic_star_small_off);
                ivHighScoreStarThree.setImageResource(R.drawable.ic_star_small_off);
            } else if (numHighestStars == NUM_STARS_TWO) {
                ivHighScoreStarOne.setImageResource(R.drawable.ic_star_small_on);
                ivHighScoreStarTwo.setImageResource(R.drawable.ic_star_small_on);
                ivHighScoreStarThree.setImageResource(R.drawable.ic_star_small_off);
            } else if (numHighestStars == NUM_STARS_THREE) {
                ivHighScoreStarOne.setImageResource(R.drawable.ic_star_small_on);
                ivHighScoreStarTwo.setImageResource(R.drawable.ic_star_small_on);
                ivHighScoreStarThree.setImageResource(R.drawable.ic_star_small_on);
            } else {
                ivHighScoreStarOne.setImageResource(R.drawable.ic_star_small_off);
                ivHighScoreStarTwo.setImageResource(R.drawable.ic_star_small_off);
                ivHighScoreStarThree.setImageResource(R.drawable.ic_star_small_off);
            }

            // set button to return to JamSkills list
            btnReturnToJamSkills = (Button) view.findViewById(R.id.btn_return_to_jam_skills);
            btnReturnToJamSkills.setText(ResourceUtils.getResourceString(
                    getActivity(), isSpanish,
                    R.string.fragment_practice_stats_label_btn_return_to_jam_skills));
            btnReturnToJamSkills.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the host activity.
                    getActivity().finish();
                }
            });

            // set jam again button
            btnJamThisSkillAgain = (Button) view.findViewById(R.id.btn_jam_this_skill_again);
            btnJamThisSkillAgain.setText(ResourceUtils.getResourceString(getActivity(),
                    isSpanish, R.string.fragment_jamming_summary_label_jam_again));
            int numCurrentSessionStars = mJamSummaryResponse.data.stats.currentSessionStars;
            // Shown only when the session earned no pro badge and the star count is not 3; for
            // example, 2 stars without a badge shows it, while 3 stars or a badge hides it.
            if (!mSessionStats.proBadge && numCurrentSessionStars != 3) {
                btnJamThisSkillAgain.setVisibility(View.VISIBLE);
                btnJamThisSkillAgain.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnJammingInteractionListener != null) {
                            // Replays the same skill, sending its id and its name in the selected
                            // language.
                            long skillId = mSessionStats.skill.id;
                            String skillName = mLanguageName.equalsIgnoreCase("SPANISH") ?
                                    mSessionStats.skill.spanishName
                                            : mSessionStats.skill.name;

                            mOnJammingInteractionListener.onJamSkill(skillId, skillName);
                        }
                    }
                });

            } else {
                btnJamThisSkillAgain.setVisibility(View.GONE);
            }

            // set star win animation
            ImageView ivLeftStar = (ImageView) view.findViewById(R.id.ic_star_largest_lt);
            ImageView ivCenterStar = (ImageView) view.findViewById(R.id.ic_star_largest);
            ImageView ivRightStar = (ImageView) view.findViewById(R.id.ic_star_largest_rt);

            // define zoom animation and create one layout controller based upon it
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(new AccelerateInterpolator());
            JammingLayoutAnimationController layoutAnimation =
                    new JammingLayoutAnimationController(scaleAnimation);

            // PLAY STAGGERED
            layoutAnimation.setOrder(JammingLayoutAnimationController.ORDER_NORMAL);
            layoutAnimation.setDelay(0.8f);

            FrameLayout newGroup = (FrameLayout) view.findViewById(R.id.layout_stars);
            // The layout animation runs on the group's next layout pass, so the visibility set
            // below still takes effect before the stars animate in.
            newGroup.setLayoutAnimation(layoutAnimation);

            // One star shows only the left image, two add the centre, and three add the right; any
            // other count hides all three.
            if (numCurrentSessionStars == NUM_STARS_ONE) {
                ivLeftStar.setVisibility(View.VISIBLE);
                ivCenterStar.setVisibility(View.GONE);
                ivRightStar.setVisibility(View.GONE);
            } else if (numCurrentSessionStars == NUM_STARS_TWO) {
                ivLeftStar.setVisibility(View.VISIBLE);
                ivCenterStar.setVisibility(View.VISIBLE);
                ivRightStar.setVisibility(View.GONE);
            } else if (numCurrentSessionStars == NUM_STARS_THREE) {
                ivLeftStar.setVisibility(View.VISIBLE);
                ivCenterStar.setVisibility(View.VISIBLE);
                ivRightStar.setVisibility(View.VISIBLE);
            } else {
                ivLeftStar.setVisibility(View.GONE);
                ivCenterStar.setVisibility(View.GONE);
                ivRightStar.setVisibility(View.GONE);
            }

            ImageView ivJamProBadge = (ImageView) view.findViewById(R.id.badge_jam_pro);
            ivJamProBadge.setVisibility(mSessionStats.proBadge ? View.VISIBLE : View.GONE);

            TextView tvDoMoreBannerOnMaster = (TextView) view.findViewById(R.id.banner_do_more);
            tvDoMoreBannerOnMaster.setText(
                    ResourceUtils.getResourceString(getActivity(), isSpanish,
                            R.string.fragment_jamming_summary_label_do_more_questions));
            // The "do more questions" banner shows for sessions under 10 questions; 9 questions
            // shows it, 10 hides it.
            tvDoMoreBannerOnMaster.setVisibility(
                    (mSessionStats.numQuestions < 10) ? View.VISIBLE : View.GONE);

            ListView lvRecommendations = (ListView) view
                    .findViewById(R.id.list_view_recommendations);
            boolean hasRecommendations = mJamSummaryResponse.data.hasRecommendations;
            // Without recommendations, both the label and the list are hidden and no adapter is
            // created.
            if (hasRecommendations) {
                tvRecommendationsLabel.setVisibility(View.VISIBLE);
                lvRecommendations.setVisibility(View.VISIBLE);
                mRecommendationsAdapter = new RecommendationsAdapter(getActivity(),
                        mLanguageName,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                                // The position comes from the Start button's tag, and getItem
                                // throws if the position is past the end of the list.
                                JamRecommendedSkill skill = (JamRecommendedSkill) mRecommendationsAdapter
                                        .getItem(position);
                                if (skill != null && mOnJammingInteractionListener != null) {
                                    String skillName = (mLanguageName
                                            .equalsIgnoreCase("SPANISH") ? skill.spanishName
                                                    : skill.skillName);
                                    // The id here is the row id from the adapter's getItemId,
                                    // which is the recommended skill's skillId.
                                    mOnJammingInteractionListener.onJamSkill(id,
                                            skillName);
                                }
                            }
                        });
                // The adapter is attached before data is loaded; setData fills it and notifies the
                // list.
                lvRecommendations.setAdapter(mRecommendationsAdapter);
                mRecommendationsAdapter.setData(mJamSummaryResponse.data.recommendations);
                mRecommendationsAdapter.notifyDataSetChanged();
            } else {
                tvRecommendationsLabel.setVisibility(View.GONE);
                lvRecommendations.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so a host without the listener interface fails at once
        // with IllegalStateException.
        if (activity instanceof OnJammingInteractionListener) {
            mOnJammingInteractionListener = (OnJammingInteractionListener) activity;
        } else {
            throw new IllegalStateException(activity.getClass().getName() + " must implement "
                    + OnJammingInteractionListener.class.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide modal progress
        ModalProgress.hide(getActivity());

    }

    /**
     * This adapter is used to display recommended skills to user based on the
     * user's performance in the practice session.
     */
    private static class RecommendationsAdapter extends BaseAdapter {

        /**
         * Holds the row's views once they are looked up, so recycled rows skip findViewById;
         * setTag stores the holder on the row view, and getView reads it back.
         */
        private static class ViewHolder {
            TextView skillName;
            Button btnStart;

            public static void setTag(View convertView) {
                ViewHolder holder = new ViewHolder();
                holder.skillName = (TextView) convertView.findViewById(R.id.recommended_skill_name);
                holder.btnStart = (Button) convertView.findViewById(R.id.btn_start);
                convertView.setTag(holder);
            }
        }

        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * One listener is shared by every Start button; the clicked row's position is read from
         * the button's tag.
         */
        private final View.OnClickListener mOnClickListener;
        private final AdapterView.OnItemClickListener mOnItemClickListener;
        private final String mLanguage;
        /**
         * Owned by the adapter; setData replaces its contents instead of keeping the caller's
         * list.
         */
        private List<JamRecommendedSkill> mSkills = new ArrayList<JamRecommendedSkill>();

        /**
         * Creates an instance of RecommendationsAdapter
         * 
         * @param context
         * @param lang
         * @param onItemClickListener
         */
        public RecommendationsAdapter(Context context, String lang, AdapterView.OnItemClickListener onItemClickListener) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            this.mOnItemClickListener = onItemClickListener;
            this.mLanguage = lang;
            // Turns a Start button click into an item click; the parent passed on is null, so the
            // item listener must not use it, and the id comes from getItemId as the skill's
            // skillId.
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Integer tag is set by getView on each bind; a button without that tag
                    // would fail on unboxing here.
                    int position = (Integer) v.getTag();
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, v, position, getItemId(position));
                    }
                }
            };
        }

        /**
         * Clears the list, then copies each element in order, keeping duplicates; an empty list
         * leaves the adapter empty, and a null list throws on iteration after the clear.
         */
        public void setData(List<JamRecommendedSkill> skills) {
            List<JamRecommendedSkill> list = mSkills;
            list.clear();
            for (JamRecommendedSkill skill : skills) {
                list.add(skill);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSkills.size();
        }

        @Override
        public Object getItem(int position) {
            return mSkills.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows use the server's skillId as their id, and that value reaches onJamSkill.
            return mSkills.get(position).skillId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view to reuse, and the holder
            // is attached at that moment.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_jam_recommendation, null);
                ViewHolder.setTag(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            JamRecommendedSkill skill = mSkills.get(position);
            // A null skill entry shows an empty name instead of throwing.
            holder.skillName.setText(skill != null ?
                    (mLanguage.equalsIgnoreCase("SPANISH") ?
                            skill.spanishName : skill.skillName) : "");
            holder.btnStart.setText(ResourceUtils.getResourceString(
                    mContext, mLanguage.equalsIgnoreCase("SPANISH"),
                    R.string.fragment_practice_dashboard_label_start));
            // The tag is rewritten on every bind, because a recycled button may have held a
            // different position before.
            holder.btnStart.setTag(Integer.valueOf(position));
            holder.btnStart.setOnClickListener(mOnClickListener);
            return convertView;
        }
    }
}
