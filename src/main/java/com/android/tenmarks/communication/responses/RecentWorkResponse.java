/*
 * Models a page of a student's recent assignment work, builds the request that fetches it, and
 * lets the parsed result travel inside an Android Bundle. getRecentWorkRequest issues a GET, and
 * GsonRequest binds the reply into RecentWorkResponse. The tree runs from RecentWorkResponse to
 * RecentWorkData, to a list of UserAssignment, to a list of Worksheet. Each level is Parcelable
 * and writes its fields in the order its Parcel constructor reads them, with a one-byte flag
 * before each list so that null and present lists stay distinct. putSelf and get store and fetch
 * the response under one private key.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.LogUtils;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

public class RecentWorkResponse extends Response implements Parcelable{

    /**
     * The one Bundle key shared by putSelf and get.
     */
    private static final String KEY = "recent.work.key";

    public RecentWorkData data;

    /**
     * Restores the data written by writeToParcel, or null if a null was written.
     */
    public RecentWorkResponse(Parcel in) {
        data = (RecentWorkData) in.readValue(RecentWorkData.class.getClassLoader());
    }

    public static Request<RecentWorkResponse> getRecentWorkRequest(int page, boolean supportsLocalization,
                                                                   String languageCode,
                                                                   com.android.volley.Response.Listener<RecentWorkResponse> listener,
                                                                   com.android.volley.Response.ErrorListener errorListener) {
        // With supportsLocalization true, languageCode es and page 2, the path is
        // /student_reports/get_recent_work/language/es?pageNum=2. With supportsLocalization false,
        // the language segment is dropped and languageCode is ignored.
        String url = Urls.makeUri("/student_reports/get_recent_work" + (supportsLocalization ? "/language/" +
                            languageCode : "")).buildUpon()
                .appendQueryParameter("pageNum", Integer.toString(page))
                .build()
                .toString();
        // Logs the final URL under the ReportsDashboard tag before the request is built.
        LogUtils.LOGD("ReportsDashboard", "Recent work url: " + url);

        // Returned unsent; the caller must add it to a Volley RequestQueue for listener or
        // errorListener to fire.
        return new GsonRequest<>(Request.Method.GET, url,
                RecentWorkResponse.class,
                null, listener, errorListener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(data);
    }

    public static class RecentWorkData implements Parcelable {
        public int numCompletedAssignments;
        public List<UserAssignment> userAssignments;
        public int numPages;

        /**
         * Reads in writeToParcel's order: the count, the presence flag, the list only when the
         * flag is 1, then numPages. A flag of 0 leaves userAssignments null.
         */
        public RecentWorkData(Parcel in) {
            numCompletedAssignments = in.readInt();
            if (in.readByte() == 1) {
                userAssignments = new ArrayList<>();
                // writeList stored each element as a tagged value, so readArrayList rebuilds each
                // one through UserAssignment.CREATOR using the given class loader.
                userAssignments = in.readArrayList(UserAssignment.class.getClassLoader());
            } else {
                userAssignments = null;
            }
            numPages = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(numCompletedAssignments);
            // The flag byte must come before the list because the reader decides from it whether a
            // list follows. 0 means null, and 1 means a list, even an empty one.
            if (userAssignments == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(userAssignments);
            }
            dest.writeInt(numPages);
        }

        public static final Creator<RecentWorkData> CREATOR = new Creator<RecentWorkData>() {
            @Override
            public RecentWorkData createFromParcel(Parcel in) {
                return new RecentWorkData(in);
            }

            @Override
            public RecentWorkData[] newArray(int size) {
                return new RecentWorkData[size];
            }
        };
    }

    /**
     * One assignment with its scores and timing; time spent is carried both as the timeSpent
     * string and as timeSpentSeconds.
     */
    public static class UserAssignment implements Parcelable {
        public List<Worksheet> worksheets;
        public String status;
        public String title;
        public long albumId;
        public long trackId;
        public String standard;
        public int numQuestions;
        public int numCorrect;
        public int numPartiallyCorrect;
        public float totalScore;
        public int numHints;
        public int numVideos;
        public String timeSpent;
        public int timeSpentSeconds;
        public String completedAt;
        public String dueDate;
        public int monsterCode;
        public String domainTitle;
        public String source;

        /**
         * Mirrors writeToParcel field for field, with the worksheets flag first. A field added to
         * one method must be added at the same position in the other, or every later read is
         * shifted.
         */
        public UserAssignment(Parcel in) {
            if (in.readByte() == 1) {
                worksheets = new ArrayList<>();
                worksheets = in.readArrayList(Worksheet.class.getClassLoader());
            } else {
                worksheets = null;
            }
            status = in.readString();
            title = in.readString();
            albumId = in.readLong();
            trackId = in.readLong();
            standard = in.readString();
            numQuestions = in.readInt();
            numCorrect = in.readInt();
            numPartiallyCorrect = in.readInt();
            totalScore = in.readFloat();
            numHints = in.readInt();
            numVideos = in.readInt();
            timeSpent = in.readString();
            timeSpentSeconds = in.readInt();
            completedAt = in.readString();
            dueDate = in.readString();
            monsterCode = in.readInt();
            domainTitle = in.readString();
            source = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (worksheets == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(worksheets);
            }
            dest.writeString(status);
            dest.writeString(title);
            dest.writeLong(albumId);
            dest.writeLong(trackId);
            dest.writeString(standard);
            dest.writeInt(numQuestions);
            dest.writeInt(numCorrect);
            dest.writeInt(numPartiallyCorrect);
            dest.writeFloat(totalScore);
            dest.writeInt(numHints);
            dest.writeInt(numVideos);
            dest.writeString(timeSpent);
            dest.writeInt(timeSpentSeconds);
            dest.writeString(completedAt);
            dest.writeString(dueDate);
            dest.writeInt(monsterCode);
            dest.writeString(domainTitle);
            dest.writeString(source);
        }

        public static Parcelable.Creator<UserAssignment> CREATOR =
                new Parcelable.Creator<UserAssignment>() {
                    @Override
                    public UserAssignment[] newArray(int size) {
                        return new UserAssignment[size];
                    }
                    @Override
                    public UserAssignment createFromParcel(Parcel source) {
                        return new UserAssignment(source);
                    }
                };

        /**
         * Case-insensitive match, so "Completed" and "COMPLETED" both count; status must be
         * non-null or this throws NullPointerException.
         */
        public boolean isCompleted() {
            return status.equalsIgnoreCase("completed");
        }
    }

    /**
     * One worksheet within an assignment; its worksheetType and status strings drive the predicate
     * methods below.
     */
    public static class Worksheet implements Parcelable {
        public long id;
        public long assignableId;
        public String worksheetType;
        public int numQuestions;
        public int numCorrect;
        public int numPartiallyCorrect;
        public float totalScore;
        public float cumulativeScore;
        public float cumulativePercentage;
        public int numHints;
        public int numVideos;
        public String timeSpent;
        public int timeSpentSeconds;
        public String status;
        public String completedAt;


        /**
         * Reads two longs, a string, three ints, three floats, two ints, a string, an int and two
         * strings, in the exact order writeToParcel writes them.
         */
        public Worksheet(Parcel in) {
            id = in.readLong();
            assignableId = in.readLong();
            worksheetType = in.readString();
            numQuestions = in.readInt();
            numCorrect = in.readInt();
            numPartiallyCorrect = in.readInt();
            totalScore = in.readFloat();
            cumulativeScore = in.readFloat();
            cumulativePercentage = in.readFloat();
            numHints = in.readInt();
            numVideos = in.readInt();
            timeSpent = in.readString();
            timeSpentSeconds = in.readInt();
            status = in.readString();
            completedAt = in.readString();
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
            dest.writeFloat(cumulativeScore);
            dest.writeFloat(cumulativePercentage);
            dest.writeInt(numHints);
            dest.writeInt(numVideos);
            dest.writeString(timeSpent);
            dest.writeInt(timeSpentSeconds);
            dest.writeString(status);
            dest.writeString(completedAt);
        }

        public static Parcelable.Creator<Worksheet> CREATOR =
                new Parcelable.Creator<Worksheet>() {
                    @Override
                    public Worksheet[] newArray(int size) {
                        return new Worksheet[size];
                    }
                    @Override
                    public Worksheet createFromParcel(Parcel source) {
                        return new Worksheet(source);
                    }
                };

        /**
         * The type predicates compare worksheetType case-insensitively against main, do_over and
         * TI. At most one of them can be true, and worksheetType must be non-null.
         */
        public boolean isMain() {
            return worksheetType.equalsIgnoreCase("main");
        }

        public boolean isDoOver() {
            return worksheetType.equalsIgnoreCase("do_over");
        }

        public boolean isAmplifier() {
            return worksheetType.equalsIgnoreCase("TI");
        }

        /**
         * The status predicates work the same way on status, matching submitted, not_started and
         * started, and also need status to be non-null.
         */
        public boolean isSubmitted() {
            return status.equalsIgnoreCase("submitted");
        }

        public boolean isNotStarted() {
            return status.equalsIgnoreCase("not_started");
        }

        public boolean isStarted() {
            return status.equalsIgnoreCase("started");
        }
    }

    /**
     * Stores this response under KEY, replacing any earlier value there.
     */
    public void putSelf(Bundle bundle) {
        bundle.putParcelable(KEY, this);
    }

    /**
     * Returns what putSelf stored, or null when the Bundle holds nothing under KEY.
     */
    public static RecentWorkResponse get(Bundle bundle) {
        return bundle.getParcelable(KEY);
    }

    /**
     * The static CREATOR field the Parcelable contract requires; the Android framework uses it to
     * rebuild RecentWorkResponse from a Parcel.
     */
    public static final Parcelable.Creator<RecentWorkResponse> CREATOR =
            new Parcelable.Creator<RecentWorkResponse>() {
                @Override
                public RecentWorkResponse createFromParcel(Parcel in) {
                    return new RecentWorkResponse(in);
                }

                @Override
                public RecentWorkResponse[] newArray(int size) {
                    return new RecentWorkResponse[size];
                }
            };
}
