/*
 * Shows the student's dashboard as a horizontal card list of assignable work, with a points
 * counter and an empty view that serves as loading wheel, retry prompt or message. After the
 * fragment resumes, proceedWithPostResume fetches the carousel for the selected classroom and the
 * open-work stats; the response fills WorkAdapter, updates the points label and may pick a
 * starting card. Tapping a card either launches it directly or first sends a start request and
 * launches on success. Item clicks are disabled while a load is in flight and re-enabled when it
 * finishes or fails. A Handler re-fetches the carousel when a filtered-out assessment's start time
 * is reached, and onPause cancels that callback.
 */
package com.android.tenmarks.ui;

import static com.android.tenmarks.utils.LogUtils.LOGD;
import static com.android.tenmarks.utils.LogUtils.LOGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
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
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.WorkSheet;
import com.android.tenmarks.communication.responses.WorkStatsResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.FontUtils;
import com.android.tenmarks.utils.LoginUtils;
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

public class DashboardFragment extends ConnectedFragment {
    private static final int CLASS_UPDATED_REQ_CODE = 521;
    private static final int APP_RESTART_REQ_CODE = 522;
    private static final String TAG = "DashboardFragment";
    private WorkAdapter mAdapter;
    private View mEmptyView;
    /**
     * Stays -1 until the first carousel response arrives, so callers of getTotalPoints can tell
     * "not loaded yet" from zero points.
     */
    private int mTotalPoints = -1;
    /**
     * Taken from the first card background's intrinsic width and used to decide whether the cards
     * overflow the screen.
     */
    private int mListItemWidth; // width of single item in list.
    private Handler mHandler = new Handler();
    /**
     * Lets the list jump to the nearest due card only once per load; it is reset to true when a
     * classroom is chosen and cleared after the first selection or for summer programs.
     */
    private boolean shouldSelectCard = true;

