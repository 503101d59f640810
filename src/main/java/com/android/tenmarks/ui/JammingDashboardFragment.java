/*
 * Shows a horizontal list of skills and a points counter, loading each from its own network
 * request. The skills request feeds setAdapter, which passes the response to
 * PracticeAdapter.setPractice; that method flattens every skill group into one list. The points
 * request feeds updatePoints. If the skills request fails and the list is empty, the empty view
 * offers a retry, unless handleAuthError takes the error. Taps on a card's pod or button go
 * through the adapter's shared click listener to the fragment's item listener, which opens the
 * question screen. onViewCreated must run before any request, because it creates mAdapter and
 * fixes the language used for names and strings.
 */
package com.android.tenmarks.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.JamSkillView;
import com.android.tenmarks.communication.responses.JammingSkillsListResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal carousel of jamming skills with a points counter. Nothing loads in onResume; data
 * arrives only through proceedWithPostResume or a successful REFRESH_SCREEN activity result.
 */
public class JammingDashboardFragment extends ConnectedFragment {

    private View mEmptyView;
    private PracticeAdapter mAdapter;
    /**
     * Last points value from the carousel response; only updatePoints writes it.
     */
    private int mTotalPoints = 0;
    private String mLanguageName = null;
    /**
     * Set once in onViewCreated; chooses the logo and the loader popup strings.
     */
    private boolean isSpanish = false;
    private ImageView mJammingLogo;
    private ImageView mIconCoin;

    /**
     * Returns a fragment without arguments; args is never read.
     */
    public static Fragment createInstance(Bundle args) {
        Fragment f = new JammingDashboardFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        return inflater.inflate(R.layout.fragment_jamming_carousel, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The later equalsIgnoreCase checks treat any casing of SPANISH as Spanish, for example
        // "spanish".
        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
        isSpanish = mLanguageName.equalsIgnoreCase("SPANISH") ? true : false;

        mJammingLogo = (ImageView)v.findViewById(R.id.logo_jam_session);
        mJammingLogo.setImageDrawable(getResources().getDrawable(isSpanish ? R.drawable.logo_jam_sessions_sp : R.drawable.logo_jam_sessions));


        mEmptyView = v.findViewById(android.R.id.empty);

        final HListView gv = (HListView) v.findViewById(R.id.listView);
        // The list shows mEmptyView while the adapter has no items, which is the case until a
        // fetch succeeds; both empty-state methods reconfigure this same view.
        gv.setEmptyView(mEmptyView);

        // The adapter calls this listener with a null parent, so the skill is read from mAdapter
        // by position instead of from parent.
        mAdapter = new PracticeAdapter(getActivity(), new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JamSkillView skillView = (JamSkillView) mAdapter.getItem(position);
                // A null skill has no id to launch with, so the tap does nothing; the name follows
                // the classroom language.
                if((skillView) != null && skillView.skill != null) {
                    long skillId = skillView.skill.id;
                    String skillName = mLanguageName.equalsIgnoreCase("SPANISH") ? skillView.skill.spanishName : skillView.skill.name;
                    ActivityUtils.launchJammingQuestionScreen(getActivity(), skillId, skillName);
                }
            }

        }, mLanguageName.equalsIgnoreCase("SPANISH"));

