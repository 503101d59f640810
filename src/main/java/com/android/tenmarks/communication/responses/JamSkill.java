/*
 * Describes one practice skill as a Parcelable: its id, English and Spanish names, a standard
 * string and a class level id. This lets it be nested inside JamSkillView parcels, and toString
 * prints every field.
 */
package com.android.tenmarks.communication.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class JamSkill implements Parcelable {
    public long id;
    public String name;
    public String spanishName;

    public String standard;

    public long classLevelId;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is long, three strings, then long. writeToParcel must keep the same sequence, or
     * the strings and ids land in the wrong fields.
     */
    protected JamSkill(Parcel in) {
        id = in.readLong();
        name = in.readString();
        spanishName = in.readString();
        standard = in.readString();
        classLevelId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(spanishName);
        dest.writeString(standard);
        dest.writeLong(classLevelId);
    }

    /**
     * Required by Parcelable. JamSkillView's readValue reaches it through JamSkill's class loader.
     */
    public static final Creator<JamSkill> CREATOR = new Creator<JamSkill>() {
        @Override
        public JamSkill createFromParcel(Parcel in) {
            return new JamSkill(in);
        }

        @Override
        public JamSkill[] newArray(int size) {
            return new JamSkill[size];
        }
    };

    @Override
    public String toString() {
        return "JamSkill{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", spanishName='" + spanishName + '\'' +
                ", standard='" + standard + '\'' +
                ", classLevelId=" + classLevelId +
                '}';
    }
}
