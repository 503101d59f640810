/*
 * Shows the selected classroom's open work as a horizontal carousel of cards, with the point
 * total, a welcome line and privacy and terms links. onResume disables card clicks and shows the
 * progress wheel. proceedWithPostResume then fetches the carousel and the open-work stats. The
 * carousel response goes into WorkAdapter.swapData, which hides items that have not started yet
 * and returns the earliest hidden start time, so startAtRunnable can refetch at that moment. A
 * card click either sends a start request before launching the item or launches it directly;
 * either way it passes along the mTotalPoints value set by updatePoints. The list's empty view
 * (mEmptyView) also serves as the progress, retry, empty-list and archived-student area, and a
 * REFRESH_SCREEN activity result reruns the whole load.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.Amplifier;
import com.android.tenmarks.communication.responses.Assessment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.WorkSheet;
import com.android.tenmarks.communication.responses.WorkStatsResponse;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Queues every network call through the inherited addRequest and relies on the inherited
 * handleAuthError, getErrorMessage, onError and onGeneralError for failures.
 */
public class WorkDashboardFragment extends ConnectedFragment {

    //Request codes for Activity Results
    private static final int APP_RESTART_REQ_CODE    = 522;
    /**
     * Both request codes, like the CommonKeys codes, are acted on in onActivityResult only when
     * the result is RESULT_OK.
     */
    private static final int CLASS_UPDATED_REQ_CODE  = 521;

    private static final String TAG = "WorkDashboardFragment";

    /**
     * Copied into each item's totalPoints just before launch, so an item launched before the first
     * carousel response carries -1.
     */
    private int mTotalPoints = -1; //-1 indicates that this value is not yet set.

    public static WorkDashboardFragment createInstance(Bundle args) {
        WorkDashboardFragment ret = new WorkDashboardFragment();
        return ret;
    }

    /**
     * Set in onViewCreated and then used by every progress, retry, empty and archive helper, so
     * those helpers must not run before the view exists.
     */
    private View mEmptyView;
    private WorkAdapter mAdapter;
    /**
     * Starts true so the first carousel response with more than one card scrolls to the nearest
     * due card, and is cleared after that; REFRESH_SCREEN sets it again.
     */
    private boolean shouldSelectCard = true;
    /**
     * Bound to the looper of the thread that builds the fragment; it only carries startAtRunnable,
     * which onPause removes.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_work_dashboard, null);
    }

    /**
     * Picks the Spanish strings through ResourceUtils for fragment-level text; WorkAdapter makes
     * its own check from the language name it is given.
     */
    private boolean isSpanish = false;
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sent on every view creation, independent of the carousel; its only effect is the vendor
        // URL saved to preferences.
        addRequest(getLearnosityUrlRequest(getContext()));
        // Compared case-insensitively, so any casing of SPANISH selects the Spanish strings.
        isSpanish =  LoginUtils.getSelectedClassroomLanguageName(getActivity(),true).equalsIgnoreCase("SPANISH");
        mEmptyView = view.findViewById(android.R.id.empty);