    /**
     * The args bundle is not stored on the fragment, so nothing passed here reaches it.
     */
    public static DashboardFragment createInstance(Bundle args) {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = view.findViewById(android.R.id.empty);

        CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));
        mListItemWidth = getResources().getDrawable(R.drawable.home_bg_one).getIntrinsicWidth();
        mAdapter = new WorkAdapter(getActivity(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cards that cannot be started, or are no longer in the not-started state, open
                // directly; only a startable card that has not started yet needs a start request
                // first.
                final AssignableData assignableData = (AssignableData) mAdapter.getItem(position);
                LOGD(TAG, "assignableData: " + assignableData.title + " state: "
                        + assignableData.status);
                if (!assignableData.canBeStarted() || !assignableData.isNotStarted()) {
                    LOGD(TAG, "Already started, launching questions.");
                    assignableData.launchNextActivity(getActivity());
                } else {
                    LOGD(TAG, "Going to start assignment: " + assignableData.title);
                    startCarouselData(assignableData);
                }
            }
        }, LoginUtils.getSelectedClassroomLanguageName(getActivity(), true));

        HListView hListView = (HListView) view.findViewById(R.id.listView);
        hListView.setEmptyView(mEmptyView);
        hListView.setAdapter(mAdapter);
    }

    /**
     * Shows a modal loader only while attached, because getString needs an attached fragment. On
     * success, or when the server replies with either of the two "already started" messages, the
     * item is marked started and its next screen is launched; any other failure hides the loader
     * and shows the general error.
     */
    private void startCarouselData(final AssignableData data) {
        if (isAdded()) {
            ModalProgress.show(getActivity(), getString(R.string.loader_popup_label_starting),
                    getString(R.string.loader_popup_title));
        }

        addRequest(data.getStartRequest(getActivity(),
                new Response.Listener<AssignableResponse.WorkSheetStart>() {
                            @Override
                            public void onResponse(
                                    AssignableResponse.WorkSheetStart response) {
                                ModalProgress.hide(getActivity());
                                if (response.isSuccessful()) {
                                    LOGD(TAG, "start response successful...");
                                    data.markStarted();
                                    data.launchNextActivity(getActivity());
                                } else {
                                    // These exact server messages mean the work is already
                                    // running, so they are handled like success instead of
                                    // reported as errors.
                                    if ("Worksheet has already been started.".equals(
                                            response.message)
                                            || "Assessment is already started."
                                                    .equals(response.message)) {
                                        LOGD(TAG, "worksheet was already started..");
                                        data.markStarted();
                                        data.launchNextActivity(getActivity());
                                        return;
                                    }
                                    LOGE(TAG, "Error in starting worksheet");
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
        // Cancels a pending timed re-fetch so that fetchWorksheet does not run while the fragment
        // is paused.
        if (mHandler != null) {
            mHandler.removeCallbacks(startAtRunnable);
        }
    }

    @Override
    public void onResume() {
        // Clicks stay disabled and the wheel shows until a fetch path turns them back on; the
        // fetch itself is not started here but by proceedWithPostResume.
        mAdapter.setItemClickEnabled(false);
        showRefreshProgressWheel();
        super.onResume();
    }

    /**
     * Starts both network loads for the screen; both must run after resume because onResume has
     * only prepared the loading state.
     */
    public void proceedWithPostResume() {
        fetchWorksheet();
        updateOpenWorkStats();
    }

    private void fetchWorksheet() {
        final String tag = AssignableResponse.class.getName();

        // A value of -1 means no classroom is selected. In that case no request is sent and the
        // user sees either the archive message or, when classrooms exist, the classroom chooser.
        long childId = LoginUtils.getSelectedClassId(getActivity());
        if (childId == -1) {
            mAdapter.setItemClickEnabled(true);
            hideRefreshProgressWheel();
            if (LoginUtils.isArchivedStudent()) {
                showArchiveMessage();
            } else {
                // If there are classrooms, prompt the user to choose one
                List<Classroom> arrClassrooms = LoginUtils.getAllClassrooms(getActivity());
                // With no classrooms at all, nothing is shown beyond the hidden wheel.
                if (arrClassrooms != null && !arrClassrooms.isEmpty()) {
                    DialogFragment dlg = ClassroomChooserDialog.createInstance(null, false);
                    dlg.show(getFragmentManager(), "ClassChooserDialog");
                }
            }
        } else {
            // Every callback first checks getActivity, because the response can arrive after the
            // fragment has been detached.
            final Request<AssignableResponse> request = AssignableResponse.getCarouselRequest(
                    childId, new Response.Listener<AssignableResponse>() {
                        @Override
                        public void onResponse(AssignableResponse response) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                updatePoints(response.data.pointsAvailable);
                                // swapData returns the start time of the earliest filtered-out
                                // assessment, or 0. The callback is posted with the absolute
                                // distance to now; for example, a start 2 hours ahead gives a
                                // delay of 7,200,000 ms.
                                long timestamp = mAdapter.swapData(response.data.workViews);
                                if (timestamp > 0) {
                                    long millisHour = Math.abs(timestamp - System
                                            .currentTimeMillis());
                                    mHandler.postDelayed(startAtRunnable, millisHour);
                                }
                                mAdapter.setItemClickEnabled(true);
                                hideRefreshProgressWheel();
                                showEmptyIfRequired();
                                if (LoginUtils.isSelectedClassSummerProgram(activity)) {
                                    shouldSelectCard = false;
                                }
                                View view = getView();
                                if (view != null) {
                                    View viewBg = view.findViewById(R.id.dashboard_background);
                                    int count = mAdapter.getCount();
                                    if (viewBg != null) {
                                        // Hides the decorative background once the cards cover the
                                        // screen. For example, 4 cards of 300 px make 1200 px,
                                        // which is wider than a 1080 px view, so the background is
                                        // hidden.
                                        boolean hide = count > 0 && (mListItemWidth * count)
                                                > getView().getWidth();
                                        viewBg.setVisibility(hide ? View.GONE : View.VISIBLE);
                                    }

                                    // Auto-selection needs at least two cards; the flag is cleared
                                    // afterwards so later refreshes keep the user's scroll
                                    // position.
                                    if (count > 1 && shouldSelectCard) {
                                        getHListView()
                                                .setSelection(getNearestDuePosition(response.data.workViews));
                                        shouldSelectCard = false;
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                mAdapter.setItemClickEnabled(true);
                                hideRefreshProgressWheel();
                                // Auth errors are left to handleAuthError; any other error shows a
                                // retry prompt, but only while the list is empty.
                                if (!handleAuthError(error)) {
                                    showRetryIfRequired(getErrorMessage(error));
                                }
                            }
                        }
                    });

            // Tags the request with the response class name so that it can be identified in the
            // request queue.
            request.setTag(tag);
            addRequest(request);
        }
    }

    /**
     * Returns null once the fragment's view is gone.
     */
    private HListView getHListView() {
        View v = getView();
        return v != null ? (HListView) v.findViewById(R.id.listView) : null;
    }

    /**
     * Caches the value for getTotalPoints even when there is no view to show it in.
     */
    private void updatePoints(int points) {
        mTotalPoints = points;
        View view = getView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.num_points);
            textView.setText(String.valueOf(points));
        }
    }

    public int getTotalPoints() {
        return mTotalPoints;
    }

    /**
     * Returns the index of the first item whose due time is still in the future, in list order,
     * and 0 when none is. For example, with due times [past, past, future, future] it returns 2.
     */
    private int getNearestDuePosition(List<AssignableData> data) {
        final long currentTime = System.currentTimeMillis();
        int position = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).dueDateTimestamp > currentTime) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Errors are ignored on purpose. On success, the stats are stored through LoginUtils, and if
     * the selected classroom does not pass the check against the returned classrooms, the
     * invalid-classroom dialog is shown.
     */
    private void updateOpenWorkStats() {
        addRequest(WorkStatsResponse.getWorkStatsRequest(
                new Response.Listener<WorkStatsResponse>() {
                    @Override
                    public void onResponse(WorkStatsResponse response) {
                        Context context = getActivity();
                        // Skips the work when the fragment was detached before the response
                        // arrived.
                        if (context == null || !isAdded()) {
                            return;
                        }
                        if (response == null || !response.isSuccessful() || response.data == null) {
                            return;
                        }
                        LoginUtils.setOpenWorkStats(context, response.data);
                        long classroomId = getValidatedSelectedClassroomId();
                        if (!isSelectedClassroomValid(context, response.data.classrooms,
                                classroomId)) {
                            showInvalidClassroomDialog();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
                ));
    }

    /**
     * Returns true only when the selected classroom id, not -1, is in the response's classroom
     * list. Null response parts give false, while any exception gives true so that a lookup
     * failure does not flag the classroom as invalid.
     */
    private boolean isSelectedClassroomValid(Context context, WorkStatsResponse response) {
        boolean result = false;
        try {
            final long selectedClassroomId = LoginUtils.getSelectedClassId(context);
            if (response != null && response.data != null && response.data.classrooms != null
                    && selectedClassroomId != -1) {
                for (Classroom cr : response.data.classrooms) {
                    if (cr.classroomId == selectedClassroomId) {
                        // This is a valid classroom id.
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception exp) {
            LOGE(TAG, "Error while checking class validity", exp);
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Repeats the onResume and proceedWithPostResume sequence: disable clicks, show
                // the wheel, allow card auto-selection again, then reload both requests.
                case CommonKeys.REFRESH_SCREEN:
                    // A classroom was chosen: reload the dashboard
                    showRefreshProgressWheel();
                    if (mAdapter != null) {
                        mAdapter.setItemClickEnabled(false);
                    }
                    shouldSelectCard = true;
                    fetchWorksheet();
                    updateOpenWorkStats();
                    break;
                case CommonKeys.LOGOUT:
                    // Log out and go back to the login flow
                    LoginUtils.logoutLocally(getActivity());
                    ActivityUtils.launchLoginFlow(getActivity());
                    // Finishes the host activity so that back navigation cannot return to the
                    // dashboard after logout.
                    getActivity().finish();
                    break;
                case CLASS_UPDATED_REQ_CODE:
                    LoginUtils.onAuthError(getActivity());
                    ActivityUtils.launchLoginFlow(getActivity(), null);
                    break;
                case APP_RESTART_REQ_CODE:
                    ActivityUtils.restartApp(getActivity());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides only the wheel; the empty view stays visible and HListView decides when to show it.
     */
    private void hideRefreshProgressWheel() {
        mEmptyView.findViewById(R.id.progressIndeterminateView).setVisibility(View.INVISIBLE);
    }

    /**
     * Also hides the retry area so that the wheel does not overlap a stale message.
     */
    private void showRefreshProgressWheel() {
        View content = mEmptyView;
        content.setVisibility(View.VISIBLE);
        content.findViewById(R.id.retryParent).setVisibility(View.INVISIBLE);
        View progress = content.findViewById(R.id.progressIndeterminateView);
        progress.setVisibility(View.VISIBLE);
    }

    public void showRetryIfRequired(String text) {
        // Only changes the empty view when there are no cards; with cards on screen a failed
        // refresh stays silent.
        if (mAdapter.isEmpty()) {
            final View content = mEmptyView;

            final View retryParent = content.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);

            final View progress = content.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            TextView msg = (TextView) content.findViewById(R.id.msg);
            msg.setText(text);
            View retry = content.findViewById(R.id.button1);
            retry.setVisibility(View.VISIBLE);

            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progress.setVisibility(View.VISIBLE);
                    retryParent.setVisibility(View.INVISIBLE);
                    // Waits 1000 ms after the click before fetching, so the wheel is visible
                    // before the request goes out.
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

    private void showEmptyIfRequired() {
        // Shows the empty-dashboard text with the retry button removed; its listener is cleared so
        // that a hidden button cannot trigger a fetch.
        if (mAdapter.isEmpty()) {
            final View content = mEmptyView;

            final View retryParent = content.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);

            final View progress = content.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            TextView msg = (TextView) content.findViewById(R.id.msg);
            msg.setText(R.string.empty_dashboard_msg);
            View retry = content.findViewById(R.id.button1);
            retry.setVisibility(View.GONE);

            retry.setOnClickListener(null);
        }
    }

    /**
     * Shows the archived-student text without a retry button, then turns the first occurrence of
     * "web" in it into a link to Urls.getHost. LinkMovementMethod is needed to make that span
     * clickable.
     */
    private void showArchiveMessage() {
        if (mAdapter.isEmpty()) {
            final View content = mEmptyView;
            final View retryParent = content.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);

            final View progress = content.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            TextView msg = (TextView) content.findViewById(R.id.msg);
            msg.setText(R.string.msg_archived_student);
            msg.setVisibility(View.VISIBLE);

            View retry = content.findViewById(R.id.button1);
            retry.setVisibility(View.GONE);
            retry.setOnClickListener(null);

            String text = getString(R.string.msg_archived_student);
            SpannableString spanned = new SpannableString(text);
            int indexStart = text.indexOf("web");
            int indexEnd = indexStart + "web".length();
            spanned.setSpan(new URLSpan(Urls.getHost()), indexStart, indexEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msg.setText(spanned);
            msg.setLinksClickable(true);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Binds AssignableData items to cards: swapData filters and stores the list, getView builds
     * each card's title, label, status, due text and staggered margins, and click events go
     * through one shared listener gated by mItemClickEnabled.
     */
    private static class WorkAdapter extends BaseAdapter {
        /**
         * Card backgrounds are cycled by position: with eight entries, position 9 uses
         * home_bg_two.
         */
        private static final int[] ids = new int[] {
                R.drawable.home_bg_one, R.drawable.home_bg_two,
                R.drawable.home_bg_three, R.drawable.home_bg_four, R.drawable.home_bg_five,
                R.drawable.home_bg_six, R.drawable.home_bg_seven, R.drawable.home_bg_eight
        };
        public static final String DUE = "DUE: ";
        /**
         * These static fields are rewritten by every constructor call, so all adapter instances
         * share the values from the last one built.
         */
        private static float[] topMargins;
        private static float mTopMargin;
        private static float mBottomMargin;
        /**
         * Card top and bottom margins add up to this amount plus mBottomMargin. For position 1,
         * top is 31 dp and bottom is mBottomMargin plus 29 dp, so the total stays mBottomMargin
         * plus 60 dp.
         */
        private static float TOTAL_TOP_BOTTOM_SPACING;
        public List<AssignableData> data = new ArrayList<AssignableData>();
        private DisplayMetrics mMetrics;
        private final Context mContext;
        private final AdapterView.OnItemClickListener mOnItemClickListener;
        private final LayoutInflater mInflater;
        private final View.OnClickListener mOnClickListener;
        private final boolean mIsSummerProgram;
        /**
         * Captured in swapData so that every card is compared with the same "now", not with the
         * time each card is drawn.
         */
        private long mNow;
        /**
         * Checked by mOnClickListener; the fragment turns it off while a load is in flight.
         */
        private boolean mItemClickEnabled = true;
        private final ForegroundColorSpan colorSpan;
        private final String labelAmplifierFor;
        private final int titleTextSize;
        private final int labelAmplifierForTextSize;
        private String mLanguage;
        private final Typeface proximaReg;

        public WorkAdapter(final Context context,
                final AdapterView.OnItemClickListener onItemClickListener,
                String language) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mMetrics = context.getResources().getDisplayMetrics();
            TOTAL_TOP_BOTTOM_SPACING = toPx(60);
            topMargins = new float[] {
                    toPx(16), toPx(31), toPx(43), toPx(5)
            };

            Resources resources = context.getResources();
            mTopMargin = 0;
            mBottomMargin = resources.getDimension(R.dimen.dashboard_flag_jamming_height);

            mIsSummerProgram = LoginUtils.isSelectedClassSummerProgram(context);
            mOnItemClickListener = onItemClickListener;
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag that getView sets on the spacer; the parent
                    // is passed as null because the click comes from a child view, not from the
                    // list.
                    int position = (Integer) v.getTag();
                    if (mOnItemClickListener != null && mItemClickEnabled) {
                        mOnItemClickListener.onItemClick(null, v, position, getItemId(position));
                    }
                }
            };

            colorSpan = new ForegroundColorSpan(Color.parseColor("#9E093C"));
            labelAmplifierFor = mContext
                    .getString(R.string.fragment_dashboard_label_amplifier_for);

            titleTextSize = (int) resources
                    .getDimension(R.dimen.dashboard_worksheet_title_text_size);
            labelAmplifierForTextSize = (int) resources
                    .getDimension(R.dimen.dashboard_worksheet_label_amplifier_for_text_size);
            // Chooses the light font when the resource value is below 20 and the regular font
            // otherwise.
            int fontNameLength = resources
                    .getInteger(R.integer.dashboard_title_font_name_length);
            proximaReg = FontUtils.getFonts(mContext,
                    fontNameLength < 20 ? "proxima_nova_light.ttf"
                            : "proxima_nova_regular.ttf");
            mLanguage = language;
        }

        /**
         * Converts dp to pixels with the display metrics; at a density of 2.0, 60 dp gives 120 px.
         */
        private float toPx(int dp) {
            return TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMetrics);
        }

        /**
         * A null list is treated as empty. For summer-program classes, every item is kept in its
         * given order. Otherwise, assessments are kept only while now is strictly between their
         * start and due times; the others are dropped, and the earliest start time among them is
         * returned. The return value is 0 when no assessment was dropped.
         */
        public long swapData(List<AssignableData> data) {

            if (data == null) {
                data = new ArrayList<AssignableData>();
            }
            mNow = System.currentTimeMillis();
            long timestamp = 0;
            if (LoginUtils.isSelectedClassSummerProgram(mContext)) {
                this.data = data;
            } else {
                ArrayList<AssignableData> arrData = new ArrayList<AssignableData>();
                ArrayList<Long> arrAbandoned = new ArrayList<Long>();
                for (AssignableData asgnData : data) {
                    if (asgnData.type.equalsIgnoreCase("ASSESSMENT")) {
                        LOGD(TAG, "Assessment " + asgnData.title + " starts: "
                                + asgnData.startDateTimestamp
                                + " ends "
                                + asgnData.dueDateTimestamp);
                        if (mNow > asgnData.startDateTimestamp
                                && mNow < asgnData.dueDateTimestamp) {
                            arrData.add(asgnData);
                        } else {
                            // Assessment has not started or Assessment has
                            // expired.
                            arrAbandoned.add(asgnData.startDateTimestamp);
                        }
                    } else {
                        arrData.add(asgnData);
                    }
                }
                // Sorting ascending puts the earliest start time first.
                Collections.sort(arrAbandoned);
                if (arrAbandoned.size() > 0) {
                    timestamp = arrAbandoned.get(0);
                }
                this.data = arrData;
            }
            notifyDataSetChanged();
            return timestamp;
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
            // Out-of-range positions give 0 instead of throwing.
            return i > -1 && i < data.size() ? data.get(i).id : 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_work, null);
                // The ViewHolder is attached only when a new row is inflated; recycled rows reuse
                // theirs.
                ViewHolder.setTag(convertView);
            }
            AssignableData d = data.get(i);
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            if (WorkSheet.isWorkSheet(d) && Amplifier.isAmplifier(d)) {
                // Builds a two-line title with the label on the first line. If the label is 13
                // characters long, it gets the smaller size over [0, 13), the newline at index 13
                // is skipped, and the title size covers index 14 to the end. The custom typeface
                // then covers all of it.
                SpannableStringBuilder ssb = new SpannableStringBuilder(
                        labelAmplifierFor + "\n" + d.getDisplayTitle(mLanguage));
                int lenPart = labelAmplifierFor.length();
                int lenWhole = ssb.length();

                // Label amplifier for
                ssb.setSpan(new AbsoluteSizeSpan(labelAmplifierForTextSize, false), 0,
                        lenPart, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // Title of amplifier.
                ssb.setSpan(new AbsoluteSizeSpan(titleTextSize, false), lenPart + 1,
                        lenWhole, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Make it regular.
                TypefaceSpan regularSpan = new CustomTypefaceSpan("", proximaReg);
                ssb.setSpan(regularSpan, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                holder.title.setText(ssb);
            } else {
                holder.title.setText(d.getDisplayTitle(mLanguage));
            }

            String dueDateString;
            String dashboardCardLabel;
            if (WorkSheet.isWorkSheet(d)) {
                // The cast relies on the isWorkSheet check above.
                WorkSheet worksheet = (WorkSheet) d;
                if (Amplifier.isAmplifier(d)) {
                    holder.showIcon(R.drawable.ic_home_amplifier);
                    dashboardCardLabel = mContext
                            .getString(R.string.fragment_dashboard_label_amplifier);
                } else {
                    if (worksheet.isDoOver()) {
                        holder.showIcon(R.drawable.ic_home_do_over);
                        dashboardCardLabel = mContext
                                .getString(R.string.fragment_dashboard_label_do_over);
                    } else if (worksheet.isPlayList()) {
                        holder.showIcon(R.drawable.ic_home_assignment);
                        dashboardCardLabel = mContext
                                .getString(R.string.fragment_dashboard_label_personal_assignment);
                    } else {
                        holder.showIcon(R.drawable.ic_home_assignment);
                        holder.type
                                .setText(mContext
                                        .getString(R.string.fragment_dashboard_label_class_assignment));
                        dashboardCardLabel = mContext
                                .getString(R.string.fragment_dashboard_label_class_assignment);
                    }
                }
                // Only assessments show a due time; for every other type the view is hidden,
                // because recycled rows may still show it.
                holder.dueTime.setVisibility(View.GONE);
            } else if (Assessment.isAssessment(d)) {
                holder.showIcon(R.drawable.ic_home_assessment);
                dashboardCardLabel = mContext
                        .getString(R.string.fragment_dashboard_label_assessment);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(d.dueDateTimestamp));
                // Calendar.HOUR is the 0–11 hour of the due time and only chooses the plural form;
                // the text shown comes from dueDateTimePart.
                int hours = calendar.get(Calendar.HOUR);
                holder.dueTime
                        .setText(mContext
                                .getResources()
                                .getQuantityString(R.plurals.assessment_card_due_at_label, hours,
                                        d.dueDateTimePart));
                holder.dueTime.setVisibility(View.VISIBLE);
            } else {
                holder.showIcon(R.drawable.ic_home_assignment);
                dashboardCardLabel = d.type;
                holder.dueTime.setVisibility(View.GONE);
            }
            holder.type.setText(dashboardCardLabel);
            // Amplifier cards already carry their label in the title, so the type line is hidden
            // for them.
            holder.type.setVisibility(Amplifier.isAmplifier(d) ? View.GONE : View.VISIBLE);

            // "started" and "in_review" show the continue label, "NOT_STARTED" shows the start
            // label, and any other or empty status hides it; all comparisons ignore case.
            if (TextUtils.isEmpty(d.status) ||
                    (!d.status.equalsIgnoreCase("started")
                            && !d.status.equalsIgnoreCase("in_review"))) {
                if (!TextUtils.isEmpty(d.status) && d.status
                        .equalsIgnoreCase("NOT_STARTED")) {
                    holder.status.setText(mContext
                            .getString(R.string.fragment_dashboard_label_status_start));
                    holder.status.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                holder.status.setText(mContext
                        .getString(R.string.fragment_dashboard_label_status_continue));
                holder.status.setVisibility(View.VISIBLE);
            }

            // INVISIBLE keeps the due-date space for summer programs, so card layout stays the
            // same.
            holder.background.setImageResource(ids[i % ids.length]);
            if (mIsSummerProgram) {
                holder.dueDate.setVisibility(View.INVISIBLE);
            } else {
                holder.dueDate.setVisibility(View.VISIBLE);
                if (d.dueDateTimestamp > mNow) {
                    // Future due dates: for 0 days, a countdown in the largest non-zero unit is
                    // shown; for 1 to 6 days, "in N days"; otherwise, the server's dueDate text.
                    // Each gets the DUE prefix afterwards.
                    if (d.numDaysInDueDate == 0) {
                        dueDateString = getCustomRemainingTimeString(convertView.getContext(),
                                mNow, d.dueDateTimestamp);
                    } else if (d.numDaysInDueDate >= 1 && d.numDaysInDueDate < 7) {
                        dueDateString = mContext
                                .getResources()
                                .getQuantityString(
                                        R.plurals.fragment_dashboard_card_label_in_days,
                                        d.numDaysInDueDate, d.numDaysInDueDate);
                    } else {
                        dueDateString = d.dueDate;
                    }
                    dueDateString = DUE + dueDateString;
                } else {
                    // Past due dates: for 0 days, the relative helper adds its own DUE prefix;
                    // otherwise the absolute day count is used, so -3 becomes 3 days past due.
                    if (d.numDaysInDueDate == 0) {
                        dueDateString = getCustomRelativeTimeString(convertView.getContext(), mNow,
                                d.dueDateTimestamp);
                    } else {
                        int due = Math.abs(d.numDaysInDueDate);
                        dueDateString = mContext
                                .getResources()
                                .getQuantityString(
                                        R.plurals.fragment_dashboard_card_label_days_past_due, due,
                                        due);
                        dueDateString = String.format(DUE + dueDateString, due);
                    }
                }
                SpannableString spannable = new SpannableString(dueDateString);
                // Colors only the DUE prefix (its 5 characters). Every branch above puts that
                // prefix at the start.
                spannable.setSpan(colorSpan, 0, DUE.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.dueDate.setText(spannable);
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.spacer
                    .getLayoutParams();
            // Margins cycle through four offsets by position, so positions 0 to 3 get 16, 31, 43
            // and 5 dp on top, and position 4 starts over.
            float topMargin = topMargins[i % topMargins.length];
            params.topMargin = (int) (mTopMargin + topMargin);
            params.bottomMargin = (int) (mBottomMargin + TOTAL_TOP_BOTTOM_SPACING - topMargin);
            // Before the first layout, the background has no measured width. The width update is
            // posted so it runs after measurement: a 300 px background at density 2.0 gives a
            // spacer 150 px wide.
            if (holder.background.getMeasuredWidth() == 0) {
                final ViewGroup.MarginLayoutParams finalParams = params;
                holder.background.post(new Runnable() {
                    @Override
                    public void run() {
                        finalParams.width = holder.background.getMeasuredWidth()
                                - (int) toPx(75);
                        holder.spacer.requestLayout();
                    }
                });
            }
            // Stores the position for mOnClickListener; it must be reset on each bind because rows
            // are recycled.
            holder.spacer.setTag(i);
            holder.spacer.setOnClickListener(mOnClickListener);
            return convertView;
        }

        /**
         * Picks the largest whole unit of the elapsed time: days, then hours, then minutes. For
         * example, 90 minutes past due gives 0 days, so 1 hour. Below one minute the count ends up
         * 0 with the minutes form.
         */
        private String getCustomRelativeTimeString(Context context, long now, long time) {
            final long diff = now - time;
            Resources res = context.getResources();
            int numOfDaysHrsMins;
            int stringResId = R.plurals.fragment_dashboard_card_label_days_past_due;
            numOfDaysHrsMins = (int) (diff / DateUtils.DAY_IN_MILLIS);
            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int) (diff / DateUtils.HOUR_IN_MILLIS);
                stringResId = R.plurals.fragment_dashboard_card_label_hours_past_due;
            }
            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int) (diff / DateUtils.MINUTE_IN_MILLIS);
                stringResId = R.plurals.fragment_dashboard_card_label_minutes_past_due;
            }
            String s = res.getQuantityString(stringResId, numOfDaysHrsMins, numOfDaysHrsMins);
            // The plural resources appear to hold a format placeholder, so the count is formatted
            // in once more after the DUE prefix is added.
            s = String.format(DUE + s, numOfDaysHrsMins);
            return s;
        }

        /**
         * Same cascade as the past-due helper, with seconds as the last unit. For example, 45
         * seconds left gives 0 days, 0 hours and 0 minutes, so 45 seconds. No DUE prefix is added
         * here; getView adds it.
         */
        private String getCustomRemainingTimeString(Context context, long now, long time) {
            final long diff = time - now;
            Resources res = context.getResources();
            int numOfDaysHrsMins;
            int stringResId = R.plurals.fragment_dashboard_card_label_in_days;
            numOfDaysHrsMins = (int) (diff / DateUtils.DAY_IN_MILLIS);
            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int) (diff / DateUtils.HOUR_IN_MILLIS);
                stringResId = R.plurals.fragment_dashboard_card_label_in_hours;
            }
            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int) (diff / DateUtils.MINUTE_IN_MILLIS);
                stringResId = R.plurals.fragment_dashboard_card_label_in_minutes;
            }
            if (numOfDaysHrsMins == 0) {
                numOfDaysHrsMins = (int) (diff / DateUtils.SECOND_IN_MILLIS);
                stringResId = R.plurals.fragment_dashboard_card_label_in_seconds;
            }
            return res.getQuantityString(stringResId, numOfDaysHrsMins, numOfDaysHrsMins);
        }

        public void setItemClickEnabled(boolean value) {
            mItemClickEnabled = value;
        }

        private static class ViewHolder {
            TextView title;
            TextView dueDate;
            TextView dueTime;
            TextView type;
            TextView status;
            ImageView icon;
            ImageView background;
            View spacer;

            /**
             * Looks up every child view once per inflated row and stores the holder as the row's
             * tag.
             */
            public static void setTag(View convertView) {
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.dueDate = (TextView) convertView.findViewById(R.id.dueDate);
                holder.dueTime = (TextView) convertView.findViewById(R.id.dueTime);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.background = (ImageView) convertView.findViewById(R.id.background);
                holder.spacer = convertView.findViewById(R.id.spacer);

                convertView.setTag(holder);
            }

            /**
             * Both showIcon and hideIcon set the title to 4 lines at most, so the icon state does
             * not change the title height limit.
             */
            private void showIcon(int res) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(res);
                title.setMaxLines(4);
            }

            @SuppressWarnings("unused")
            private void hideIcon() {
                icon.setVisibility(View.GONE);
                title.setMaxLines(4);
            }
        }

        /**
         * TypefaceSpan normally looks fonts up by family name; this subclass applies a loaded
         * Typeface object instead. It sets it in both the draw and measure passes so that measured
         * widths match the drawn text.
         */
        private static class CustomTypefaceSpan extends TypefaceSpan {
            private final Typeface newTypeface;

            public CustomTypefaceSpan(String family, Typeface type) {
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
    }

    /**
     * Posted from the carousel response to reload the cards when an assessment's start time comes;
     * onPause removes it.
     */
    private Runnable startAtRunnable = new Runnable() {
        @Override
        public void run() {
            fetchWorksheet();
        }
    };
}
