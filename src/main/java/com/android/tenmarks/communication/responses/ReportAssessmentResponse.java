/*
 * Holds the student assessment report and moves it between Android components.
 * getReportAssessmentRequest builds a Volley GET request whose GsonRequest parses the reply into a
 * ReportAssessmentResponse and hands it to the listener. putSelf and get store that object in a
 * Bundle and read it back under one fixed key. The data forms a tree: AssessmentData holds
 * UserAssessmentSet entries, and those hold UserAssessment entries with ClassLevel, Domain and
 * Standard parts. Every nested class writes its fields to a Parcel and reads them back in its
 * Parcel constructor in the same order, with a one-byte presence marker before each list so that a
 * null list survives the round trip.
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
 * Root of the report tree; its only state is data, which is parceled as one tagged value.
 */
public class ReportAssessmentResponse extends Response implements Parcelable {
    /**
     * Bundle key shared by putSelf and get; it differs from the assignment report's key, so both
     * reports can sit in one Bundle.
     */
    private static final String KEY = "report.assessment.key";

    /**
     * May be null: writeValue and readValue carry a null through the Parcel unchanged.
     */
    public AssessmentData data;

    /**
     * Reads data with readValue, matching the writeValue in writeToParcel; the AssessmentData
     * class loader lets Parcel find that class's CREATOR.
     */
    protected ReportAssessmentResponse(Parcel in) {
        data = (AssessmentData) in.readValue(AssessmentData.class.getClassLoader());
    }

    /**
     * Parcel and Bundle.getParcelable rebuild instances through this CREATOR, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<ReportAssessmentResponse> CREATOR = new Creator<ReportAssessmentResponse>() {
        @Override
        public ReportAssessmentResponse createFromParcel(Parcel in) {
            return new ReportAssessmentResponse(in);
        }

        @Override
        public ReportAssessmentResponse[] newArray(int size) {
            return new ReportAssessmentResponse[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor; the nested classes follow the same
        // rule.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag and the Parcelable's class name ahead of its fields, so the
        // reader must use readValue rather than calling AssessmentData's constructor directly.
        dest.writeValue(data);
    }

    /**
     * Top-level payload: a count of completed assessments plus the assessment sets that hold them.
     */
    public static class AssessmentData implements Parcelable {
        public int numCompletedAssessments;
        public List<UserAssessmentSet> userAssessmentSets;

        protected AssessmentData(Parcel in) {
            // Field order must mirror writeToParcel exactly (int, marker byte, then list); a
            // mismatch shifts every later read.
            numCompletedAssessments = in.readInt();
            // A marker of 0x01 means a list follows; 0x00 means the writer had null and nothing
            // more was written for this field.
            if (in.readByte() == 0x01) {
                userAssessmentSets = new ArrayList<UserAssessmentSet>();
                // readArrayList resolves each element written by writeList through the
                // UserAssessmentSet class loader.
                userAssessmentSets = in.readArrayList(UserAssessmentSet.class.getClassLoader());
            } else {
                userAssessmentSets = null;
            }
        }

        public static final Creator<AssessmentData> CREATOR = new Creator<AssessmentData>() {
            @Override
            public AssessmentData createFromParcel(Parcel in) {
                return new AssessmentData(in);
            }

            @Override
            public AssessmentData[] newArray(int size) {
                return new AssessmentData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(numCompletedAssessments);
            // Example: a null list writes only the byte 0x00, so the reader sets null and consumes
            // no list data.
            if (userAssessmentSets == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(userAssessmentSets);
            }
        }
    }

    /**
     * Groups UserAssessment entries that share one class level and assessment type.
     */
    public static class UserAssessmentSet implements Parcelable {
        public ClassLevel classLevel;
        public String assessmentType;
        public List<UserAssessment> userAssessments;

        protected UserAssessmentSet(Parcel in) {
            // Nullable ClassLevel read as a tagged value, matching writeValue(classLevel) below.
            classLevel = (ClassLevel) in.readValue(ClassLevel.class.getClassLoader());
            assessmentType = in.readString();
            if (in.readByte() == 0x01) {
                userAssessments = new ArrayList<UserAssessment>();
                userAssessments = in.readArrayList(UserAssessment.class.getClassLoader());
            } else {
                userAssessments = null;
            }
        }

