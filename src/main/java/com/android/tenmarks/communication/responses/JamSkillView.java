/*
 * Holds practice statistics for one skill. These are session and question counts split into
 * correct, partly correct and incorrect, total and average score, time spent both raw and
 * formatted, the JamSkill itself, its group name and a pro badge flag. It is Parcelable so
 * JamStats can carry three of these views in one parcel, and it is also the element type of the
 * skill lists in JammingSkillsListResponse. The constructor and writeToParcel walk the twelve
 * fields in one fixed order.
 */
package com.android.tenmarks.communication.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class JamSkillView implements Parcelable {

  public int numSessions;
    public int numQuestions;
    public int numQuestionsCorrect;
    public int numQuestionsPartiallyCorrect;
    public int numQuestionsIncorrect;
    public int totalScore;
    public float avgScore;
    public long timeSpent;
    public String timeSpentFormatted;

    public JamSkill skill;

    public String skillGroupName;

    public boolean proBadge;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors writeToParcel field for field. A field added to only one side misreads everything
     * after it.
     */
    protected JamSkillView(Parcel in) {
        numSessions = in.readInt();
        numQuestions = in.readInt();
        numQuestionsCorrect = in.readInt();
        numQuestionsPartiallyCorrect = in.readInt();
        numQuestionsIncorrect = in.readInt();
        totalScore = in.readInt();
        // avgScore is a float and timeSpent a long, so readFloat and readLong must sit at the same
        // positions as writeFloat and writeLong.
        avgScore = in.readFloat();
        timeSpent = in.readLong();
        timeSpentFormatted = in.readString();
        // readValue reads the type tag that writeValue wrote. A null skill therefore comes back as
        // null, and a present one is rebuilt through JamSkill's CREATOR.
        skill = (JamSkill) in.readValue(JamSkill.class.getClassLoader());
        skillGroupName = in.readString();
        // proBadge travels as a single byte, 1 or 0, and any non-zero byte reads as true.
        proBadge = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numSessions);
        dest.writeInt(numQuestions);
        dest.writeInt(numQuestionsCorrect);
        dest.writeInt(numQuestionsPartiallyCorrect);
        dest.writeInt(numQuestionsIncorrect);
        dest.writeInt(totalScore);
        dest.writeFloat(avgScore);
        dest.writeLong(timeSpent);
        dest.writeString(timeSpentFormatted);
        // writeValue is used instead of writeString-style calls because skill may be null and must
        // be tagged as a Parcelable for readValue.
        dest.writeValue(skill);
        dest.writeString(skillGroupName);
        dest.writeByte((byte) (proBadge ? 1 : 0));
    }

    public static final Creator<JamSkillView> CREATOR = new Creator<JamSkillView>() {
        @Override
        public JamSkillView createFromParcel(Parcel in) {
            return new JamSkillView(in);
        }

        @Override
        public JamSkillView[] newArray(int size) {
            return new JamSkillView[size];
        }
    };

    @Override
    public String toString() {
        return "JamSkillView{" +
                "numSessions=" + numSessions +
                ", numQuestions=" + numQuestions +
                ", numQuestionsCorrect=" + numQuestionsCorrect +
                ", numQuestionsPartiallyCorrect=" + numQuestionsPartiallyCorrect +
                ", numQuestionsIncorrect=" + numQuestionsIncorrect +
                ", totalScore=" + totalScore +
                ", avgScore=" + avgScore +
                ", timeSpent=" + timeSpent +
                ", timeSpentFormatted='" + timeSpentFormatted + '\'' +
                ", skill=" + skill +
                ", skillGroupName='" + skillGroupName + '\'' +
                ", proBadge='" + proBadge + '\'' +
                '}';
    }
}
