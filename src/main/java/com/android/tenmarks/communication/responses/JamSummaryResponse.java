/*
 * Carries the summary of a practice jam and lets it move between screens through a Bundle. The
 * summary is a JamSummaryData holding a JamStats block and an optional list of recommended skills;
 * JamStats holds overall, previous and session views plus star counts. putSelf stores the whole
 * response under one fixed key and get reads it back, so both sides must use this pair. Every
 * level is Parcelable: the response writes its data with writeValue, JamSummaryData writes a flag
 * byte before the optional list, and JamStats writes its three JamSkillView values followed by two
 * ints.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a jam session: stats and recommended skills.
 */
public class JamSummaryResponse extends Response implements Parcelable {

    /**
     * One key is shared by putSelf and get, so a Bundle holds at most one summary, and a second
     * putSelf replaces the first.
     */
    private static final String KEY = "practice.stats.key";

    public JamSummaryData data;

    protected JamSummaryResponse(Parcel in) {
        // readValue restores null when writeValue recorded a null data.
        data = (JamSummaryData) in.readValue(JamSummaryData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(data);
    }

    public void putSelf(Bundle b) {
        b.putParcelable(KEY, this);
    }

    public static JamSummaryResponse get(Bundle b) {
        // Returns null when the bundle has no entry under KEY.
        return b.getParcelable(KEY);
    }

    public static final Creator<JamSummaryResponse> CREATOR = new Creator<JamSummaryResponse>() {
        @Override
        public JamSummaryResponse createFromParcel(Parcel in) {
            return new JamSummaryResponse(in);
        }

        @Override
        public JamSummaryResponse[] newArray(int size) {
            return new JamSummaryResponse[size];
        }
    };

    @Override
    public String toString() {
        return "JamSummaryResponse{" +
                "data=" + data +
                '}';
    }

    public static class JamSummaryData implements Parcelable {

        /**
         * Written separately from the list, so it is kept even when recommendations is null or
         * empty.
         */
        public boolean hasRecommendations;
        public JamStats stats;
        public List<JamRecommendedSkill> recommendations;

        protected JamSummaryData(Parcel in) {
            hasRecommendations = in.readByte() != 0;
            stats = (JamStats) in.readValue(JamStats.class.getClassLoader());
            // The marker byte tells an absent list from a present one. 0x01 means a list follows,
            // and any other value leaves recommendations null. An empty list is written with
            // marker 0x01 and no elements, so it comes back empty rather than null.
            if (in.readByte() == 0x01) {
                recommendations = new ArrayList<>();
                // readList fills the new list in place, and JamRecommendedSkill's class loader
                // lets each element's CREATOR be found.
                in.readList(recommendations, JamRecommendedSkill.class.getClassLoader());
            } else {
                recommendations = null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order written here (flag, stats, marker byte, optional list) is the order the
            // Parcel constructor reads back.
            dest.writeByte((byte) (hasRecommendations ? 0x01 : 0x00));
            dest.writeValue(stats);
            if (recommendations == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(recommendations);
            }
        }

        public static final Creator<JamSummaryData> CREATOR = new Creator<JamSummaryData>() {
            @Override
            public JamSummaryData createFromParcel(Parcel in) {
                return new JamSummaryData(in);
            }

            @Override
            public JamSummaryData[] newArray(int size) {
                return new JamSummaryData[size];
            }
        };
    }

    public static class JamStats implements Parcelable {
        /**
         * Each of the three views may be null, and writeValue and readValue carry that through.
         */
        public JamSkillView overallStats;
        public JamSkillView previousStats;
        public JamSkillView sessionStats;

        public int highestStars;
        public int currentSessionStars;

        /**
         * The read order must match writeToParcel: overall, previous, session, then the two star
         * ints.
         */
        protected JamStats(Parcel in) {
            overallStats = (JamSkillView) in.readValue(JamSkillView.class.getClassLoader());
            previousStats = (JamSkillView) in.readValue(JamSkillView.class.getClassLoader());
            sessionStats = (JamSkillView) in.readValue(JamSkillView.class.getClassLoader());
            highestStars = in.readInt();
            currentSessionStars = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(overallStats);
            dest.writeValue(previousStats);
            dest.writeValue(sessionStats);
            dest.writeInt(highestStars);
            dest.writeInt(currentSessionStars);
        }

        public static final Creator<JamStats> CREATOR = new Creator<JamStats>() {
            @Override
            public JamStats createFromParcel(Parcel in) {
                return new JamStats(in);
            }

            @Override
            public JamStats[] newArray(int size) {
                return new JamStats[size];
            }
        };
    }
}
