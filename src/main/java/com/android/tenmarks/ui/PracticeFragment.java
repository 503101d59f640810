/*
 * Shows the practice skills as cards in a horizontal HListView, whose adapter flattens the skills
 * of every skill group in a PracticeResponse into one list. fetchQuestions runs on each onResume
 * and after a REFRESH_SCREEN result, and it queues a request through addRequest. A successful
 * response refills the adapter and, if no skills came back, turns the empty view into a plain
 * message. A failure that handleAuthError does not consume turns the empty view into a retry
 * prompt instead. Tapping a card that carries a skill launches that skill's practice content.
 */
package com.android.tenmarks.ui;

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
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.PracticeResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the practice skills in a carousel
 * 
 */
public class PracticeFragment extends ConnectedFragment {

    /**
     * Set in onViewCreated. The click listener, both empty-state methods and setAdapter all read
     * it, so those paths assume the view has been created.
     */
    private PracticeAdapter mAdapter;
    private View mEmptyView;
    /**
     * The msg text as the layout first defines it, captured before showEmptyIfRequired can
     * overwrite it, so that showRetryIfRequired can put it back.
     */
    private CharSequence mDefaultMsg;

    /**
     * The args bundle is ignored and the new fragment gets no arguments.
     */
    public static Fragment createInstance(Bundle args) {
        return new PracticeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_practice_carousel, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        CloudUtils.setWindyClouds(v.findViewById(R.id.clouds));
        mAdapter = new PracticeAdapter(getActivity());
        mEmptyView = v.findViewById(android.R.id.empty);
        mDefaultMsg = ((TextView) mEmptyView.findViewById(R.id.msg)).getText();
        HListView listView = (HListView) v.findViewById(R.id.listView);
        // While the adapter reports zero items, HListView shows this view instead of the list. Its
        // progress, retry and msg children are what the user sees before the first response and
        // after an empty or failed one.
        listView.setEmptyView(mEmptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PracticeResponse.SkillView d = (PracticeResponse.SkillView) mAdapter.getItem(position);
                // Items without a skill cannot be launched, so taps on them are ignored; getView
                // still shows them with an empty title.
                if (d != null && d.skill != null) {
                    ActivityUtils.launchPracticeContent(getActivity(), d);
                }
            }
        });
    }

    /**
     * Runs after each successful fetch, but only when the response yielded no skills. It shows the
     * retry area with the empty-session message and hides the spinner, then hides the button and
     * clears its listener, so this state offers nothing to refetch.
     */
    private void showEmptyIfRequired() {
        if (mAdapter.isEmpty()) {
            View emptyView = mEmptyView;
            View retryParent = emptyView.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);
            View progress = emptyView.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            TextView msg = (TextView) emptyView.findViewById(R.id.msg);
            msg.setText(R.string.empty_jamming_session_msg);

            View button1 = emptyView.findViewById(R.id.button1);
            button1.setVisibility(View.GONE);
            button1.setOnClickListener(null);
        }
    }

    /**
     * Runs after a failed fetch, but only while no skills are shown, so an error on refresh keeps
     * the earlier cards visible. It restores the layout's default message and wires the retry
     * button.
     */
    public void showRetryIfRequired() {
        if (mAdapter.isEmpty()) {
            View emptyView = mEmptyView;
            final View retryParent = emptyView.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);
            final View progress = emptyView.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            TextView msg = (TextView) emptyView.findViewById(R.id.msg);
            msg.setText(mDefaultMsg);

            View button1 = emptyView.findViewById(R.id.button1);
            button1.setVisibility(View.VISIBLE);

            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The spinner replaces the retry area at once. The refetch waits 1000 ms on
                    // the view's handler, and its outcome redraws the empty view through the
                    // callbacks.
                    progress.setVisibility(View.VISIBLE);
                    retryParent.setVisibility(View.INVISIBLE);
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

    /**
     * Both callbacks do nothing once the fragment has no activity, so a late response after detach
     * touches no views. Both paths hide ModalProgress because a REFRESH_SCREEN result shows it before
     * fetching.
     */
    private void fetchQuestions() {
        addRequest(PracticeResponse.getQuestionRequest(new Response.Listener<PracticeResponse>() {

            @Override
            public void onResponse(PracticeResponse response) {
                FragmentActivity context = getActivity();
                if (context != null) {
                    ModalProgress.hide(context);
                    // The adapter is filled first so that the isEmpty check in showEmptyIfRequired
                    // sees the new response rather than the old one.
                    setAdapter(response);
                    showEmptyIfRequired();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                FragmentActivity context = getActivity();
                if (context != null) {
                    ModalProgress.hide(context);
                    // handleAuthError returns true when it has dealt with the error itself; only
                    // other errors show the retry prompt.
                    if (!handleAuthError(error)) {
                        showRetryIfRequired();
                    }
                }
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches every time the fragment resumes, including when a launched activity returns.
        fetchQuestions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and so are unknown request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CommonKeys.REFRESH_SCREEN: {
                    // The modal progress shown here is hidden by whichever fetch callback runs.
                    showProgressWheel();
                    fetchQuestions();
                    break;
                }
                case CommonKeys.LOGOUT: {
                    // On logout, the local login state is cleared and the login flow started, then
                    // the host activity is finished.
                    LoginUtils.logoutLocally(getActivity());
                    ActivityUtils.launchLoginFlow(getActivity());
                    getActivity().finish();
                    break;
                }
            }
        }
    }

    private void showProgressWheel() {
        // getString and ModalProgress need an attached activity, so nothing is shown once the
        // fragment is detached.
        if (isAdded())
            ModalProgress.show(getActivity(), getString(R.string.loader_popup_title), getString(R.string.loader_popup_label_refreshing));
    }

    /**
     * Skipped when the fragment's view has been destroyed, so a late response does not touch the
     * adapter of a dead view.
     */
    protected void setAdapter(PracticeResponse response) {
        View v = getView();
        if (v != null) {
            PracticeAdapter adapter = mAdapter;
            adapter.setPractice(response);
            adapter.notifyDataSetChanged();
        }
    }

    // ///////////// ADAPTER

    private static class PracticeAdapter extends BaseAdapter {
        /**
         * The adapter holds the flat skill list; it is rebuilt wholesale by setPractice and read
         * by position in getView and getItem.
         */
        private final LayoutInflater mInflater;
        /**
         * The text colours for label1, the first for practiced skills and the second for skills
         * not yet practiced.
         */
        private static final int green = Color.parseColor("#758608");
        private static final int red = Color.parseColor("#9E093C");
        private List<PracticeResponse.SkillView> mSkillViews;
        private final Context mContext;
        private PracticeResponse mPracticeResponse;

        public PracticeAdapter(Context context) {
            mSkillViews = new ArrayList<PracticeResponse.SkillView>();
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Clears the list first, so no skill from an earlier response remains. For example, two
         * groups holding 3 and 2 skills give five cards, in group order. A response with null data
         * or null group list leaves the list empty, so the empty view appears.
         */
        public void setPractice(PracticeResponse practiceResponse) {
            mPracticeResponse = practiceResponse;
            List<PracticeResponse.SkillView> skillViews = mSkillViews;
            skillViews.clear();
            if (mPracticeResponse.data != null
                    && mPracticeResponse.data.skillGroupViews != null) {
                for (PracticeResponse.SkillGroupView gView : mPracticeResponse.data.skillGroupViews) {
                    for (PracticeResponse.SkillView v : gView.skillViews) {
                        skillViews.add(v);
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
            // The position doubles as the id, so ids refer to list order and not to particular
            // skills across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ViewHolder tag is attached only to freshly inflated rows; recycled rows already
            // carry one.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_practice, null);
                ViewHolder.setTag(convertView);
            }
            PracticeResponse.SkillView d = mSkillViews.get(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            String skillName = d.skill == null ? "" : d.skill.name;
            // Pads each em dash with spaces, so a name written as A—B is shown as A — B.
            if (skillName.contains("\u2014")) {
                skillName = skillName.replace("\u2014", " \u2014 ");
            }
            holder.title.setText(skillName);

            // Every branch sets label2's visibility and label1's colour, because a recycled row
            // keeps whatever state the previous skill left. For example, 3 questions gives the
            // done label, the plural string for 3 formatted with 3, a visible label2 and the
            // practiced colour. Zero gives the not-practiced label, hides label2 and uses the
            // other colour.
            if (d.numQuestions > 0) {
                holder.label1.setText(mContext.getString(R.string.fragment_practice_dashboard_label_you_have_done));
                holder.label2.setText(String.format(mContext.getResources().getQuantityString(R.plurals.fragment_practice_card_label_questions,
                        d.numQuestions), d.numQuestions));
                holder.label2.setVisibility(View.VISIBLE);
                holder.label1.setTextColor(green);
            } else {
                holder.label1.setText(mContext.getString(R.string.fragment_practice_dashboard_label_have_not_practiced));
                holder.label2.setVisibility(View.GONE);
                holder.label1.setTextColor(red);
            }

            return convertView;
        }

        /**
         * Caches the three TextViews of a row, found once per inflated view, so that binding a
         * recycled row skips findViewById.
         */
        private static class ViewHolder {
            TextView title;
            TextView label1;
            TextView label2;

            public static void setTag(View convertView) {
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.label1 = (TextView) convertView.findViewById(R.id.lable1);
                holder.label2 = (TextView) convertView.findViewById(R.id.lable2);
                convertView.setTag(holder);
            }
        }
    }
}
