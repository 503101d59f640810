package com.android.tenmarks.utils;

import android.content.Context;
import android.os.Build;

import com.android.tenmarks.communication.responses.WorkRecordResponse;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

public class CommonUtils {

    private CommonUtils() {
    }

    public static int getStudentWorkViewsCount(WorkRecordResponse wr) {
        if (wr == null || wr.data == null || wr.data.studentWorkViews == null) {
            return 0;
        }
        return wr.data.studentWorkViews.size();
    }

    /**
     * Math labs run in a Crosswalk web view, which needs Jelly Bean or later.
     */
    public static boolean isMathLabAllowedForDeviceSpecs(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * 20 s timeout instead of Volley's 2.5 s, for slow GETs.
     */
    public static void setCustomizedRetryPolicy(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