        TextView tvTitle  = (TextView) view.findViewById(R.id.title);
        tvTitle.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.dashboard_title));
        // Items that can be started but are still NOT_STARTED go through startCarouselData; every
        // other item launches directly with the current point total.
        mAdapter = new WorkAdapter(getActivity(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AssignableResponse.AssignableData data = (AssignableResponse.AssignableData)mAdapter.getItem(position);
                if (data.canBeStarted() && data.isNotStarted()) {
                    startCarouselData(data);
                } else {
                    data.totalPoints = mTotalPoints;
                    data.launchNextActivity(getActivity());
                }
            }
        }, LoginUtils.getSelectedClassroomLanguageName(getActivity(), true));
        HListView hListView = (HListView)view.findViewById(R.id.list_view);
        // With this set, HListView shows mEmptyView whenever the adapter is empty, which is why
        // the progress and message helpers draw into it.
        hListView.setEmptyView(mEmptyView);
        hListView.setAdapter(mAdapter);

        TextView welcomeBack = (TextView) view.findViewById(R.id.welcome_back);
        // The localized template is filled with the first name first, and then the whole sentence
        // is uppercased.
        welcomeBack.setText(String.format(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.dashboard_welcome_back), LoginUtils.getFirstName()).toUpperCase());

        TextView privacyLable = (TextView) view.findViewById(R.id.privacy);
        String stringPrivacy = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.dashboard_privacy);
        // Privacy and terms labels are each made into a single clickable link over their full
        // text.
        setupSpannableString(privacyLable, stringPrivacy, AboutFragment.sUrlPrivacyPolicy);

        TextView privacyTosSeparator =(TextView) view.findViewById(R.id.privacyTosSeparator);
        privacyTosSeparator.setText(ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.privacy_tos_separator));

        TextView tosLable = (TextView) view.findViewById(R.id.tos);
        String stringTos = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.settings_fragment_label_terms_of_use);
        setupSpannableString(tosLable, stringTos, AboutFragment.sUrlTermsOfUse);

    }

    /**
     * Puts a URLSpan and a color span over the whole label; LinkMovementMethod is what passes taps
     * to the URLSpan, and without it the text would look like a link but not respond.
     */
    private void setupSpannableString(TextView textViewLabel, String stringLabel, String url){
        SpannableString spanTos = new SpannableString(stringLabel);
        spanTos.setSpan(new URLSpan(url), 0, spanTos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTos.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dashboard_privacy_tos_color)), 0, spanTos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewLabel.setText(spanTos);
        textViewLabel.setLinksClickable(true);
        textViewLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the modal only while attached, then sends the item's start request. A success, or a
     * reply saying the work is already started, marks the item started locally and launches it.
     * Any other reply is logged and passed to onGeneralError, and network failures go to onError.
     */
    private void startCarouselData(final AssignableResponse.AssignableData data) {

        if (isAdded()) {
            ModalProgress.show(getActivity(), ResourceUtils.getResourceString(getActivity(), isSpanish,  R.string.loader_popup_label_starting),
                    ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.loader_popup_title ));
        }

        addRequest(data.getStartRequest(getActivity(), new Response.Listener<AssignableResponse.WorkSheetStart>() {
            @Override
            public void onResponse(AssignableResponse.WorkSheetStart response) {
                ModalProgress.hide(getActivity());
                if (response.isSuccessful()) {
                    data.markStarted();
                    data.totalPoints = mTotalPoints;
                    data.launchNextActivity(getActivity());
                } else if (("Worksheet has already been started.".equals(response.message))
                        || ("Assessment is already started.".equals(response.message))) {
                        data.markStarted();
                        data.totalPoints = mTotalPoints;
                        data.launchNextActivity(getActivity());
                } else {
                    LogUtils.LOGE(TAG, "Error in starting worksheet");
                    onGeneralError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error);
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any refetch that swapData's start time scheduled; the next carousel response
        // schedules a new one if hidden items remain.
        if (mHandler != null) {
            mHandler.removeCallbacks(startAtRunnable);
        }
    }

    @Override
    public void onResume() {
        // Clicks stay disabled and the wheel stays up until a fetchWorksheet callback, or its
        // no-classroom branch, turns clicks back on.
        mAdapter.setItemClickEnabled(false);
        showRefreshProgressWheel();
        super.onResume();
    }

    /**
     * Second half of the resume sequence: loads the carousel and the stats after onResume has
     * locked the cards.
     */
    public void proceedWithPostResume() {
        fetchWorksheet();
        updateOpenWorkStats();
    }

    /**
     * A selected class id of -1 means no classroom is chosen, so no request is sent. In that case
     * the method shows the archived message or the class chooser, or, if the classroom list is
     * null or empty, just leaves the empty view with its wheel hidden. Otherwise it requests the
     * carousel for that classroom.
     */
    private void fetchWorksheet() {
        final String tag = AssignableResponse.class.getName();
        final long classroomId = LoginUtils.getSelectedClassId(getActivity());
        if (classroomId == -1L) {
            mAdapter.setItemClickEnabled(true);
            hideRefreshProgressWheel();

            if (LoginUtils.isArchivedStudent()) {
                showArchiveMessage();
            } else{
                List<Classroom> arrClassrooms = LoginUtils.getAllClassrooms(getActivity());
                // The chooser opens only when at least one classroom is stored; picking one is
                // expected to lead to another load.
                if (arrClassrooms != null && !arrClassrooms.isEmpty()) {
                    DialogFragment classChooserDialog = ClassroomChooserDialog.createInstance(null, false);
                    classChooserDialog.show(getFragmentManager(), "ClassChooserDialog");
                }
            }

        } else {
            final Request<AssignableResponse> request = AssignableResponse.getCarouselRequest(classroomId, new Response.Listener<AssignableResponse>() {
                @Override
                public void onResponse(final AssignableResponse response) {
                    final FragmentActivity context = getActivity();
                    // A response arriving after the fragment detached has no activity and is
                    // ignored as a whole.
                    if (context != null) {
                        // Points are stored before the cards become clickable, so a launch right
                        // after this response carries the fresh total.
                        updatePoints(response.data.pointsAvailable);

                        long startAtTime = mAdapter.swapData(response.data.workViews);
                        //The start date is still not reached. Fetch the carousel again once
                        //the start time has elapsed.
                        if (startAtTime > 0) {
                            // swapData returns only starts still ahead, so this waits until the
                            // earliest hidden item starts.
                            long delay = Math.abs(startAtTime - System.currentTimeMillis());
                            // Example: now is 10:00:00 and the earliest hidden worksheet starts at
                            // 10:05:00, so the delay is 300000 ms and the carousel reloads once
                            // that worksheet is visible.
                            mHandler.postDelayed(startAtRunnable, delay);
                        }
                        mAdapter.setItemClickEnabled(true);
                        hideRefreshProgressWheel();
                        showEmptyIfRequired();
                        // Once cleared, shouldSelectCard stays false until the REFRESH_SCREEN result sets it
                        // again.
                        if (LoginUtils.isSelectedClassSummerProgram(context)) {
                            // For Summer Camp - We don't want to show scroll card
                            shouldSelectCard = false;
                        }
                        // Auto-scroll needs more than one card and a live view; it selects the
                        // first card whose due time is still ahead, otherwise the first card.
                        final int numItems = mAdapter.getCount();
                        final HListView hListView = getHListView();
                        if (numItems > 1 && shouldSelectCard && hListView != null) {
                            hListView.setSelection(getNearestDuePosition(mAdapter.data));
                            shouldSelectCard = false;
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    final FragmentActivity context = getActivity();
                    if (context != null) {
                        mAdapter.setItemClickEnabled(true);
                        hideRefreshProgressWheel();

                        // Auth failures are left to the inherited handler; any other error shows a
                        // retry message, but only if no cards are on screen.
                        if (handleAuthError(error)) {
                            return;
                        }
                        showRetryIfRequired(getErrorMessage(error));
                    }
                }
            });
            // All carousel requests share this tag, which lets Volley cancel them together by tag.
            request.setTag(tag);
            addRequest(request);
        }
    }

    /**
     * Looked up from the current root view each time, so it returns null once the view is
     * destroyed instead of holding a stale list.
     */
    private HListView getHListView() {
        HListView ret = null;

        final View rootView = getView();
        if (rootView != null) {
            ret = (HListView) rootView.findViewById(R.id.list_view);
        }

        return ret;
    }

    //Refetches the carousel once the first pending item is set to start.
    private Runnable startAtRunnable = new Runnable() {
        @Override
        public void run() {
            fetchWorksheet();
        }
    };

    /**
     * The total is stored even when the view is gone; only the on-screen counter needs the view.
     */
    private void updatePoints(int points) {
        mTotalPoints = points;

        final View view = getView();

        if (view != null) {
            final TextView numPoints = (TextView) view.findViewById(R.id.num_points);
            numPoints.setText(String.valueOf(points));
        }
    }

    /**
     * Returns -1 until the first carousel response has arrived.
     */
    public int getTotalPoints() {
        return mTotalPoints;
    }

    /**
     * Holds the visible cards and binds each one into an item_work_dashboard view. Taps are
     * handled by a spacer view inside each card that carries its position as a tag, and are routed
     * to the fragment's listener only while mItemClickEnabled is true.
     */
    private static class WorkAdapter extends BaseAdapter {
        private final Context mContext;
        /**
         * Public because the fragment reads it directly for getNearestDuePosition; swapData
         * replaces the whole list rather than changing it in place.
         */
        public List<AssignableResponse.AssignableData> data = new ArrayList<AssignableResponse.AssignableData>();
        private final LayoutInflater mInflater;
        private final AdapterView.OnItemClickListener mOnItemClickListener;
        private final View.OnClickListener mOnClickListener;
        /**
         * Captured once at construction, while swapData checks the summer status again on each
         * call.
         */
        private final boolean mIsSummerProgram;
        /**
         * Time taken at the last swapData; the future-due branch of getView measures the countdown
         * from it, not from the live clock.
         */
        private long mNow;
        private boolean mItemClickEnabled = true;
        private DisplayMetrics mMetrics;
        private boolean isSpanishUser = false;

        private final ForegroundColorSpan dueLabelColorSpan = new ForegroundColorSpan(Color.parseColor("#9E093C"));

        public WorkAdapter(Context context, final AdapterView.OnItemClickListener onItemClickListener, String language) {
            mContext = context;
            mInflater =  LayoutInflater.from(context);
            mMetrics = context.getResources().getDisplayMetrics();
            mIsSummerProgram = (LoginUtils.isSelectedClassSummerProgram(context));
            mOnItemClickListener = onItemClickListener;
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag getView sets on the spacer, and the listener
                    // gets a null parent, so the fragment's listener must not touch parent.
                    final int position = (Integer)v.getTag();
                    if (mOnItemClickListener != null && mItemClickEnabled) {
                        mOnItemClickListener.onItemClick(null, v, position, getItemId(position));
                    }
                }
            };
            mLanguage = language;
            isSpanishUser = mLanguage.equalsIgnoreCase("SPANISH");
            // Localized prefix ending in a space, placed in front of the due-date texts.
            DUE = ResourceUtils.getResourceString(context,isSpanishUser,R.string.fragment_work_dashboard_label_due) + " ";
        }

        /**
         * Converts density-independent pixels to pixels using the display metrics taken at
         * construction.
         */
        private float toPx(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMetrics);
        }

        /**
         *
         * @param data - The new carousel data.
         * @return Returns the first time at which a hidden item will start, or 0 if there is none.
         */
        public long swapData(List<AssignableResponse.AssignableData> data) {

            // A null list is treated as empty, so the carousel clears and no refetch is scheduled.
            if (data == null) {
                data = new ArrayList<AssignableResponse.AssignableData>();
            }

            mNow = System.currentTimeMillis();

            //Assessments that have not started or are already past due, and worksheets that have not
            //started, are considered to be stale and are hidden. We return the earliest start time
            //among those yet to start so that the carousel can be fetched again at that point.
            final ArrayList<Long> staleStartTimes = new ArrayList<>();
            long startAt = 0;

            // Summer-program classes keep every item unfiltered, and startAt stays 0.
            if (LoginUtils.isSelectedClassSummerProgram(mContext)) {
                this.data = data;
            } else {
                ArrayList<AssignableResponse.AssignableData> dataTemp = new ArrayList<AssignableResponse.AssignableData>();
                for (AssignableResponse.AssignableData assignableData : data) {
                    // Example with now = 1000: an assessment with start 1500 and due 3000 is
                    // hidden and 1500 is recorded; one with start 500 and due 900 is past due and
                    // dropped without recording; a worksheet with start 800 is shown. Types other
                    // than these two are always shown.
                    if (assignableData.type.equalsIgnoreCase("ASSESSMENT")) {
                        if (mNow > assignableData.startDateTimestamp && mNow < assignableData.dueDateTimestamp) {
                            dataTemp.add(assignableData);
                        } else if (mNow <= assignableData.startDateTimestamp) {
                            //Hide the work and remember when it starts.
                            staleStartTimes.add(assignableData.startDateTimestamp);
                        }
                    } else if (assignableData.type.equalsIgnoreCase("WORKSHEET")) {
                        // A worksheet whose start equals now fails this strict test, so it is
                        // hidden and its start, now, is returned, which gives a refetch delay of
                        // zero.
                        if (mNow > assignableData.startDateTimestamp) {
                            dataTemp.add(assignableData);
                        } else {
                            staleStartTimes.add(assignableData.startDateTimestamp);
                        }
                    } else {
                        dataTemp.add(assignableData);
                    }
                }

                // Sorting ascending puts the earliest hidden start first; with no hidden items
                // startAt stays 0 and the caller schedules nothing.
                Collections.sort(staleStartTimes);
                if (staleStartTimes.size() > 0) {
                    startAt = staleStartTimes.get(0);
                }
                this.data = dataTemp;
            }

            // Makes HListView rebind its cards and show or hide the empty view for the new list.
            notifyDataSetChanged();
            return startAt;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions outside the list give id 0 instead of throwing, which matters because the
            // click path calls this with a position taken from a view tag.
            long id = 0;
            if (i > -1 && i < data.size()) {
                id = data.get(i).id;
            }
            return id;
        }

        public final String DUE;
        private String mLanguage;
        /**
         * Cached in the card's view tag; setTag must run once on each freshly inflated view,
         * because getView casts that tag back without checking.
         */
        private static class ViewHolder {
            TextView source;
            TextView title;
            TextView dueDate;
            TextView dueTime;
            TextView statusAndType;
            ImageView icon;
            ImageView iconSource;
            View spacer;

            public static void setTag(View convertView) {
                ViewHolder holder = new ViewHolder();
                holder.source = (TextView)convertView.findViewById(R.id.source);
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.dueDate = (TextView)convertView.findViewById(R.id.due_date);
                holder.dueTime = (TextView)convertView.findViewById(R.id.due_time);
                holder.statusAndType = (TextView)convertView.findViewById(R.id.status_and_type);
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.iconSource = (ImageView)convertView.findViewById(R.id.icon_source);
                holder.spacer = convertView.findViewById(R.id.spacer);
                convertView.setTag(holder);
            }

            /**
             * Both icon helpers reset the title to four lines, so a recycled card never keeps a
             * different line limit.
             */
            private void showIcon(int src) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(src);
                title.setMaxLines(4);
            }

            private void hideIcon() {
                icon.setVisibility(View.GONE);
                title.setMaxLines(4);
            }
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled view already carries its holder. Every branch below sets the icon,
            // source, due time, status line and due-date visibility, so nothing from the previous
            // card leaks through.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_work_dashboard, null);
                ViewHolder.setTag(convertView);
            }

            final AssignableResponse.AssignableData d = data.get(i);
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(d.getDisplayTitle(mLanguage));
            final String label;
            // The worksheet check comes before the assessment check, and within worksheets
            // amplifier wins over do-over, which wins over plain assignment.
            if (WorkSheet.isWorkSheet(d)) {
                final WorkSheet ws = (WorkSheet)d;
                if (Amplifier.isAmplifier(d)) {
                    holder.showIcon(R.drawable.ic_work_amplifier);
                    label = ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_amplifier);
                } else if (ws.isDoOver()) {
                    holder.showIcon(R.drawable.ic_work_do_over);
                    label = ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_do_over);
                } else {
                    holder.showIcon(R.drawable.ic_work_assignment);
                    label = ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_assignment);
                }
                // Playlist worksheets are labelled as personal work; all other cards are labelled
                // as class work.
                if (ws.isPlayList()) {
                    holder.iconSource.setImageResource(R.drawable.ic_personal_work);
                    holder.source.setText(ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_personal_work));
                } else {
                    holder.iconSource.setImageResource(R.drawable.ic_class_work);
                    holder.source.setText(ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_class_work));
                }
                // The due time is shown only while the due moment is still ahead and the time part
                // is not 11:59PM; otherwise it is hidden but still takes up its space.
                if (System.currentTimeMillis() < d.dueDateTimestamp) {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(d.dueDateTimestamp));
                    // Calendar.HOUR gives the 12-hour clock value from 0 to 11, which becomes the
                    // plural quantity, while dueDateTimePart is the text placed into the string.
                    final int hour = calendar.get(Calendar.HOUR);
                    holder.dueTime.setText(mContext.getResources().getQuantityString(R.plurals.assessment_card_due_at_label, hour, d.dueDateTimePart));
                    holder.dueTime.setVisibility(d.dueDateTimePart.equalsIgnoreCase("11:59PM") ? View.INVISIBLE : View.VISIBLE);
                } else {
                    holder.dueTime.setVisibility(View.INVISIBLE);
                }
            } else if (Assessment.isAssessment(d)) {
                // Assessments always show their due time, even when it has passed, and are always
                // marked as class work.
                holder.showIcon(R.drawable.ic_work_assessment);
                label = ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_assessment);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(d.dueDateTimestamp));
                final int hour = calendar.get(Calendar.HOUR);
                holder.dueTime.setText(mContext.getResources().getQuantityString(R.plurals.assessment_card_due_at_label, hour, d.dueDateTimePart));
                holder.dueTime.setVisibility(View.VISIBLE);
                holder.iconSource.setImageResource(R.drawable.ic_class_work);
                holder.source.setText(ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_class_work));
            } else {
                // Any other work type uses assignment styling with no due time.
                holder.showIcon(R.drawable.ic_work_assignment);
                label = ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_assignment);
                holder.dueTime.setVisibility(View.INVISIBLE);
                holder.iconSource.setImageResource(R.drawable.ic_class_work);
                holder.source.setText(ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_work_dashboard_label_class_work));
            }

            // label is a format string that takes a status word: continue for started or
            // in_review, start for NOT_STARTED, compared case-insensitively. An empty or other
            // status hides the line.
            if (!TextUtils.isEmpty(d.status) &&
                    (d.status.equalsIgnoreCase("started") ||
                            d.status.equalsIgnoreCase("in_review"))) {
                holder.statusAndType.setText(String.format(label, ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_dashboard_label_status_continue)));
                holder.statusAndType.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(d.status) &&
                    (d.status.equalsIgnoreCase("NOT_STARTED"))) {
                holder.statusAndType.setText(String.format(label, ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.fragment_dashboard_label_status_start)));
                holder.statusAndType.setVisibility(View.VISIBLE);
            } else{
                holder.statusAndType.setVisibility(View.GONE);
            }

            // Summer-program cards hide the due date but keep its space.
            if (mIsSummerProgram) {
                holder.dueDate.setVisibility(View.INVISIBLE);
            } else {
                holder.dueDate.setVisibility(View.VISIBLE);
                String dueDate;

                // Due ahead: numDaysInDueDate of 0 gives a countdown from mNow, 1 to 6 gives the
                // in-N-days plural, and anything else gives the server's dueDate text; all of
                // these get the DUE prefix.
                if (d.dueDateTimestamp > mNow) {
                    if (d.numDaysInDueDate == 0) {
                        dueDate = getCustomRemainingTimeString(convertView.getContext(), mNow, d.dueDateTimestamp);
                    } else if (d.numDaysInDueDate >= 1 && d.numDaysInDueDate < 7) {
                        dueDate = mContext.getResources().getQuantityString(R.plurals.fragment_dashboard_card_label_in_days, d.numDaysInDueDate, d.numDaysInDueDate);
                    } else {
                        dueDate = d.dueDate;
                    }
                    dueDate = DUE + dueDate;
                } else {

                    // Already due: less than 24 hours past on the live clock shows the plain
                    // past-due label; otherwise 0 days uses the relative string. Example: due 30
                    // hours ago with numDaysInDueDate -1 takes the last branch with days = 1.
                    long diffDueDate = System.currentTimeMillis() - d.dueDateTimestamp;
                    if ( diffDueDate < TimeUnit.DAYS.toMillis(1)) {
                        dueDate = ResourceUtils.getResourceString(mContext, isSpanishUser, R.string.frag_assignments_completed_report_label_past_due);
                    } else if (d.numDaysInDueDate == 0) {
                        dueDate = getCustomRelativeTimeString(convertView.getContext(), mNow, d.dueDateTimestamp);
                    } else {
                        int days = Math.abs(d.numDaysInDueDate);
                        dueDate = String.format(DUE + mContext.getResources().getQuantityString(R.plurals.fragment_dashboard_card_label_days_past_due, days, days), days);
                    }
                }

                holder.dueDate.setText(dueDate);
            }
            // The spacer is the card's tap target; its tag must be refreshed on each bind, because
            // recycled views change position.
            final View spacer = holder.spacer;
            spacer.setTag(Integer.valueOf(i));
            spacer.setOnClickListener(mOnClickListener);
            return convertView;
        }

        /**
         * Uses the first non-zero unit among days, hours and minutes, with truncating division.
         * Example: 90 minutes gives 0 days and then 1 hour, so the hours-past-due plural with 1.
         * Anything under one minute ends at 0 minutes. Unlike the remaining-time helper, it adds
         * the DUE prefix itself.
         */
        private String getCustomRelativeTimeString(Context context, long now, long time) {
            long diff = now - time;

            Resources resources = context.getResources();

            int stringResId = R.plurals.fragment_dashboard_card_label_days_past_due;
            int numOfDaysHrsMins = (int)(diff / TimeUnit.DAYS.toMillis(1));


            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int)(diff / TimeUnit.HOURS.toMillis(1));
                stringResId = R.plurals.fragment_dashboard_card_label_hours_past_due;
            }

            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int)(diff / TimeUnit.MINUTES.toMillis(1));
                stringResId = R.plurals.fragment_dashboard_card_label_minutes_past_due;
            }

            return String.format(DUE + resources.getQuantityString(stringResId, numOfDaysHrsMins, numOfDaysHrsMins), numOfDaysHrsMins);
        }

        /**
         * Same cascade as the relative helper, with seconds as a last step. Example: 45 seconds
         * left gives 0 days, 0 hours and 0 minutes, then 45 seconds; 1 hour 59 minutes truncates
         * to 1 hour. No prefix here, because getView adds DUE.
         */
        private String getCustomRemainingTimeString(Context context, long now, long time) {

            long diff = time - now;

            Resources resources = context.getResources();
            int stringResId = R.plurals.fragment_dashboard_card_label_in_days;

            int numOfDaysHrsMins = (int)(diff / TimeUnit.DAYS.toMillis(1));

            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int)(diff / TimeUnit.HOURS.toMillis(1));
                stringResId = R.plurals.fragment_dashboard_card_label_in_hours;
            }

            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int)(diff / TimeUnit.MINUTES.toMillis(1));
                stringResId = R.plurals.fragment_dashboard_card_label_in_minutes;
            }

            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int)(diff / TimeUnit.SECONDS.toMillis(1));
                stringResId = R.plurals.fragment_dashboard_card_label_in_seconds;
            }

            return resources.getQuantityString(stringResId, numOfDaysHrsMins, numOfDaysHrsMins);
        }

        /**
         * The flag is read when the click happens, so turning it off during a reload blocks taps
         * on cards still showing from the last load.
         */
        public void setItemClickEnabled(boolean value) {
            this.mItemClickEnabled = value;
        }
    }

    /**
     * Scans in list order without sorting and returns the first index whose due time is in the
     * future, or 0 if there is none. Example: due times past, past, future, future give 2.
     */
    private int getNearestDuePosition(List<AssignableResponse.AssignableData> data) {
        int pos = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < data.size(); i++) {
            AssignableResponse.AssignableData d = data.get(i);
            if (d.dueDateTimestamp > now) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Stores the open-work stats through LoginUtils, then checks that the selected classroom
     * appears among the returned classrooms and shows the invalid-classroom dialog if it does not.
     * Failures are only logged.
     */
    private void updateOpenWorkStats() {
        addRequest(WorkStatsResponse.getWorkStatsRequest(new Response.Listener<WorkStatsResponse>() {
            @Override
            public void onResponse(WorkStatsResponse response) {
                final Context context = getActivity();
                // isAdded is needed because the follow-up shows a dialog, which needs an attached
                // fragment.
                if (context != null && isAdded() && response.isSuccessful()) {
                    if (null != response && null != response.data) {
                        LoginUtils.setOpenWorkStats(context, response.data);

                        final long classroomId = getValidatedSelectedClassroomId();
                        final boolean isValid = isSelectedClassroomValid(context, response.data.classrooms, classroomId);
                        if (!isValid) {
                            showInvalidClassroomDialog();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGE(TAG, "Error in fetching open work stats", error);
            }
        }));
    }

    /**
     * CLASS_UPDATED clears the session and opens login, APP_RESTART restarts the app,
     * REFRESH_SCREEN reloads like a resume, and LOGOUT logs out locally, opens login and finishes
     * this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CLASS_UPDATED_REQ_CODE:
                    LoginUtils.onAuthError(getActivity());
                    ActivityUtils.launchLoginFlow(getActivity(), null);
                    break;

                case APP_RESTART_REQ_CODE:
                    ActivityUtils.restartApp(getActivity());
                    break;

                case CommonKeys.REFRESH_SCREEN:
                    showRefreshProgressWheel();
                    if (mAdapter != null) {
                        mAdapter.setItemClickEnabled(false);
                    }
                    // Set again so that the carousel response from this reload scrolls to the
                    // nearest due card.
                    shouldSelectCard = true;
                    fetchWorksheet();
                    updateOpenWorkStats();
                    break;

                case CommonKeys.LOGOUT:
                    LoginUtils.logoutLocally(getActivity());
                    ActivityUtils.launchLoginFlow(getActivity());
                    getActivity().finish();
                    break;
            }
        }
    }

    /**
     * Hides only the wheel; the retry area and the empty view's own visibility are left as they
     * are.
     */
    private void hideRefreshProgressWheel() {
        //To disable the indeterminate progress bar.
        final View indeterminate = mEmptyView.findViewById(R.id.progress_indeterminate_view);
        indeterminate.setVisibility(View.INVISIBLE);
    }

    /**
     * Forces the empty view on and hides any old message, so the wheel shows even before HListView
     * decides whether the list is empty.
     */
    private void showRefreshProgressWheel() {
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.findViewById(R.id.retry_parent).setVisibility(View.INVISIBLE);
        View indeterminate = mEmptyView.findViewById(R.id.progress_indeterminate_view);
        indeterminate.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a message if there is an error that is retriable.
     * @param errMsg the message shown above the retry button
     */
    public void showRetryIfRequired(String errMsg) {
        // When cards are already showing, an error shows no message and the old cards stay.
        if (mAdapter.isEmpty()) {
            final View emptyView = mEmptyView;
            final View retryParent = emptyView.findViewById(R.id.retry_parent);
            retryParent.setVisibility(View.VISIBLE);
            final View progress = emptyView.findViewById(R.id.progress_indeterminate_view);
            progress.setVisibility(View.INVISIBLE);
            final TextView msg = (TextView) emptyView.findViewById(R.id.msg);
            msg.setText(errMsg);
            View retry = emptyView.findViewById(R.id.button_okay);
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progress.setVisibility(View.VISIBLE);
                    retryParent.setVisibility(View.INVISIBLE);
                    // Waits one second on the progress view before refetching, so the wheel stays
                    // visible briefly before the new request starts.
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchWorksheet();
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Shows a message if there is no work to display.
     */
    private void showEmptyIfRequired() {
        // Shows the no-work message without a retry button and clears the button's listener, so a
        // listener from an earlier error cannot fire again.
        if (mAdapter.isEmpty()) {
            final View emptyView = mEmptyView;
            emptyView.findViewById(R.id.retry_parent).setVisibility(View.VISIBLE);
            emptyView.findViewById(R.id.progress_indeterminate_view).setVisibility(View.INVISIBLE);
            final TextView msg = (TextView) emptyView.findViewById(R.id.msg);
            msg.setText(ResourceUtils.getResourceString(getActivity(),isSpanish,R.string.empty_work_dashboard_msg));
            View retry = emptyView.findViewById(R.id.button_okay);
            retry.setVisibility(View.GONE);
            retry.setOnClickListener(null);
        }
    }

    /**
     * Shows the archived-student message and turns its "web" substring into a link to
     * Urls.getHost(); the text is set plainly first and then replaced with the linked version.
     */
    private void showArchiveMessage() {
        if (mAdapter.isEmpty()) {
            final View emptyView = mEmptyView;
            final View retryParent = emptyView.findViewById(R.id.retry_parent);
            retryParent.setVisibility(View.VISIBLE);
            final View progress = emptyView.findViewById(R.id.progress_indeterminate_view);
            progress.setVisibility(View.INVISIBLE);
            TextView errMessageView = (TextView) emptyView.findViewById(R.id.msg);
            errMessageView.setText(ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.msg_archived_student));
            errMessageView.setVisibility(View.VISIBLE);
            View retry = emptyView.findViewById(R.id.button_okay);
            retry.setVisibility(View.GONE);
            retry.setOnClickListener(null);
            final String msg = ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.msg_archived_student);
            final SpannableString spanWeb = new SpannableString(msg);
            final int startIndex = msg.indexOf("web");
            final int endIndex = startIndex + "web".length();
            spanWeb.setSpan(new URLSpan(Urls.getHost()), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            errMessageView.setText(spanWeb);
            errMessageView.setLinksClickable(true);
            errMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Builds a GET for the Learnosity vendor URL. A successful reply with a non-empty URL is saved
     * to the default shared preferences, through the context passed here, with apply, which writes
     * in the background. Failures are only logged.
     */
    private Request<LearnosityUrlResponse> getLearnosityUrlRequest(final Context context) {
        final String url = Urls.makeUrl("/get_vendor_url/learnosity/android");
        final Response.Listener<LearnosityUrlResponse> listener = new Response.Listener<LearnosityUrlResponse>() {
            @Override
            public void onResponse(LearnosityUrlResponse response) {
                if (response.isSuccessful() && response.data != null && !TextUtils.isEmpty(response.data.vendorUrl)) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("LEARNOSITY_VENDOR_URL_KEY", response.data.vendorUrl).apply();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGE(TAG, "Error fetching Learnosity URL from server " + error.getMessage());
            }
        };
        final Request<LearnosityUrlResponse> req = new GsonRequest<LearnosityUrlResponse>(Request.Method.GET, url, LearnosityUrlResponse.class, null, listener, errorListener);
        return req;
    }

    /**
     * Shape that Gson fills from the reply: a data object holding vendorUrl.
     */
    private class LearnosityUrlResponse extends com.android.tenmarks.communication.responses.Response {
        public LearnosityUrlResponseData data;
    }

    private class LearnosityUrlResponseData extends com.android.tenmarks.communication.responses.Response {
        public String vendorUrl;
    }
}
