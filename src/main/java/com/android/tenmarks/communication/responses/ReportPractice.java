/*
 * Holds a practice report as a five-level tree (PracticeData, SkillGroup, Skill, PracticeMonth,
 * PracticeSession) and makes every level Parcelable so the whole tree can pass through a Bundle.
 * getReportPracticeRequest builds a GET request for the practice report path, typed to
 * ReportPractice. putSelf and get store and fetch the root, and Skill has its own pair so one
 * skill can be handed on alone. Each level writes scalars, then a presence byte and its children
 * list, then more scalars, and its Parcel constructor reads them back in that same order.
 * QuestionsCompletedPerDay and PerformanceQuantile are flat Parcelable records with no children.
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

public class ReportPractice extends Response implements Parcelable {
    /**
     * Bundle key for the root; Skill uses a separate key, so a root and a single skill can sit in
     * one Bundle without overwriting each other.
     */
    private static final String KEY = "report.practice.key";
    public PracticeData data;

    /**
     * readValue reads the type tag that writeValue stored, so a null data comes back as null
     * without a separate presence byte.
     */
    protected ReportPractice(Parcel in) {
        data = (PracticeData) in.readValue(PracticeData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag before the object, which is why no 0x00/0x01 marker is
        // needed here, unlike the nested lists.
        dest.writeValue(data);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ReportPractice> CREATOR = new Parcelable.Creator<ReportPractice>() {
        @Override
        public ReportPractice createFromParcel(Parcel in) {
            return new ReportPractice(in);
        }

        @Override
        public ReportPractice[] newArray(int size) {
            return new ReportPractice[size];
        }
    };

    /**
     * Returns an unqueued GET request; the URL is built from the fixed practice report path and
     * logged before the request is created.
     */
    public static Request<ReportPractice> getReportPracticeRequest(com.android.volley.Response.Listener<ReportPractice> listener,
                                                         com.android.volley.Response.ErrorListener errorListener) {

        Uri.Builder builder = Urls.makeUri("/student_reports/practice").buildUpon();

        String urlString = builder.build().toString();
        LogUtils.LOGD("ReportsDashboard", "Jamming report url: " + urlString);

        return new GsonRequest<>(Request.Method.GET, urlString, ReportPractice.class, null, listener, errorListener);
    }

    /**
     * Overwrites any report stored earlier under KEY in the same Bundle.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    /**
     * Yields null if nothing was stored under KEY.
     */
    public static ReportPractice get(Bundle bundle) {
        return bundle.getParcelable(KEY);
    }

    /**
     * Root of the tree; unlike the lower levels its score is an int and it carries a session
     * count, so its parcel layout differs from SkillGroup's.
     */
    public static class PracticeData implements Parcelable {
        public String name;
        public String fullName;
        public boolean abbreviated;
        public String timeSpent;
        public int numQuestions;
        public int score;
        public List<SkillGroup> children;
        public int timeSpentSeconds;
        public float percentScore;
        public int numJamSessions;

        /**
         * Reads in writeToParcel's order: two strings, a boolean byte, a string, two ints, the
         * presence byte and list, then an int, a float and an int. Any non-zero byte reads as
         * true, so the 0x01 written for true maps back to true.
         */
        protected PracticeData(Parcel in) {
            name = in.readString();
            fullName = in.readString();
            abbreviated = in.readByte() != 0x00;
            timeSpent = in.readString();
            numQuestions = in.readInt();
            score = in.readInt();
            // 0x01 means children were written, and readList fills the new list in place;
            // otherwise children stays null, keeping null and empty lists distinct.
            if (in.readByte() == 0x01) {
                children = new ArrayList<SkillGroup>();
                in.readList(children, SkillGroup.class.getClassLoader());
            } else {
                children = null;
            }
            timeSpentSeconds = in.readInt();
            percentScore = in.readFloat();
            numJamSessions = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fullName);
            // Booleans travel as one byte: 0x01 for true, 0x00 for false.
            dest.writeByte((byte) (abbreviated ? 0x01 : 0x00));
            dest.writeString(timeSpent);
            dest.writeInt(numQuestions);
            dest.writeInt(score);
            if (children == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(children);
            }
            // These three fields follow the variable-length list, so a reader must consume the
            // whole list before reaching them; any change to the list encoding shifts every later
            // field.
            dest.writeInt(timeSpentSeconds);
            dest.writeFloat(percentScore);
            dest.writeInt(numJamSessions);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PracticeData> CREATOR = new Parcelable.Creator<PracticeData>() {
            @Override
            public PracticeData createFromParcel(Parcel in) {
                return new PracticeData(in);
            }

            @Override
            public PracticeData[] newArray(int size) {
                return new PracticeData[size];
            }
        };
    }

    /**
     * Second level, grouping Skill children; score is a float here, written with writeFloat, so
     * code copied from PracticeData's int score would break the layout.
     */
    public static class SkillGroup implements Parcelable {
        public String name;
        public String fullName;
        public boolean abbreviated;
        public String timeSpent;
        public int numQuestions;
        public float score;
        public List<Skill> children;
        public int timeSpentSeconds;
        public float percentScore;

        /**
         * Same layout as Skill, PracticeMonth and PracticeSession: two strings, boolean byte,
         * string, int, float score, optional children, int, float.
         */
        protected SkillGroup(Parcel in) {
            name = in.readString();
            fullName = in.readString();
            abbreviated = in.readByte() != 0x00;
            timeSpent = in.readString();
            numQuestions = in.readInt();
            score = in.readFloat();
            if (in.readByte() == 0x01) {
                children = new ArrayList<Skill>();
                in.readList(children, Skill.class.getClassLoader());
            } else {
                children = null;
            }
            timeSpentSeconds = in.readInt();
            percentScore = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fullName);
            dest.writeByte((byte) (abbreviated ? 0x01 : 0x00));
            dest.writeString(timeSpent);
            dest.writeInt(numQuestions);
            dest.writeFloat(score);
            if (children == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(children);
            }
            dest.writeInt(timeSpentSeconds);
            dest.writeFloat(percentScore);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SkillGroup> CREATOR = new Parcelable.Creator<SkillGroup>() {
            @Override
            public SkillGroup createFromParcel(Parcel in) {
                return new SkillGroup(in);
            }

            @Override
            public SkillGroup[] newArray(int size) {
                return new SkillGroup[size];
            }
        };
    }

    /**
     * Third level, holding PracticeMonth children; the only level with its own Bundle helpers.
     */
    public static class Skill implements  Parcelable {

        /**
         * Bundle key used only by this class's putSelf and get.
         */
        private static final String PARCEL_KEY = "skill.key";

        public String name;
        public String fullName;
        public boolean abbreviated;
        public String timeSpent;
        public int numQuestions;
        public float score;
        public List<PracticeMonth> children;
        public int timeSpentSeconds;
        public float percentScore;

        protected Skill(Parcel in) {
            name = in.readString();
            fullName = in.readString();
            abbreviated = in.readByte() != 0x00;
            timeSpent = in.readString();
            numQuestions = in.readInt();
            score = in.readFloat();
            if (in.readByte() == 0x01) {
                children = new ArrayList<PracticeMonth>();
                in.readList(children, PracticeMonth.class.getClassLoader());
            } else {
                children = null;
            }
            timeSpentSeconds = in.readInt();
            percentScore = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fullName);
            dest.writeByte((byte) (abbreviated ? 0x01 : 0x00));
            dest.writeString(timeSpent);
            dest.writeInt(numQuestions);
            dest.writeFloat(score);
            if (children == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(children);
            }
            dest.writeInt(timeSpentSeconds);
            dest.writeFloat(percentScore);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<Skill> CREATOR = new Parcelable.Creator<Skill>() {
            @Override
            public Skill createFromParcel(Parcel in) {
                return new Skill(in);
            }

            @Override
            public Skill[] newArray(int size) {
                return new Skill[size];
            }
        };

        /**
         * Stores this skill alone under PARCEL_KEY, independent of any ReportPractice stored under
         * the outer KEY.
         */
        public void putSelf(Bundle bundle) {
            bundle.putParcelable(PARCEL_KEY, this);
        }

        /**
         * Returns null when no skill was stored under PARCEL_KEY.
         */
        public static Skill get(Bundle bundle) {
            return bundle.getParcelable(PARCEL_KEY);
        }
    }

    /**
     * Fourth level, grouping PracticeSession children.
     */
    public static class PracticeMonth implements Parcelable {
        public String name;
        public String fullName;
        public boolean abbreviated;
        public String timeSpent;
        public int numQuestions;
        public float score;
        public List<PracticeSession> children;
        public int timeSpentSeconds;
        public float percentScore;

        protected PracticeMonth(Parcel in) {
            name = in.readString();
            fullName = in.readString();
            abbreviated = in.readByte() != 0x00;
            timeSpent = in.readString();
            numQuestions = in.readInt();
            score = in.readFloat();
            // The presence byte is 0x00 for a null list, which is read back here as null.
            if (in.readByte() == 0x01) {
                children = new ArrayList<PracticeSession>();
                in.readList(children, PracticeSession.class.getClassLoader());
            } else {
                children = null;
            }
            timeSpentSeconds = in.readInt();
            percentScore = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fullName);
            dest.writeByte((byte) (abbreviated ? 0x01 : 0x00));
            dest.writeString(timeSpent);
            dest.writeInt(numQuestions);
            dest.writeFloat(score);
            if (children == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(children);
            }
            dest.writeInt(timeSpentSeconds);
            dest.writeFloat(percentScore);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PracticeMonth> CREATOR = new Parcelable.Creator<PracticeMonth>() {
            @Override
            public PracticeMonth createFromParcel(Parcel in) {
                return new PracticeMonth(in);
            }

            @Override
            public PracticeMonth[] newArray(int size) {
                return new PracticeMonth[size];
            }
        };
    }

    /**
     * Leaf of the tree; its children are typed Object, so the parceled list can hold only values
     * Parcel.writeList accepts, such as strings, numbers or Parcelables.
     */
    public static class PracticeSession implements Parcelable {
        public String name;
        public String fullName;
        public boolean abbreviated;
        public String timeSpent;
        public int numQuestions;
        public float score;
        public List<Object> children;
        public int timeSpentSeconds;
        public float percentScore;

        protected PracticeSession(Parcel in) {
            name = in.readString();
            fullName = in.readString();
            abbreviated = in.readByte() != 0x00;
            timeSpent = in.readString();
            numQuestions = in.readInt();
            score = in.readFloat();
            if (in.readByte() == 0x01) {
                children = new ArrayList<Object>();
                in.readList(children, Object.class.getClassLoader());
            } else {
                children = null;
            }
            timeSpentSeconds = in.readInt();
            percentScore = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fullName);
            dest.writeByte((byte) (abbreviated ? 0x01 : 0x00));
            dest.writeString(timeSpent);
            dest.writeInt(numQuestions);
            dest.writeFloat(score);
            if (children == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(children);
            }
            dest.writeInt(timeSpentSeconds);
            dest.writeFloat(percentScore);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PracticeSession> CREATOR = new Parcelable.Creator<PracticeSession>() {
            @Override
            public PracticeSession createFromParcel(Parcel in) {
                return new PracticeSession(in);
            }

            @Override
            public PracticeSession[] newArray(int size) {
                return new PracticeSession[size];
            }
        };
    }

    /**
     * Flat pair of a date string and a question count, parceled as one string then one int, with
     * no presence bytes.
     */
    public static class QuestionsCompletedPerDay implements Parcelable {
        public String date;
        public int numQuestions;

        protected QuestionsCompletedPerDay(Parcel in) {
            date = in.readString();
            numQuestions = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(date);
            dest.writeInt(numQuestions);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<QuestionsCompletedPerDay> CREATOR = new Parcelable.Creator<QuestionsCompletedPerDay>() {
            @Override
            public QuestionsCompletedPerDay createFromParcel(Parcel in) {
                return new QuestionsCompletedPerDay(in);
            }

            @Override
            public QuestionsCompletedPerDay[] newArray(int size) {
                return new QuestionsCompletedPerDay[size];
            }
        };
    }

    /**
     * Flat record of two strings and a count; both read and write go name, quantile, count.
     */
    public static class PerformanceQuantile implements Parcelable {
        public String name;
        public String quantile;
        public int count;

        protected PerformanceQuantile(Parcel in) {
            name = in.readString();
            quantile = in.readString();
            count = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(quantile);
            dest.writeInt(count);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PerformanceQuantile> CREATOR = new Parcelable.Creator<PerformanceQuantile>() {
            @Override
            public PerformanceQuantile createFromParcel(Parcel in) {
                return new PerformanceQuantile(in);
            }

            @Override
            public PerformanceQuantile[] newArray(int size) {
                return new PerformanceQuantile[size];
            }
        };
    }
}
