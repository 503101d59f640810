/*
 * Holds the student assignment report, grouped as totals, then Domain entries, each holding
 * Standard entries, each holding Track entries. getReportAssignmentRequest builds a Volley GET
 * request for a fixed path, and GsonRequest parses the reply into a ReportAssignment. putSelf and
 * get move that object through a Bundle under its own key. Each class writes and reads its Parcel
 * fields in the same order, with a presence byte before each list. Lists are read with readList
 * into a freshly created ArrayList.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.NumberUtils;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the assignment report; unlike ReportAssessmentResponse it does not extend Response and
 * keeps its totals directly on itself.
 */
public class ReportAssignment implements Parcelable {
    /**
     * Kept distinct from the assessment report's key so both can be stored in one Bundle without
     * overwriting each other.
     */
    private static final String KEY = "report.assignment";

    public float score;
    public int numQuestions;
    public int numQuestionsAttempted;
    public int numQuestionsCorrect;
    public int numVideosUsed;
    public int numHintsUsed;
    public long timeSpent;
    public long latestDateWorkDone;
    public float averageScorePercent;
    public float domainAveragePercent;
    public List<Domain> domains;

    /**
     * Read order must match writeToParcel: float, five ints, two longs, two floats, marker byte,
     * then the domains list.
     */
    protected ReportAssignment(Parcel in) {
        score = in.readFloat();
        numQuestions = in.readInt();
        numQuestionsAttempted = in.readInt();
        numQuestionsCorrect = in.readInt();
        numVideosUsed = in.readInt();
        numHintsUsed = in.readInt();
        timeSpent = in.readLong();
        latestDateWorkDone = in.readLong();
        averageScorePercent = in.readFloat();
        domainAveragePercent = in.readFloat();
        // 0x01 means the writer had a non-null list; any other byte leaves domains null.
        if (in.readByte() == 0x01) {
            domains = new ArrayList<Domain>();
            // readList adds into the list it is given, so the ArrayList has to exist first;
            // passing null would fail on the first element.
            in.readList(domains, Domain.class.getClassLoader());
        } else {
            domains = null;
        }
    }