        public static final Creator<UserAssessmentSet> CREATOR = new Creator<UserAssessmentSet>() {
            @Override
            public UserAssessmentSet createFromParcel(Parcel in) {
                return new UserAssessmentSet(in);
            }

            @Override
            public UserAssessmentSet[] newArray(int size) {
                return new UserAssessmentSet[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order here (classLevel, assessmentType, marker, list) is the order the
            // constructor reads in.
            dest.writeValue(classLevel);
            dest.writeString(assessmentType);
            if (userAssessments == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(userAssessments);
            }
        }
    }

    /**
     * Per-domain result inside one UserAssessment, parceled field by field in declaration order.
     */
    public static class Domain implements Parcelable {
        public long id;
        public String code;
        public String name;
        public int sequence;
        /**
         * Typed as Object and passed through writeValue and readValue, which handle null, boxed
         * numbers and strings; a value of a type Parcel cannot write makes writeValue throw.
         */
        public Object superDomainId;
        public int monsterCode;
        public int numQuestions;
        public int numCorrect;
        public float score;
        public float percentage;

        protected Domain(Parcel in) {
            id = in.readLong();
            code = in.readString();
            name = in.readString();
            sequence = in.readInt();
            superDomainId = in.readValue(Object.class.getClassLoader());
            monsterCode = in.readInt();
            numQuestions = in.readInt();
            numCorrect = in.readInt();
            score = in.readFloat();
            percentage = in.readFloat();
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
            dest.writeLong(id);
            dest.writeString(code);
            dest.writeString(name);
            dest.writeInt(sequence);
            dest.writeValue(superDomainId);
            dest.writeInt(monsterCode);
            dest.writeInt(numQuestions);
            dest.writeInt(numCorrect);
            dest.writeFloat(score);
            dest.writeFloat(percentage);
        }

        /**
         * Domain, Standard and UserAssessment all format score through this same NumberUtils call,
         * so their scores render alike.
         */
        public String getFormattedScore() {
            return NumberUtils.getFormattedFloat(score, 1);
        }
    }

    /**
     * Per-standard result; here classLevel is a plain String, unlike the ClassLevel objects used
     * elsewhere in this file.
     */
    public static class Standard implements Parcelable {
        public long id;
        public String code;
        public String name;
        public String classLevel;
        public int classLevelSequence;
        public String text;
        public int sequence;
        public int numQuestions;
        public int numCorrect;
        public float score;
        public float percentage;

        protected Standard(Parcel in) {
            id = in.readLong();
            code = in.readString();
            name = in.readString();
            classLevel = in.readString();
            classLevelSequence = in.readInt();
            text = in.readString();
            sequence = in.readInt();
            numQuestions = in.readInt();
            numCorrect = in.readInt();
            score = in.readFloat();
            percentage = in.readFloat();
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
            dest.writeLong(id);
            dest.writeString(code);
            dest.writeString(name);
            dest.writeString(classLevel);
            dest.writeInt(classLevelSequence);
            dest.writeString(text);
            dest.writeInt(sequence);
            dest.writeInt(numQuestions);
            dest.writeInt(numCorrect);
            dest.writeFloat(score);
            dest.writeFloat(percentage);
        }

        public String getFormattedScore() {
            return NumberUtils.getFormattedFloat(score, 1);
        }
    }

    /**
     * Shared by UserAssessmentSet and UserAssessment; both write it with writeValue, so each
     * reader must use readValue with this class loader.
     */
    public static class ClassLevel implements Parcelable {
        public long id;
        public int sequence;
        public String name;
        public String guid;
        public String shortDisplayName;
        public String displayName;

        protected ClassLevel(Parcel in) {
            id = in.readLong();
            sequence = in.readInt();
            name = in.readString();
            guid = in.readString();
            shortDisplayName = in.readString();
            displayName = in.readString();
        }

        public static final Creator<ClassLevel> CREATOR = new Creator<ClassLevel>() {
            @Override
            public ClassLevel createFromParcel(Parcel in) {
                return new ClassLevel(in);
            }

            @Override
            public ClassLevel[] newArray(int size) {
                return new ClassLevel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeInt(sequence);
            dest.writeString(name);
            dest.writeString(guid);
            dest.writeString(shortDisplayName);
            dest.writeString(displayName);
        }
    }

    /**
     * One taken assessment, with totals, dates in both string and long fields, and optional domain
     * and standard breakdowns.
     */
    public static class UserAssessment implements Parcelable {
        public long id;
        public long assignableId;
        public ClassLevel classLevel;
        public String title;
        public float score;
        public float percentage;
        public int numQuestions;
        public int numCorrect;
        public int numPartiallyCorrect;
        public String assessmentType;
        public String status;
        public String completedAt;
        public long _completedAt;
        public String dueDate;
        public long _dueDate;
        public List<Domain> domains;
        public List<Standard> standards;
        public String timeSpent;

        /**
         * Reads fifteen scalar and value fields, then the domains marker and list, then the
         * standards marker and list, then timeSpent; any new field must go in at the same spot
         * here and in writeToParcel.
         */
        protected UserAssessment(Parcel in) {
            id = in.readLong();
            assignableId = in.readLong();
            classLevel = (ClassLevel) in.readValue(ClassLevel.class.getClassLoader());
            title = in.readString();
            score = in.readFloat();
            percentage = in.readFloat();
            numQuestions = in.readInt();
            numCorrect = in.readInt();
            numPartiallyCorrect = in.readInt();
            assessmentType = in.readString();
            status = in.readString();
            completedAt = in.readString();
            _completedAt = in.readLong();
            dueDate = in.readString();
            _dueDate = in.readLong();
            // Each list has its own marker; for example, null domains with three standards yields
            // the bytes 0x00, then 0x01 followed by the three-element list.
            if (in.readByte() == 0x01) {
                domains = new ArrayList<Domain>();
                domains = in.readArrayList(Domain.class.getClassLoader());
            } else {
                domains = null;
            }
            if (in.readByte() == 0x01) {
                standards = new ArrayList<Standard>();
                standards = in.readArrayList(Standard.class.getClassLoader());
            } else {
                standards = null;
            }
            // timeSpent comes last because writeToParcel writes it after both lists.
            timeSpent = in.readString();
        }

        public static final Creator<UserAssessment> CREATOR = new Creator<UserAssessment>() {
            @Override
            public UserAssessment createFromParcel(Parcel in) {
                return new UserAssessment(in);
            }

            @Override
            public UserAssessment[] newArray(int size) {
                return new UserAssessment[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(assignableId);
            dest.writeValue(classLevel);
            dest.writeString(title);
            dest.writeFloat(score);
            dest.writeFloat(percentage);
            dest.writeInt(numQuestions);
            dest.writeInt(numCorrect);
            dest.writeInt(numPartiallyCorrect);
            dest.writeString(assessmentType);
            dest.writeString(status);
            dest.writeString(completedAt);
            dest.writeLong(_completedAt);
            dest.writeString(dueDate);
            dest.writeLong(_dueDate);
            // Markers are written even for empty lists (0x01 plus a zero-length list), so only
            // null turns into 0x00.
            if (domains == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(domains);
            }
            if (standards == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeList(standards);
            }
            dest.writeString(timeSpent);
        }

        public String getFormattedScore() {
            return NumberUtils.getFormattedFloat(score, 1);
        }
    }

    /**
     * The flag picks the endpoint: when true the language is put into the path, and when false the
     * language argument is ignored.
     */
    public static Request<ReportAssessmentResponse> getReportAssessmentRequest(
            boolean isSchoolYearBTS16OrAfter,
            String language,
            com.android.volley.Response.Listener<ReportAssessmentResponse> listener,
            com.android.volley.Response.ErrorListener errorListener) {
        String url;
        // Example: true with "es" gives "/student_reports/assessments/language/es"; false gives
        // "/student_reports/assessments".
        if (isSchoolYearBTS16OrAfter) {
            url = String.format("/student_reports/assessments/language/%s", language);
        } else {
            url = "/student_reports/assessments";
        }
        // Urls.makeUri turns the path into a Uri; buildUpon().build() adds nothing, so the string
        // is that Uri's own string form.
        url = Urls.makeUri(url).buildUpon()
                .build().toString();
        LogUtils.LOGD("ReportsDashboard", "Assessment report url: " + url);
        // The returned request is not yet queued; the caller must add it to a Volley RequestQueue.
        // The parsed ReportAssessmentResponse goes to listener, and failures go to errorListener.
        return new GsonRequest<ReportAssessmentResponse>(
                Request.Method.GET,
                url,
                ReportAssessmentResponse.class,
                null,
                listener,
                errorListener);
    }

    /**
     * Stores this object under KEY; a later call on the same Bundle replaces the earlier entry.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    /**
     * Returns null when the Bundle has no entry under KEY; the cast fails if a different
     * Parcelable was stored there.
     */
    public static ReportAssessmentResponse get(Bundle bundle) {
        return (ReportAssessmentResponse) bundle.getParcelable(KEY);
    }
}
