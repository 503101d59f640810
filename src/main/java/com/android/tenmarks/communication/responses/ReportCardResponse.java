/*
 * Holds a report card payload, a list of ReportData each with a Track breakdown, and makes it
 * Parcelable so it can move between Android components. getReportCardRequest builds a GET request
 * for the report card path, with ReportCardResponse.class as the target type. A caller can store
 * the result in a Bundle with putSelf and read it back with get, both keyed by KEY. Each
 * writeToParcel writes fields in exactly the order its Parcel constructor reads them, so an added
 * field must go at the same position in both.
 */
package com.android.tenmarks.communication.responses;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.LogUtils;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

public class ReportCardResponse extends Response implements Parcelable {
    /**
     * Bundle key shared by putSelf and get; if the two used different keys, get would return null.
     */
    private static final String KEY = "report.card.key";
    public List<ReportData> data;

    /**
     * Reads the presence byte written by writeToParcel: 0x01 means a list follows, and anything
     * else leaves data null, so a null list and an empty list stay distinct through the round
     * trip.
     */
    protected ReportCardResponse(Parcel in) {
        if (in.readByte() == 0x01) {
            data = new ArrayList<ReportData>();
            // readArrayList yields an untyped list, and the double cast reinterprets it as
            // List<ReportData> without checking elements, so only ReportData items may ever be
            // written into this slot.
            data = (List<ReportData>) (List<?>) in.readArrayList(ReportData.class.getClassLoader());
        } else {
          data = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is encoded as a single 0x00 byte with no list; otherwise 0x01 is written,
        // then the list, whose Parcelable elements are written through their own writeToParcel.
        if (data == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(data);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ReportCardResponse> CREATOR = new Parcelable.Creator<ReportCardResponse>() {
        @Override
        public ReportCardResponse createFromParcel(Parcel in) {
            return new ReportCardResponse(in);
        }

        @Override
        public ReportCardResponse[] newArray(int size) {
            return new ReportCardResponse[size];
        }
    };

    /**
     * One album's summary: question totals, correct answers, an overall percentage and its
     * per-track results.
     */
    public static class ReportData implements Parcelable {
        public long albumId;
        public String albumTitle;
        public int totalNumQuestions;
        public int totalNumQuestionsCorrect;
        public float overallPerformancePercent;
        public List<Track> tracks;

        /**
         * Must read in writeToParcel's exact order: long, string, two ints, float, presence byte,
         * then the track list.
         */
        protected ReportData(Parcel in) {
            albumId = in.readLong();
            albumTitle = in.readString();
            totalNumQuestions = in.readInt();
            totalNumQuestionsCorrect = in.readInt();
            overallPerformancePercent = in.readFloat();
            if (in.readByte() == 0x01) {
                tracks = new ArrayList<Track>();
                tracks = (List<Track>) (List<?>) in.readArrayList(Track.class.getClassLoader());
            } else {
                tracks = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(albumId);
            dest.writeString(albumTitle);
            dest.writeInt(totalNumQuestions);
            dest.writeInt(totalNumQuestionsCorrect);
            dest.writeFloat(overallPerformancePercent);
            if (tracks == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(tracks);
            }
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ReportData> CREATOR = new Parcelable.Creator<ReportData>() {
            @Override
            public ReportData createFromParcel(Parcel in) {
                return new ReportData(in);
            }

            @Override
            public ReportData[] newArray(int size) {
                return new ReportData[size];
            }
        };
    }

    /**
     * Per-track result with no nested list, so its parcel form is a fixed run of two strings, four
     * ints and a float.
     */
    public static class Track implements Parcelable {
        public String trackTitle;
        public String workCompletedDate;
        public int numQuestions;
        public int numQuestionsCorrect;
        public int numHintsUsed;
        public int numVideosUsed;
        public float performancePercent;

        public Track(Parcel in) {
            trackTitle = in.readString();
            workCompletedDate = in.readString();
            numQuestions = in.readInt();
            numQuestionsCorrect = in.readInt();
            numHintsUsed = in.readInt();
            numVideosUsed = in.readInt();
            performancePercent = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(trackTitle);
            dest.writeString(workCompletedDate);
            dest.writeInt(numQuestions);
            dest.writeInt(numQuestionsCorrect);
            dest.writeInt(numHintsUsed);
            dest.writeInt(numVideosUsed);
            dest.writeFloat(performancePercent);
        }

        @SuppressWarnings("unused")
        public static Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {

            @Override
            public Track[] newArray(int size) {
                return new Track[size];
            }

            @Override
            public Track createFromParcel(Parcel source) {
                return new Track(source);
            }
        };
    }

    /**
     * Stores this object under KEY; a second call on the same Bundle replaces the earlier value.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    /**
     * Returns null when the Bundle holds nothing under KEY.
     */
    public static ReportCardResponse get(Bundle bundle) {
        return bundle.getParcelable(KEY);
    }

    /**
     * Only builds the request; the caller must add it to a Volley queue before listener or
     * errorListener can be called.
     */
    public static Request<ReportCardResponse> getReportCardRequest(com.android.volley.Response.Listener<ReportCardResponse> listener,
                                                         com.android.volley.Response.ErrorListener errorListener) {

        Uri.Builder builder = Urls.makeUri("/student_reports/report_card").buildUpon();

        String urlString = builder.build().toString();
        LogUtils.LOGD("ReportsDashboard", "url: " + urlString);

        return new GsonRequest<>(Request.Method.GET, urlString, ReportCardResponse.class, null, listener, errorListener);
    }
}
