/*
 * Represents an assessment entry and builds its server round trips: a GET start request keyed by
 * id and classroom language, and a GET submit request whose string reply is parsed here for
 * status, message and pointsGained. On a success status it marks itself completed, opens the
 * assignment summary and notifies the caller's RequestStatusListener. Any other status, or a
 * transport error, reaches that listener's onError instead. Its three extra fields are parcelled
 * after the base fields in a fixed order.
 */
package com.android.tenmarks.communication.responses;

import static com.android.tenmarks.utils.LogUtils.LOGE;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.communication.responses.AssignableResponse.AssignableData;
import com.android.tenmarks.communication.responses.AssignableResponse.WorkSheetStart;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.RequestStatusListener;
import com.android.tenmarks.ui.worksheet.state.WorkSheetState;
import com.android.tenmarks.ui.worksheet.type.AssessmentStrategy;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class Assessment extends AssignableData {
    public static final String TYPE = "ASSESSMENT";

    public long assessmentId;
    public String assessmentOwnerType;
    public String assessmentType;

    /**
     * Reads assessmentId, assessmentOwnerType and assessmentType after the base fields, in the
     * same order writeToParcel writes them.
     */
    protected Assessment(Parcel in) {
        super(in);
        assessmentId = in.readLong();
        assessmentOwnerType = in.readString();
        assessmentType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(assessmentId);
        dest.writeString(assessmentOwnerType);
        dest.writeString(assessmentType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both the type string and the runtime class must match; d must not be null, since d.type is
     * read before the instanceof test.
     */
    public static boolean isAssessment(final AssignableData d) {
        if (TYPE.equals(d.type) && d instanceof Assessment) {
            return true;
        }
        return false;
    }

    @Override
    public Request<WorkSheetStart> getStartRequest(Context context, Listener<WorkSheetStart> listener, ErrorListener errorListener) {
        String lang = LoginUtils.getSelectedClassroomLanguageName(context, true);
        // With id 42 the path becomes /assignable/assessment/42/language/<lang>/start, where lang
        // is the name LoginUtils returns for the selected classroom.
        String url = Urls.makeUri(String.format("/assignable/assessment/%s/language/%s/start", Long.toString(id), lang)).toString();

        Request<WorkSheetStart> req = new GsonRequest<WorkSheetStart>(Request.Method.GET, url, WorkSheetStart.class, null, listener, errorListener);

        return req;
    }

    @Override
    public ViewingStrategy getViewingStrategy() {
        return new AssessmentStrategy();
    }

    @Override
    public boolean canBeStarted() {
        return true;
    }

    @Override
    public Request<?> buildSubmitRequest(final Context context, final WorkSheetState ws, final WorkRecordResponse wr, final int totalPoints, final RequestStatusListener listener) {

        // This flag picks the v/1 or v/0 submit path in AssessmentSubmitResponse.
        boolean isSchoolYearBTS16OrAfter = LoginUtils.isSelectedClassroomFromOrAfterBTS16SchoolYear(context);
        String language = LoginUtils.getSelectedClassroomLanguageName(context, true);
        Request<String> req = AssessmentSubmitResponse.getSubmitRequest(isSchoolYearBTS16OrAfter, id, language, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                JsonParser parser = new JsonParser();
                // These defaults apply when the reply lacks a field or fails to parse: an empty
                // status leads to the error branch below, and pointsGained stays 0.
                String status = "";
                String message = "";
                int pointsGained = 0;
                try {
                    JsonObject jsonResponse = parser.parse(response).getAsJsonObject();
                    if (jsonResponse != null) {
                        if (jsonResponse.get("status") != null && !jsonResponse.get("status").isJsonNull()) {
                            status = jsonResponse.get("status").getAsString();
                        }
                        if (jsonResponse.get("message") != null && !jsonResponse.get("message").isJsonNull()) {
                            message = jsonResponse.get("message").getAsString();
                        }
                        // getAsJsonObject casts the member, so a data value that is not an object
                        // throws ClassCastException and skips pointsGained.
                        JsonObject jsonAssessmentData = jsonResponse.getAsJsonObject("data");
                        if (jsonAssessmentData != null && jsonAssessmentData.get("pointsGained") != null) {
                            pointsGained = jsonAssessmentData.get("pointsGained").getAsInt();
                        }
                    }
                } catch (JsonParseException jpex) {
                    // Parse failures are only logged, and fields read before the failure keep
                    // their values, so a reply whose status is success but whose data is not an
                    // object still completes with pointsGained 0.
                    LOGE("Assessment", "Error in parsing assessment submit response, I want to cry ;(", jpex);
                } catch (ClassCastException cce) {
                    LOGE("Assessment", "Assessment submit response, class cast error", cce);
                } catch (IllegalStateException ilse) {
                    LOGE("Assessment", "Assessment submit response is not of type JsonObject", ilse);
                }

                // The status match ignores case; markCompleted runs before the summary launch so
                // the assessment handed to it already reports COMPLETED.
                if (status.equalsIgnoreCase("success")) {
                    markCompleted();
                    ActivityUtils.launchAssignmentSummary(context, Assessment.this, wr, ws, status, totalPoints, pointsGained);
                    listener.onSuccess();
                } else {
                    // The server message, possibly empty, becomes the VolleyError text.
                    listener.onError(new VolleyError(message));
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures skip parsing and go straight to the caller's listener.
                LOGE("Assessment", "Error in Assessment submission: " + error.toString());
                listener.onError(error);
            }
        });
        return req;
    }

    @Override
    public void launchNextActivity(Context context) {
        // Unlike Amplifier, this passes the whole object rather than its id.
        ActivityUtils.launchCarouselData(context, this);
    }

    public static final Parcelable.Creator<Assessment> CREATOR = new Parcelable.Creator<Assessment>() {
        @Override
        public Assessment createFromParcel(Parcel in) {
            return new Assessment(in);
        }

        @Override
        public Assessment[] newArray(int size) {
            return new Assessment[size];
        }
    };
}
