/*
 * Rewrites the submit arguments in place before calling the parent's onCreate, so the keys written
 * here are already in the Bundle when the parent's setup runs. It keeps the points balance from
 * before the submit and the points gained, and writes their sum into the points field once the
 * parent's view exists.
 */
package com.android.tenmarks.ui;

import static com.android.tenmarks.utils.LogUtils.LOGD;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.Assessment;
import com.android.tenmarks.communication.responses.AssignableResponse;
import com.android.tenmarks.utils.LoginUtils;

/**
 * Summary shown right after a submit. It maps the submit arguments onto the completed-summary
 * screen and shows the new points balance with the points just gained.
 */
public class AssignmentSummaryLookoutFragment extends CompletedAssignableSummaryLookoutFragment {
    private static final String TAG = "AssignmentSummaryLookoutFragment";

    private int mTotalPoints;
    private int mPointsGained;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AssignableResponse.AssignableData data = AssignableResponse.AssignableData.get(args);
        args.putString("title", data.getDisplayTitle(
                LoginUtils.getSelectedClassroomLanguageName(getActivity(), true)));
        args.putLong("assignableId", data.assignableId);
        args.putString("assignableType", Assessment.isAssessment(data) ? "assessment" : "assignment");
        // Absent keys read as 0, which also hides the gain suffix.
        mTotalPoints = args.getInt("total_points");
        mPointsGained = args.getInt("points_gained");
        LOGD(TAG, "submit status " + args.getString("submit_response_status")
                + ", points gained " + mPointsGained);
        // Called last on purpose: moving it above the puts would make the parent read the Bundle
        // before it is rewritten.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView numPoints = (TextView) view.findViewById(R.id.num_points);
        // As in the parent, points show only in the newer layout.
        if (numPoints != null && LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(getActivity())) {
            // E.g. 120 total and 15 gained shows "135 (+15)"; with 0 gained it shows just "120".
            numPoints.setText((mTotalPoints + mPointsGained)
                    + (mPointsGained > 0 ? " (+" + mPointsGained + ")" : ""));
        }
    }
}