        gv.setAdapter(mAdapter);
    }

    /**
     * Runs only when a successful response produced no items. It shows the empty message, hides
     * the progress and the button, and clears any retry listener left by an earlier failure.
     */
    private void showEmptyIfRequired() {
        if (mAdapter.isEmpty()) {
            View v = mEmptyView;
            v.findViewById(R.id.retry_parent).setVisibility(View.VISIBLE);
            v.findViewById(R.id.progress_indeterminate_view).setVisibility(View.INVISIBLE);
            final TextView messageView = (TextView) v.findViewById(R.id.msg);
            messageView.setText(R.string.empty_jamming_session_msg);
            final View retryButton = v.findViewById(R.id.button_okay);
            retryButton.setVisibility(View.GONE);
            retryButton.setOnClickListener(null);
        }
    }

    /**
     * Acts only when the adapter is empty, so a failed refresh leaves items that are already shown
     * in place. The retry button swaps in the progress view and refetches only the skills list,
     * not the points.
     */
    public void showRetryIfRequired() {
        if (mAdapter.isEmpty()) {
            View v = mEmptyView;
            final View retryParent = v.findViewById(R.id.retry_parent);
            retryParent.setVisibility(View.VISIBLE);
            final View progress = v.findViewById(R.id.progress_indeterminate_view);
            progress.setVisibility(View.INVISIBLE);
            ((TextView) v.findViewById(R.id.msg)).setText(R.string.general_error);

            View retryButton = v.findViewById(R.id.button_okay);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progress.setVisibility(View.VISIBLE);
                    retryParent.setVisibility(View.INVISIBLE);
                    // The fetch starts 1000 ms after the tap, on the progress view's message
                    // queue.
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchQuestions();
                        }
                    }, 1000);
                }
            });
        }
    }

    private void fetchQuestions(){
        // Both listeners check getActivity so that no UI work runs after the fragment has
        // detached.
        addRequest(JammingSkillsListResponse.getSkillsListRequest(new Response.Listener<JammingSkillsListResponse>() {
            @Override
            public void onResponse(final JammingSkillsListResponse response) {
                FragmentActivity context = getActivity();
                if(context != null) {
                    // hide is called on both success and error, so a dialog opened by
                    // showProgressWheel for a refresh is closed either way.
                    ModalProgress.hide(context);
                    setAdapter(response);
                    showEmptyIfRequired();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FragmentActivity context = getActivity();
                if(context != null) {
                    ModalProgress.hide(context);
                    // The retry UI appears only when handleAuthError returns false.
                    if (!handleAuthError(error)) {
                        showRetryIfRequired();
                    }
                }
            }
        }));
    }


    private void requestPointsAtHand() {
        // Points are requested for the selected class, and the value is read from
        // data.pointsAvailable.
        long currentClassId  = LoginUtils.getSelectedClassId(getActivity());
        addRequest(AssignableResponse.getCarouselRequest(currentClassId,
                new Response.Listener<AssignableResponse>() {
                    @Override
                    public void onResponse(AssignableResponse response) {
                        FragmentActivity context = getActivity();
                        if (context != null) {
                            updatePoints(response.data.pointsAvailable);
                        }
                    }
                }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure is only logged, and the counter keeps its previous value.
                            LogUtils.LOGE("JammingDashboardFragment", "Error in retrieving points", error);
                        }
        }));
    }

    /**
     * Flips the coin around Y from 180 to 0 degrees over 500 ms with an accelerate-decelerate
     * curve, then writes the number. If the view is gone, both steps are skipped.
     */
    private void updatePoints(int points) {
        View v = getView();
        if (v != null) {
            View iconCoin = v.findViewById(R.id.icon_coin);
            ObjectAnimator coinRotation = ObjectAnimator.ofFloat(iconCoin, "rotationY", 180f, 0f);
            coinRotation.setDuration(500);
            coinRotation.setInterpolator(new AccelerateDecelerateInterpolator());
            coinRotation.start();
            mTotalPoints = points;
            TextView pointsText = (TextView) v.findViewById(R.id.num_points);
            pointsText.setText(String.valueOf(mTotalPoints));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Entry point for the host. It starts both requests independently; they touch different views,
     * so either may finish first.
     */
    public void proceedWithPostResume() {
        fetchQuestions();
        requestPointsAtHand();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. REFRESH_SCREEN reloads everything behind the modal
        // progress. LOGOUT clears the local login and closes the host activity.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case CommonKeys.REFRESH_SCREEN: {
                    // The wheel is closed by the skills request's listeners, not by the points
                    // request.
                    showProgressWheel();
                    fetchQuestions();
                    requestPointsAtHand();
                    break;
                }
                case CommonKeys.LOGOUT: {
                    // Local login is cleared before the login flow is launched and the host
                    // activity finishes.
                    LoginUtils.logoutLocally(getActivity());
                    ActivityUtils.launchLoginFlow(getActivity());
                    getActivity().finish();
                    break;
                }
            }
        }
    }

    /**
     * Shown only while added. Title and label are resolved in Spanish or the default language
     * according to isSpanish.
     */
    private void showProgressWheel() {
        if(isAdded()) {
            FragmentActivity context = getActivity();
            ModalProgress.show(context,
                    ResourceUtils.getResourceString(context, isSpanish, R.string.loader_popup_title),
                    ResourceUtils.getResourceString(context, isSpanish, R.string.loader_popup_label_refreshing));
        }
    }

    /**
     * If the view has been destroyed, the adapter is left untouched. setPractice already notifies,
     * so a successful call notifies twice.
     */
    protected void setAdapter(JammingSkillsListResponse response) {
        View frameLayout = getView();
        if (frameLayout == null) {
            return;
        }
        PracticeAdapter adapter = mAdapter;
        adapter.setPractice(response);
        adapter.notifyDataSetChanged();
    }

    /**
     * Flattens skill groups into one list of cards. The pod and button of every card share one
     * click listener, which maps the position tag to the item listener.
     */
    private static class PracticeAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final View.OnClickListener mOnClickListener;
        private final AdapterView.OnItemClickListener mOnItemClickListener;
        private final Context mContext;
        private final boolean isSpanish;

        /**
         * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            TextView title;
            TextView labelNumQuestions;
            Button btnStartContinue;
            ImageView imgBadgeJamPro;
            TextView labelBadgeJamPro;
            View skillPod;

            public static void setTag(View convertView) {
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.labelNumQuestions = (TextView) convertView.findViewById(R.id.label_num_questions);
                holder.imgBadgeJamPro = (ImageView) convertView.findViewById(R.id.img_badge_jam_pro);
                holder.labelBadgeJamPro = (TextView) convertView.findViewById(R.id.label_jam_pro);
                holder.btnStartContinue = (Button) convertView.findViewById(R.id.btn_start_continue);
                holder.skillPod = convertView.findViewById(R.id.skill_pod);
                convertView.setTag(holder);
            }
        }

        private static final int green = Color.parseColor("#758608");
        private static final int red = Color.parseColor("#9E093C");
        /**
         * Owned by the adapter and refilled in place by setPractice; getCount, getItem and the
         * position tags all index into it.
         */
        private List<JamSkillView>mSkillViews = new ArrayList<JamSkillView>();
        private JammingSkillsListResponse mJammingSkillsListResponse;

        public PracticeAdapter(Context context, AdapterView.OnItemClickListener listener, boolean isSpanish) {
            mContext = context;
            this.isSpanish = isSpanish;
            mInflater = LayoutInflater.from(context);
            mOnItemClickListener = listener;
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the position set in the latest getView, so a recycled view
                    // reports its current card. For the third card, the tag is 2, and the call
                    // becomes onItemClick(null, v, 2, 2).
                    final int id = (Integer) v.getTag();
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, v, id, getItemId(id));
                    }

                }
            };
        }

        /**
         * Clears first so a repeat call replaces the items instead of appending. Null data or a
         * null group list leaves the list empty, which shows the empty state. Two groups with 3
         * and 2 skills give 5 items in group order.
         */
        public void setPractice(JammingSkillsListResponse jammingSkillsListResponse) {
            this.mJammingSkillsListResponse = jammingSkillsListResponse;
            List<JamSkillView> skills = mSkillViews;
            skills.clear();
            if(mJammingSkillsListResponse.data != null && mJammingSkillsListResponse.data.skillGroupViews != null) {
                for (JammingSkillsListResponse.SkillGroupView gView : mJammingSkillsListResponse.data.skillGroupViews) {
                    for(JamSkillView v : gView.skillViews) {
                        skills.add(v);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSkillViews.size();
        }

        @Override
        public Object getItem(int position) {
            return mSkillViews.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup vg) {
            // Inflates and builds a holder only when no recycled row is given.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_jamming, null);
                ViewHolder.setTag(convertView);
            }
            final JamSkillView skillView = mSkillViews.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A null skill gives an empty title instead of a name.
            String name = skillView.skill == null ? "" : (isSpanish ? skillView.skill.spanishName : skillView.skill.name);
            // Pads each em dash with spaces, so "Fractions—Add" becomes "Fractions — Add".
            if(name.contains("—")) {
                name = name.replace("—" , " — ");
            }
            holder.title.setText(name);

            // A positive count gives the continue style with a plural count label. Zero or less
            // shows "not practiced" with the start style. Each branch sets the background, text
            // and color, fully overwriting a recycled row left in the other state.
            if (skillView.numQuestions > 0) {
                holder.labelNumQuestions.setText(ResourceUtils.getResourceQuantityString(mContext, isSpanish, R.plurals.fragment_jamming_card_label_questions, skillView.numQuestions, skillView.numQuestions));
                holder.btnStartContinue.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_jamming_continue_button));
                holder.btnStartContinue.setText(ResourceUtils.getResourceString(mContext, isSpanish, R.string.fragment_practice_dashboard_label_continue));
                holder.btnStartContinue.setTextColor(mContext.getResources().getColorStateList(R.color.jamming_btn_continue_text_color));
            } else {
                holder.labelNumQuestions.setText(ResourceUtils.getResourceString(mContext, isSpanish, R.string.fragment_jamming_dashboard_label_have_not_practiced));
                holder.btnStartContinue.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.selector_jamming_start_button));
                holder.btnStartContinue.setText(ResourceUtils.getResourceString(mContext, isSpanish, R.string.fragment_practice_dashboard_label_start));
                holder.btnStartContinue.setTextColor(Color.WHITE);
            }

            // With a pro badge, the button is INVISIBLE, so it keeps its space; the pod stays
            // clickable.
            if (skillView.proBadge) {
                holder.imgBadgeJamPro.setVisibility(View.VISIBLE);
                holder.labelBadgeJamPro.setVisibility(View.VISIBLE);
                holder.btnStartContinue.setVisibility(View.INVISIBLE);
            } else {
                holder.imgBadgeJamPro.setVisibility(View.INVISIBLE);
                holder.labelBadgeJamPro.setVisibility(View.INVISIBLE);
                holder.btnStartContinue.setVisibility(View.VISIBLE);
            }

            // Tags and listeners are reset on every bind because rows are recycled across
            // positions.
            holder.skillPod.setTag(position);
            holder.skillPod.setOnClickListener(mOnClickListener);

            holder.btnStartContinue.setTag(position);
            holder.btnStartContinue.setOnClickListener(mOnClickListener);

            return convertView;
        }

    }
}
