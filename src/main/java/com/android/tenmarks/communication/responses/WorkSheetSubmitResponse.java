/*
 * Parcelable server response for submitting a worksheet, with a nested record of the graded
 * result: counts of questions, correct and partly correct answers, score, hints, videos, time
 * spent and points gained. getWorkSheetSubmitRequest builds the Volley GET request, and
 * GsonRequest parses its JSON body into this class before handing it to the listener. The parsed
 * response can then be stored in a Bundle with putSelf and read back with get. Both steps go
 * through the Parcel constructor and writeToParcel pair of the outer and nested classes.
 */
package com.android.tenmarks.communication.responses;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.Request;

public class WorkSheetSubmitResponse extends Response implements Parcelable{

    /**
     * Bundle key shared by putSelf and get; get only finds a response stored under this same key.
     */
    private static final String KEY = "Work.Sheet.Submit.Key";

    public static class WorkSheetSubmitData implements Parcelable {
        public long id;
        public long assignableId;
        public String worksheetType;
        public int numQuestions, numCorrect, numPartiallyCorrect;
        public float totalScore;
        public int numHints;
        public int numVideos;
        public String timeSpent;
        public int timeSpentSeconds;
        public String status;
        public String completedAt;
        public int pointsGainedOnSubmit;

        /**
         * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
         * names, so adding, removing or reordering a field on one side only shifts every later
         * value.
         */
        protected WorkSheetSubmitData(Parcel in) {
            id = in.readLong();
            assignableId = in.readLong();
            worksheetType = in.readString();
            numQuestions = in.readInt();
            numCorrect = in.readInt();
            numPartiallyCorrect = in.readInt();
            totalScore = in.readFloat();
            numHints = in.readInt();
            numVideos = in.readInt();
            timeSpent = in.readString();
            timeSpentSeconds = in.readInt();
            status = in.readString();
            completedAt = in.readString();
            pointsGainedOnSubmit = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(assignableId);
            dest.writeString(worksheetType);
            dest.writeInt(numQuestions);
            dest.writeInt(numCorrect);
            dest.writeInt(numPartiallyCorrect);
            dest.writeFloat(totalScore);
            dest.writeInt(numHints);
            dest.writeInt(numVideos);
            dest.writeString(timeSpent);
            dest.writeInt(timeSpentSeconds);
            dest.writeString(status);
            dest.writeString(completedAt);
            dest.writeInt(pointsGainedOnSubmit);
        }

        public static final Parcelable.Creator<WorkSheetSubmitData> CREATOR = new Parcelable.Creator<WorkSheetSubmitData>() {
            @Override
            public WorkSheetSubmitData createFromParcel(Parcel in) {
                return new WorkSheetSubmitData(in);
            }

            @Override
            public WorkSheetSubmitData[] newArray(int size) {
                return new WorkSheetSubmitData[size];
            }
        };

        @Override
        public String toString() {
            return "WorkSheetSubmitData{" +
                    "id=" + id +
                    ", assignableId=" + assignableId +
                    ", worksheetType='" + worksheetType + '\'' +
                    ", numQuestions=" + numQuestions +
                    ", numCorrect=" + numCorrect +
                    ", numPartiallyCorrect=" + numPartiallyCorrect +
                    ", totalScore=" + totalScore +
                    ", numHints=" + numHints +
                    ", numVideos=" + numVideos +
                    ", timeSpent='" + timeSpent + '\'' +
                    ", timeSpentSeconds=" + timeSpentSeconds +
                    ", status='" + status + '\'' +
                    ", completedAt='" + completedAt + '\'' +
                    ", pointsGainedOnSubmit='" + pointsGainedOnSubmit + '\'' +
                    '}';
        }
    }

    public WorkSheetSubmitData data;

    /**
     * readValue reads back whatever writeValue stored, including a null data, and needs the nested
     * class's loader to rebuild a WorkSheetSubmitData. Only data is restored from the parcel.
     */
    protected WorkSheetSubmitResponse(Parcel in) {
        data = (WorkSheetSubmitData) in.readValue(WorkSheetSubmitData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records the value's type along with it, so a null data is written as null and
        // read back as null.
        dest.writeValue(data);
    }

    public static final Parcelable.Creator<WorkSheetSubmitResponse> CREATOR = new Parcelable.Creator<WorkSheetSubmitResponse>() {
        @Override
        public WorkSheetSubmitResponse createFromParcel(Parcel in) {
            return new WorkSheetSubmitResponse(in);
        }

        @Override
        public WorkSheetSubmitResponse[] newArray(int size) {
            return new WorkSheetSubmitResponse[size];
        }
    };

    /**
     * Stores this response under KEY, replacing any response stored earlier in the same bundle.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    public static WorkSheetSubmitResponse get(Bundle bundle) {
        return bundle.getParcelable(KEY);
    }

    public static Request<WorkSheetSubmitResponse> getWorkSheetSubmitRequest(final Context context,
                                                                             long atomAssignableId,
                                                                             boolean isFinal,
                                                                             com.android.volley.Response.Listener<WorkSheetSubmitResponse> listener,
                                                                             com.android.volley.Response.ErrorListener errorListener) {
        // Example: atomAssignableId 42 with isFinal true gives the path
        // /assignable/worksheet/42/language/<selected classroom language>/submit?final=true, which
        // Urls.makeUri turns into the full address.
        String url = Urls.makeUri(String.format("/assignable/worksheet/%s/language/%s/submit?final=%s",
                Long.toString(atomAssignableId),
                LoginUtils.getSelectedClassroomLanguageName(context, true),
                Boolean.toString(isFinal)))
                .toString();
        // GET with a null headers argument. The JSON reply is mapped onto this class and delivered
        // to listener, and failures go to errorListener. The request is only built here; the
        // caller must add it to a queue.
        Request<WorkSheetSubmitResponse> request = new GsonRequest<WorkSheetSubmitResponse>(Request.Method.GET,
                url, WorkSheetSubmitResponse.class, null, listener, errorListener);
        return request;
    }

    @Override
    public String toString() {
        // Prints an empty data part rather than "null" when no data was parsed.
        return "WorkSheetSubmitResponse{" +
                "data=" + (data != null ? data.toString() : "") +
                '}';
    }
}
