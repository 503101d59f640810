/*
 * Describes the work-list reply and the shared base for its entries. getCarouselRequest fetches
 * the list for one classroom into data, whose workViews hold AssignableData subclasses. Each entry
 * carries its fields through a Parcel, tracks progress as a status string, and in getState chooses
 * the worksheet screen state from that status and the review flag. Subclasses supply the start,
 * submit, viewing-strategy and navigation hooks declared here.
 */
package com.android.tenmarks.communication.responses;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.RequestStatusListener;
import com.android.tenmarks.ui.worksheet.state.CompletedState;
import com.android.tenmarks.ui.worksheet.state.ImmediateFeedbackState;
import com.android.tenmarks.ui.worksheet.state.ReviewState;
import com.android.tenmarks.ui.worksheet.state.StartedState;
import com.android.tenmarks.ui.worksheet.state.WorkSheetState;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.List;

public class AssignableResponse extends Response {

    /**
     * Holds the entries together with the classroom time zone string and pointsAvailable; entries
     * are typed as the abstract base, so each element is some concrete subclass at runtime.
     */
    public static class AssignablePointsCompact {
        public List<AssignableData> workViews;
        public String classroomTimeZone;
        public int pointsAvailable;
    }

    public static abstract class AssignableData implements Parcelable {
        /**
         * Bundle key shared by putSelf, get and subclass getters such as Amplifier.get, so one
         * bundle holds at most one entry under it.
         */
        public static final String KEY = "work.sheet.data.key";

        public long id;
        public long assignableId;
        public long dueDateTimestamp;
        public long startDateTimestamp;
        public String type;
        public String title;
        public String spanishTitle;
        public String dueDate;
        public String dueDateTimePart;
        public String iconUrl;
        public String status;
        public int numDaysInDueDate;
        public int totalPoints;
        public boolean softDue;
        public boolean mIsReviewSupported;

        /**
         * Read order must match writeToParcel field for field, including the interleaved longs and
         * strings, and subclasses append their own fields after this block. Booleans travel as a
         * byte, with nonzero meaning true.
         */
        protected AssignableData(Parcel in) {
            id = in.readLong();
            assignableId = in.readLong();
            type = in.readString();
            title = in.readString();
            spanishTitle = in.readString();
            dueDate = in.readString();
            dueDateTimestamp = in.readLong();
            iconUrl = in.readString();
            status = in.readString();
            startDateTimestamp = in.readLong();
            dueDateTimePart = in.readString();
            numDaysInDueDate = in.readInt();
            mIsReviewSupported = in.readByte() != 0;
            totalPoints = in.readInt();
            softDue = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(assignableId);
            dest.writeString(type);
            dest.writeString(title);
            dest.writeString(spanishTitle);
            dest.writeString(dueDate);
            dest.writeLong(dueDateTimestamp);
            dest.writeString(iconUrl);
            dest.writeString(status);
            dest.writeLong(startDateTimestamp);
            dest.writeString(dueDateTimePart);
            dest.writeInt(numDaysInDueDate);
            dest.writeByte((byte) (mIsReviewSupported ? 1 : 0));
            dest.writeInt(totalPoints);
            dest.writeByte((byte) (softDue ? 1 : 0));
        }

        /**
         * Status checks ignore case while the mark methods write upper-case values, so a server
         * value like started still counts as started.
         */
        public boolean isStarted() {
            return "STARTED".equalsIgnoreCase(status);
        }

        public void markStarted() {
            this.status = "STARTED";
        }

        public boolean isNotStarted() {
            return "NOT_STARTED".equalsIgnoreCase(status);
        }

        public boolean isInReview() {
            return "IN_REVIEW".equalsIgnoreCase(status);
        }

        public void markInReview() {
            this.status = "IN_REVIEW";
        }

        public void markCompleted() {
            this.status = "COMPLETED";
        }

        public boolean isCompleted() {
            return "COMPLETED".equalsIgnoreCase(status);
        }

        public boolean isReviewSupported() {
            return mIsReviewSupported;
        }

        /**
         * Spanish is chosen when pref equals the enum name SPANISH in any case; then an empty or
         * null spanishTitle falls back to title, so pref spanish with an empty spanishTitle
         * returns title. Any other or empty pref returns title.
         */
        public String getDisplayTitle(String pref) {
            if (!TextUtils.isEmpty(pref) && pref.equalsIgnoreCase(Classroom.LanguageName.SPANISH.name())) {
                return !TextUtils.isEmpty(spanishTitle) ? spanishTitle : title;
            }
            return title;
        }

        public void putSelf(Bundle bundle) {
            bundle.putParcelable(KEY, this);
        }

        /**
         * Returns null when the bundle has nothing under KEY.
         */
        public static AssignableData get(Bundle bundle) {
            return (AssignableData) bundle.getParcelable(KEY);
        }

        public abstract Request<WorkSheetStart> getStartRequest(Context context, Listener<WorkSheetStart> listener, ErrorListener errorListener);

        public abstract ViewingStrategy getViewingStrategy();

        public abstract boolean canBeStarted();

        public abstract Request<?> buildSubmitRequest(Context context, WorkSheetState ws, WorkRecordResponse wr, int totalPoints, final RequestStatusListener listener);

        public abstract void launchNextActivity(Context context);

        /**
         * Also stores isReviewSupported on this entry before choosing. With review supported,
         * IN_REVIEW gives ReviewState and STARTED gives StartedState; without it, both give
         * ImmediateFeedbackState. COMPLETED gives CompletedState either way, while NOT_STARTED or
         * any other status returns null, so callers must handle a null state.
         */
        public WorkSheetState getState(ViewingStrategy viewingStrategy, boolean isReviewSupported) {
            this.mIsReviewSupported = isReviewSupported;
            if (isReviewSupported) {
                if (isInReview()) {
                    return new ReviewState(viewingStrategy);
                } else if (isStarted()) {
                    return new StartedState(viewingStrategy);
                } else if (isCompleted()) {
                    return new CompletedState();
                }
            } else {
                if (isStarted() || isInReview()) {
                    return new ImmediateFeedbackState(viewingStrategy);
                } else if (isCompleted()) {
                    return new CompletedState();
                }
            }
            return null;
        }

    }

    /**
     * The start reply's data is declared as Object, so its shape is not fixed here.
     */
    public static class WorkSheetStart extends Response {
        public Object data;
    }

    /**
     * Classroom 7 gives /assignable/v/3/get_work_list/?classroomId=7 as a GET decoded into
     * AssignableResponse.
     */
    public static Request<AssignableResponse> getCarouselRequest(long classroomId, Listener<AssignableResponse> listener, ErrorListener errorListener) {
        String url = Urls.makeUri(String.format("/assignable/v/3/get_work_list/?classroomId=%s", Long.toString(classroomId))).toString();

        Request<AssignableResponse> req = new GsonRequest<AssignableResponse>(Request.Method.GET, url, AssignableResponse.class, null,
                listener, errorListener);
        return req;
    }

    public AssignablePointsCompact data;

}
