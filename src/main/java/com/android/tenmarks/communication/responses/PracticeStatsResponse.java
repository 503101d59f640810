/*
 * Models practice statistics and lets them travel inside an Android Bundle. PracticeStatsResponse
 * wraps a PracticeData, which holds three Stats snapshots and a count, and each Stats may hold a
 * Skill. Every level implements Parcelable, and each writeToParcel writes fields in exactly the
 * order its Parcel constructor reads them back. putSelf stores the whole tree under one private
 * key, and get reads it back from the same key, so the two are used as a pair.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PracticeStatsResponse extends Response implements Parcelable {

    /**
     * The single Bundle key under which putSelf stores the response and get looks for it.
     */
    private static final String KEY = "practice.stats.key";

    public PracticeData data;

    @Override
    public String toString() {
        return "PracticeStatsResponse [data=" + data + "]";
    }

    public static class PracticeData implements Parcelable {

        public Stats overallStats;
        public Stats previousStats;
        public Stats sessionStats;
        public int totalSkillsJammed;

        /**
         * Reads the three Stats in the order writeToParcel wrote them, then the int. readValue
         * restores each Stats, or null, from the type tag recorded by writeValue, using the Stats
         * class loader.
         */
        protected PracticeData(Parcel in) {
            overallStats = (Stats) in.readValue(Stats.class.getClassLoader());
            previousStats = (Stats) in.readValue(Stats.class.getClassLoader());
            sessionStats = (Stats) in.readValue(Stats.class.getClassLoader());
            totalSkillsJammed = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeValue tags each entry with its type, so a null Stats survives the round trip
            // and comes back as null.
            dest.writeValue(overallStats);
            dest.writeValue(previousStats);
            dest.writeValue(sessionStats);
            dest.writeInt(totalSkillsJammed);
        }

        /**
         * The Android framework looks up this static CREATOR field to rebuild PracticeData from a
         * Parcel, as the Parcelable contract requires.
         */
        public static final Creator<PracticeData> CREATOR = new Creator<PracticeData>() {
            @Override
            public PracticeData createFromParcel(Parcel in) {
                return new PracticeData(in);
            }

            @Override
            public PracticeData[] newArray(int size) {
                return new PracticeData[size];
            }
        };

        @Override
        public String toString() {
            return "PracticeData [overallStats=" + overallStats + ", previousStats=" + previousStats
                    + ", sessionStats=" + sessionStats + "]";
        }
    }

    /**
     * Counters for one skill, parcelled field by field; unlike PracticeResponse.SkillView,
     * totalScore here is a float and timeSpent an int.
     */
    public static class Stats implements Parcelable {
        /** The number of sessions for the current skill. */
        public int numSessions;

        /** The number of total questions for the current skill. */
        public int numQuestions;

        /** The number of correct questions for the current skill. */
        public int numQuestionsCorrect;

        /** The number of partially correct questions for the current skill. */
        public int numQuestionsPartiallyCorrect;

        /** The number of incorrect questions for the current skill. */
        public int numQuestionsIncorrect;

        /** The total score for the current skill. */
        public float totalScore;

        /** The average score for the current skill. */
        public float avgScore;

        /** The total time spent for the current skill. */
        public int timeSpent;

        /** The skill these stats belong to. */
        public Skill skill;

        /** The name of the skill group the current skill belongs to. */
        public String skillGroupName;

        /**
         * The sequence must stay identical to writeToParcel: five ints, two floats, one int, the
         * Skill value, then the name string. Adding a field to one method but not the other shifts
         * every later read.
         */
        protected Stats(Parcel in) {
            numSessions = in.readInt();
            numQuestions = in.readInt();
            numQuestionsCorrect = in.readInt();
            numQuestionsPartiallyCorrect = in.readInt();
            numQuestionsIncorrect = in.readInt();
            totalScore = in.readFloat();
            avgScore = in.readFloat();
            timeSpent = in.readInt();
            skill = (Skill) in.readValue(Skill.class.getClassLoader());
            skillGroupName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(numSessions);
            dest.writeInt(numQuestions);
            dest.writeInt(numQuestionsCorrect);
            dest.writeInt(numQuestionsPartiallyCorrect);
            dest.writeInt(numQuestionsIncorrect);
            dest.writeFloat(totalScore);
            dest.writeFloat(avgScore);
            dest.writeInt(timeSpent);
            // Written as a tagged value so that a null skill is recorded as null rather than
            // needing special handling.
            dest.writeValue(skill);
            dest.writeString(skillGroupName);
        }

        public static final Creator<Stats> CREATOR = new Creator<Stats>() {
            @Override
            public Stats createFromParcel(Parcel in) {
                return new Stats(in);
            }

            @Override
            public Stats[] newArray(int size) {
                return new Stats[size];
            }
        };

        @Override
        public String toString() {
            return "Stats [numSessions=" + numSessions + ", numQuestions=" + numQuestions
                    + ", numQuestionsCorrect=" + numQuestionsCorrect
                    + ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect
                    + ", numQuestionsIncorrect=" + numQuestionsIncorrect + ", totalScore="
                    + totalScore + ", avgScore=" + avgScore + ", timeSpent=" + timeSpent + ", skill="
                    + skill + ", skillGroupName=" + skillGroupName + "]";
        }
    }

    public static class Skill implements Parcelable {
        public long id;
        public String name;
        public String standard;
        public long classLevelId;

        /**
         * Reads id, name, standard and classLevelId in the order writeToParcel writes them;
         * readString and writeString carry null strings through.
         */
        protected Skill(Parcel in) {
            id = in.readLong();
            name = in.readString();
            standard = in.readString();
            classLevelId = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(name);
            dest.writeString(standard);
            dest.writeLong(classLevelId);
        }

        public static final Creator<Skill> CREATOR = new Creator<Skill>() {
            @Override
            public Skill createFromParcel(Parcel in) {
                return new Skill(in);
            }

            @Override
            public Skill[] newArray(int size) {
                return new Skill[size];
            }
        };

        @Override
        public String toString() {
            return "SkillResponse [id=" + id + ", name=" + name + ", standard=" + standard
                    + ", classLevelId=" + classLevelId + "]";
        }
    }

    /**
     * Restores the wrapped PracticeData, or null if a null was written.
     */
    protected PracticeStatsResponse(Parcel in) {
        data = (PracticeData) in.readValue(PracticeData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(data);
    }

    public static final Creator<PracticeStatsResponse> CREATOR =
            new Creator<PracticeStatsResponse>() {
                @Override
                public PracticeStatsResponse createFromParcel(Parcel in) {
                    return new PracticeStatsResponse(in);
                }

                @Override
                public PracticeStatsResponse[] newArray(int size) {
                    return new PracticeStatsResponse[size];
                }
            };

    /**
     * Stores this instance under KEY so that get can find it; any earlier value under that key is
     * replaced.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    /**
     * Returns the response stored by putSelf, or null when the Bundle holds nothing under KEY.
     */
    public static PracticeStatsResponse get(Bundle bundle) {
        return bundle.getParcelable(KEY);
    }
}
