/*
 * A Parcelable record of one recommended skill, holding its id plus English and Spanish names, so
 * it can travel inside the recommendations list of JamSummaryData.
 */
package com.android.tenmarks.communication.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class JamRecommendedSkill implements Parcelable {
    public long skillId;
    public String skillName;
    public String spanishName;

    /**
     * Reads the long id and then the two strings, the same order writeToParcel uses. The
     * constructor is protected, so code outside this package and its subclasses obtains instances
     * through CREATOR.
     */
    protected JamRecommendedSkill(Parcel in) {
        skillId = in.readLong();
        skillName = in.readString();
        spanishName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(skillId);
        dest.writeString(skillName);
        dest.writeString(spanishName);
    }

    public static final Creator<JamRecommendedSkill> CREATOR = new Creator<JamRecommendedSkill>() {
        @Override
        public JamRecommendedSkill createFromParcel(Parcel in) {
            return new JamRecommendedSkill(in);
        }

        @Override
        public JamRecommendedSkill[] newArray(int size) {
            return new JamRecommendedSkill[size];
        }
    };
}
