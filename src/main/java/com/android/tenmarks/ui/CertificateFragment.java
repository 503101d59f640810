/*
 * Shows the certificates the student has earned as a horizontal list, newest first, with a count
 * in the title and, for the newer layout, a points figure. onCreateView chooses one of two layouts
 * by whether the selected classroom is from the BTS16 school year or later, and stores that answer
 * in a field that requestPointsAtHand and updatePoints both check. Each onResume sends the
 * certificate request and, for the newer layout, the points request through addRequest.
 * Certificate responses reach setAdapter, which sorts them, updates the title and then shows
 * either the empty message or the all-classes label. An error that handleAuthError does not report
 * as handled shows a retry panel, and pressing retry refetches after one second.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.communication.responses.Certificate;
import com.android.tenmarks.communication.responses.CertificatesResponse;
import com.android.tenmarks.communication.responses.Classroom;
import com.android.tenmarks.communication.responses.PointsAvailableResponse;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.CommonKeys;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CertificateFragment extends ConnectedFragment {
    private CertificateAdapter mAdapter;
    private HListView mHListView;
    private View mEmptyView;
    private TextView mTitle;
    private TextView mAllClassesLabel;
    /**
     * Set in onCreateView and false until then. It decides both the layout and whether points are
     * requested and shown.
     */
    private boolean isSchoolYearBTS16OrAfter = false;
    
    public static CertificateFragment newInstance(Bundle args) {
        final CertificateFragment fragment = new CertificateFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Read before inflating because the layout depends on it. updatePoints looks up num_points
        // with a null check, so a layout without that view causes no error.
        isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity());
        // Inflated with a null root, so the view is not attached here. The fragment manager
        // attaches the returned view.
        final View view = inflater.inflate(isSchoolYearBTS16OrAfter ? R.layout.fragment_certificates_dashboard : R.layout.fragment_certificate,
                null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));
        mTitle = (TextView) view.findViewById(R.id.title);
        // The title starts with an empty count argument. setAdapter fills in "(n)" once
        // certificates arrive.
        mTitle.setText(getString(R.string.certificate_title, ""));
        mAdapter = new CertificateAdapter(getActivity());
        mEmptyView = view.findViewById(android.R.id.empty);
        mAllClassesLabel = (TextView)view.findViewById(R.id.all_classes);
        HListView listView = (HListView)view.findViewById(R.id.listView);
        mHListView = listView;
        // The empty view is shown while the adapter has no items. It also holds the loading
        // indicator, the message and the retry button used below.
        listView.setEmptyView(mEmptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                // The position indexes the adapter's current sorted list, so the certificate
                // opened matches the row that was tapped.
                ActivityUtils.launchFullCertificate(getActivity(), (Certificate)mAdapter.getItem(postion));
            }
        });
    }
    
    /**
     * True only with two or more classrooms. A null list or a single classroom gives false.
     */
    boolean isEnrolledInMoreClasses() {
        List<Classroom> classrooms = LoginUtils.getAllClassrooms(getActivity());
        return (classrooms != null && classrooms.size() > 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Both requests are sent on every resume, so coming back to the screen reloads the list
        // and the points.
        fetchCertificates();
        requestPointsAtHand();
    }

    public void showRetryIfRequired(final String errMessage) {
        // Acts only while no certificates are listed. An error that arrives after items are shown
        // leaves the list as it is.
        if (mAdapter.isEmpty()) {
            final View emptyView = mEmptyView;
            final View retryParent = emptyView.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);

            final View progress = emptyView.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            final TextView msg = ((TextView) emptyView.findViewById(R.id.msg));
            msg.setText(errMessage);

            final View retry = emptyView.findViewById(R.id.button1);
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Retry brings back the spinner, hides the message panel and runs the fetch
                    // one second later through postDelayed on the progress view.
                    progress.setVisibility(View.VISIBLE);
                    retryParent.setVisibility(View.INVISIBLE);
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchCertificates();
                        }
                    }, 1000);
                }
            });
        }
    }

    private void fetchCertificates() {
        // Both callbacks hide any modal progress first. Success fills the list. Failure shows the
        // retry panel with the error text, unless handleAuthError returns true.
        addRequest(CertificatesResponse.getRequest(new Response.Listener<CertificatesResponse>() {

            @Override
            public void onResponse(CertificatesResponse response) {
                hideProgressWheel();
                setAdapter(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressWheel();
                if (!handleAuthError(error)) {
                    showRetryIfRequired(getErrorMessage(error));
                }
            }
        }));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outer switch is on resultCode and the inner one on requestCode, so only RESULT_OK
        // results do anything.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case CommonKeys.REFRESH_SCREEN:
                        // REFRESH_SCREEN shows a modal progress only while the fragment is
                        // attached, then refetches. The fetch callbacks hide that progress again.
                        if (isAdded()) {
                            showProgressWheel(getString(R.string.loader_popup_label_refreshing),
                                    getString(R.string.loader_popup_title));
                        }
                        fetchCertificates();
                        break;
                    case CommonKeys.LOGOUT:
                        // LOGOUT clears the local login, starts the login flow and finishes the
                        // host activity. It is the last case, so falling out of it ends the inner
                        // switch.
                        LoginUtils.logoutLocally(getActivity());
                        ActivityUtils.launchLoginFlow(getActivity());
                        getActivity().finish();
                }
                break;
        }
    }

    private void showProgressWheel(String title, String message) {
        ModalProgress.show(getActivity(), title, message);
    }

    private void hideProgressWheel() {
        final FragmentActivity context = getActivity();
        // getActivity returns null once the fragment is detached, so a response that arrives after
        // that skips ModalProgress.hide.
        if (context != null) {
            ModalProgress.hide(context);
        }
    }

    private void setAdapter(CertificatesResponse response) {
        final View view = getView();
        // Nothing happens when the view is gone, so responses that arrive after the view is
        // destroyed are dropped.
        if (view != null) {
            final HListView mHListView = this.mHListView;
            final CertificateAdapter adapter = this.mAdapter;

            if (response != null && response.data != null) {
                // Sorts newest first by comparing rhs to lhs. For example, completedAt values of
                // 2000 and 5000 ms put 5000 before 2000. Comparing Dates built from milliseconds
                // gives the same order as comparing the longs.
                Collections.sort(response.data, new Comparator<Certificate>() {
                    @Override
                    public int compare(Certificate lhs, Certificate rhs) {
                        Date lhd = new Date(lhs.completedAt);
                        Date rhd = new Date(rhs.completedAt);
                        return rhd.compareTo(lhd);
                    }
                });
            }
            // A null response or null data becomes an empty list, so the adapter never holds null
            // and the empty message appears.
            adapter.setEarnedCertificates(response != null && response.data != null
                    ? response.data : new ArrayList<Certificate>());
            // The count comes from the adapter after the update. Three certificates pass "(3)" as
            // the format argument.
            mTitle.setText(getString(R.string.certificate_title, "(" + adapter.getCount() + ")"));
            showEmptyIfRequired();
        }
    }

    private void showEmptyIfRequired() {
        // When the list is empty, this shows the no-certificates message, hides the retry button
        // and clears its listener, so a retry wired by an earlier error cannot fire. When it is
        // not empty, the all-classes label is shown for users in more than one class. Nothing in
        // this method hides that label again.
        if (mAdapter.isEmpty()) {
            final View emptyView = mEmptyView;
            final View retryParent = emptyView.findViewById(R.id.retryParent);
            retryParent.setVisibility(View.VISIBLE);

            final View progress = emptyView.findViewById(R.id.progressIndeterminateView);
            progress.setVisibility(View.INVISIBLE);

            ((TextView) emptyView.findViewById(R.id.msg)).setText(R.string.empty_certificate_msg);
            final View retry = emptyView.findViewById(R.id.button1);
            retry.setVisibility(View.GONE);
            retry.setOnClickListener(null);
        } else {
            if (isEnrolledInMoreClasses()) {
                mAllClassesLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds whatever list setEarnedCertificates last assigned, not a copy, and replaces it whole
     * on each call.
     */
    private static class CertificateAdapter extends BaseAdapter {

        private List<Certificate> mArrCertificates = new ArrayList<Certificate>();
        private final LayoutInflater mInflater;
        private final Context mContext;

        public CertificateAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setEarnedCertificates(List<Certificate> earnedCertificates) {
            mArrCertificates = earnedCertificates;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mArrCertificates.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrCertificates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not a certificate id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in. Its ViewHolder is
            // attached once and then travels with the view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_certificate, null);
                ViewHolder.setTag(convertView);
            }
            final Certificate certificate = mArrCertificates.get(position);
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(certificate.title);
            // With SECOND_IN_MILLIS as the minimum resolution and WEEK_IN_MILLIS as the
            // transition, times within the last week show as relative text and older times as a
            // date.
            holder.date.setText(android.text.format.DateUtils.getRelativeDateTimeString(
                    mContext,
                    certificate.completedAt,
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0).toString());
            holder.grade.setText(certificate.classroomName);

            return convertView;
        }

        /**
         * Caches the three text views of a row, so getView does not search the row each time it
         * binds.
         */
        private static class ViewHolder {
            TextView title;
            TextView date;
            TextView grade;

            public static void setTag(View convertView) {
                final ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.grade = (TextView) convertView.findViewById(R.id.grade);
                convertView.setTag(holder);
            }
        }
    }
    
    /**
     * Runs only for the newer layout. A successful response updates the count. An error goes to
     * the same retry path as certificates, which shows only while the list is empty, and it is
     * skipped once the fragment is detached.
     */
    private void requestPointsAtHand() {
        if (isSchoolYearBTS16OrAfter) {
            addRequest(PointsAvailableResponse.getPointsAvailableRequest(new Response.Listener<PointsAvailableResponse>() {
                @Override
                public void onResponse(PointsAvailableResponse response) {
                    if (response != null && response.isSuccessful()) {
                        updatePoints(response.data);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FragmentActivity context = getActivity();
                    if (context != null) {
                        if (!handleAuthError(error)) {
                            showRetryIfRequired(getErrorMessage(error));
                        }
                    }
                }
            }
            ));
        }
    }

    private void updatePoints(int points) {
        // Guarded by the layout flag and by null checks on the view and on num_points.
        if (isSchoolYearBTS16OrAfter) {
            View parentView = getView();
            if (parentView != null) {
                final TextView numPointsView = (TextView) parentView.findViewById(R.id.num_points);
                if (numPointsView != null) {
                    numPointsView.setText(String.valueOf(points));
                }
            }
        }
    }
}