    public static final Creator<ReportAssignment> CREATOR = new Creator<ReportAssignment>() {
        @Override
        public ReportAssignment createFromParcel(Parcel in) {
            return new ReportAssignment(in);
        }

        @Override
        public ReportAssignment[] newArray(int size) {
            return new ReportAssignment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(score);
        dest.writeInt(numQuestions);
        dest.writeInt(numQuestionsAttempted);
        dest.writeInt(numQuestionsCorrect);
        dest.writeInt(numVideosUsed);
        dest.writeInt(numHintsUsed);
        dest.writeLong(timeSpent);
        dest.writeLong(latestDateWorkDone);
        dest.writeFloat(averageScorePercent);
        dest.writeFloat(domainAveragePercent);
        // Example: an empty domains list writes 0x01 and a zero-length list, so it comes back
        // empty rather than null.
        if (domains == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(domains);
        }
    }

    /**
     * Per-domain totals, using the same counters as the root plus identity fields and the
     * standards beneath it.
     */
    public static class Domain implements Parcelable {
        public float score;
        public int numQuestions;
        public int numQuestionsAttempted;
        public int numQuestionsCorrect;
        public int numVideosUsed;
        public int numHintsUsed;
        public long timeSpent;
        public long latestDateWorkDone;
        public long domainId;
        public String name;
        public String description;
        public String code;
        public int sequence;
        public List<Standard> standards;
        /**
         * Parceled after the standards list, so both the constructor and writeToParcel handle it
         * last.
         */
        public float averageScorePercent;

        protected Domain(Parcel in) {
            score = in.readFloat();
            numQuestions = in.readInt();
            numQuestionsAttempted = in.readInt();
            numQuestionsCorrect = in.readInt();
            numVideosUsed = in.readInt();
            numHintsUsed = in.readInt();
            timeSpent = in.readLong();
            latestDateWorkDone = in.readLong();
            domainId = in.readLong();
            name = in.readString();
            description = in.readString();
            code = in.readString();
            sequence = in.readInt();
            // Same marker scheme as the root: 0x01 then the list, or 0x00 for null.
            if (in.readByte() == 0x01) {
                standards = new ArrayList<Standard>();
                in.readList(standards, Standard.class.getClassLoader());
            } else {
                standards = null;
            }
            averageScorePercent = in.readFloat();
        }

        public static final Creator<Domain> CREATOR = new Creator<Domain>() {
            @Override
            public Domain createFromParcel(Parcel in) {
                return new Domain(in);
            }

            @Override
            public Domain[] newArray(int size) {
                return new Domain[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(score);
            dest.writeInt(numQuestions);
            dest.writeInt(numQuestionsAttempted);
            dest.writeInt(numQuestionsCorrect);
            dest.writeInt(numVideosUsed);
            dest.writeInt(numHintsUsed);
            dest.writeLong(timeSpent);
            dest.writeLong(latestDateWorkDone);
            dest.writeLong(domainId);
            dest.writeString(name);
            dest.writeString(description);
            dest.writeString(code);
            dest.writeInt(sequence);
            if (standards == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(standards);
            }
            dest.writeFloat(averageScorePercent);
        }

        public String getFormattedScore() {
            return NumberUtils.getFormattedFloat(score, 1);
        }
    }

    /**
     * Per-standard totals, with the ids of completed assignments and the tracks under the
     * standard.
     */
    public static class Standard implements Parcelable {
        public float score;
        public int numQuestions;
        public int numQuestionsAttempted;
        public int numQuestionsCorrect;
        public int numVideosUsed;
        public int numHintsUsed;
        public long timeSpent;
        public long latestDateWorkDone;
        /**
         * Elements are boxed Long values; writeList tags each one, and readList with the Long
         * class loader reads them back as Long.
         */
        public List<Long> completedAssignmentIds;
        public long standardId;
        public String description;
        public String name;
        public String code;
        public int sequence;
        public List<Track> tracks;
        public float averageScorePercent;

        protected Standard(Parcel in) {
            score = in.readFloat();
            numQuestions = in.readInt();
            numQuestionsAttempted = in.readInt();
            numQuestionsCorrect = in.readInt();
            numVideosUsed = in.readInt();
            numHintsUsed = in.readInt();
            timeSpent = in.readLong();
            latestDateWorkDone = in.readLong();
            // Two separate markers guard completedAssignmentIds and tracks, with scalar fields
            // between them, so each list can be null on its own.
            if (in.readByte() == 0x01) {
                completedAssignmentIds = new ArrayList<Long>();
                in.readList(completedAssignmentIds, Long.class.getClassLoader());
            } else {
                completedAssignmentIds = null;
            }
            standardId = in.readLong();
            description = in.readString();
            name = in.readString();
            code = in.readString();
            sequence = in.readInt();
            if (in.readByte() == 0x01) {
                tracks = new ArrayList<Track>();
                in.readList(tracks, Track.class.getClassLoader());
            } else {
                tracks = null;
            }
            averageScorePercent = in.readFloat();
        }

        public static final Creator<Standard> CREATOR = new Creator<Standard>() {
            @Override
            public Standard createFromParcel(Parcel in) {
                return new Standard(in);
            }

            @Override
            public Standard[] newArray(int size) {
                return new Standard[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(score);
            dest.writeInt(numQuestions);
            dest.writeInt(numQuestionsAttempted);
            dest.writeInt(numQuestionsCorrect);
            dest.writeInt(numVideosUsed);
            dest.writeInt(numHintsUsed);
            dest.writeLong(timeSpent);
            dest.writeLong(latestDateWorkDone);
            if (completedAssignmentIds == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(completedAssignmentIds);
            }
            dest.writeLong(standardId);
            dest.writeString(description);
            dest.writeString(name);
            dest.writeString(code);
            dest.writeInt(sequence);
            if (tracks == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(tracks);
            }
            dest.writeFloat(averageScorePercent);
        }
    }

    /**
     * Leaf of the tree: per-track totals, completed assignment ids and naming fields, with no
     * nested list below.
     */
    public static class Track implements Parcelable {
        public float score;
        public int numQuestions;
        public int numQuestionsAttempted;
        public int numQuestionsCorrect;
        public int numVideosUsed;
        public int numHintsUsed;
        public long timeSpent;
        public long latestDateWorkDone;
        public List<Long> completedAssignmentIds;
        public long trackId;
        public String name;
        public String code;
        public String funName;
        public float averageScorePercent;

        protected Track(Parcel in) {
            score = in.readFloat();
            numQuestions = in.readInt();
            numQuestionsAttempted = in.readInt();
            numQuestionsCorrect = in.readInt();
            numVideosUsed = in.readInt();
            numHintsUsed = in.readInt();
            timeSpent = in.readLong();
            latestDateWorkDone = in.readLong();
            // Marker for completedAssignmentIds; trackId and the strings that follow are read only
            // after this list has been read in full.
            if (in.readByte() == 0x01) {
                completedAssignmentIds = new ArrayList<Long>();
                in.readList(completedAssignmentIds, Long.class.getClassLoader());
            } else {
                completedAssignmentIds = null;
            }
            trackId = in.readLong();
            name = in.readString();
            code = in.readString();
            funName = in.readString();
            averageScorePercent = in.readFloat();
        }

        public static final Creator<Track> CREATOR = new Creator<Track>() {
            @Override
            public Track createFromParcel(Parcel in) {
                return new Track(in);
            }

            @Override
            public Track[] newArray(int size) {
                return new Track[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(score);
            dest.writeInt(numQuestions);
            dest.writeInt(numQuestionsAttempted);
            dest.writeInt(numQuestionsCorrect);
            dest.writeInt(numVideosUsed);
            dest.writeInt(numHintsUsed);
            dest.writeLong(timeSpent);
            dest.writeLong(latestDateWorkDone);
            if (completedAssignmentIds == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(completedAssignmentIds);
            }
            dest.writeLong(trackId);
            dest.writeString(name);
            dest.writeString(code);
            dest.writeString(funName);
            dest.writeFloat(averageScorePercent);
        }

        public String getFormattedScore() {
            return NumberUtils.getFormattedFloat(score, 1);
        }
    }

    /**
     * Unlike the assessment request this takes no language and always uses one path; parsing
     * targets ReportAssignment.class.
     */
    public static Request<ReportAssignment> getReportAssignmentRequest(
            com.android.volley.Response.Listener<ReportAssignment> listener,
            com.android.volley.Response.ErrorListener errorListener) {
        String url = "/student_reports/assignments_report_by_standard";
        // Urls.makeUri builds the Uri; the buildUpon().build() pair leaves it as it was before it
        // is turned into a string.
        url = Urls.makeUri(url).buildUpon()
                .build().toString();
        LogUtils.LOGD("ReportsDashboard", "Assignment report url: " + url);
        // The caller must queue the returned request; the parsed ReportAssignment goes to listener
        // and failures go to errorListener.
        return new GsonRequest<ReportAssignment>(
                Request.Method.GET,
                url,
                ReportAssignment.class,
                null,
                listener,
                errorListener);
    }

    /**
     * Puts this report in the Bundle under KEY, replacing any earlier entry there.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    /**
     * Returns null when no entry exists under KEY; rebuilding the object uses CREATOR and the
     * Parcel constructor above.
     */
    public static ReportAssignment get(Bundle bundle) {
        return (ReportAssignment) bundle.getParcelable(KEY);
    }
}
