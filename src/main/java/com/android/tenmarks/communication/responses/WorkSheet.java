/*
 * Represents one worksheet assignable and supplies its type-specific behaviour: which viewing
 * strategy applies, whether it can be started, how its start and submit requests are built and
 * which screen opens next. Only worksheets whose worksheetType is MAIN or DO_OVER, compared
 * case-insensitively, get a strategy, can be started and launch the carousel. Parceling extends
 * the parent's: the parent's fields are written and read first, then these fields in one fixed
 * order. On success the submit request advances the worksheet state and opens the summary before
 * telling the caller's listener.
 */
package com.android.tenmarks.communication.responses;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.toolbox.RequestStatusListener;
import com.android.tenmarks.ui.worksheet.state.WorkSheetState;
import com.android.tenmarks.ui.worksheet.type.MainOrDoOverStrategy;
import com.android.tenmarks.ui.worksheet.type.ViewingStrategy;
import com.android.tenmarks.utils.ActivityUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * This class maps to the JSON returned from the server.
 * 
 */
public class WorkSheet extends AssignableResponse.AssignableData {
	public static final String TYPE = "WORKSHEET";

	public long albumId;
	public long assignmentId;
	public long trackId;
	public long userAssignmentId;

	public int numMessages;
	public int numQuestions;

	public String source;
	public String trackCode;
	public String standard;
	public String worksheetType;
	public String userAssignmentStatus;

	public Object userAssignmentCompletedAt;

	public boolean isMain() {
		return "MAIN".equalsIgnoreCase(worksheetType);
	}
	
	public boolean isDoOver() {
		return "DO_OVER".equalsIgnoreCase(worksheetType);
	}
	
	public boolean isPlayList() {
		return "PLAYLIST".equalsIgnoreCase(source);		
	}
	
	public static boolean isWorkSheet(AssignableResponse.AssignableData data) {
		// Both the type string and the runtime class must agree; a WORKSHEET type carried by a
		// plain AssignableData returns false.
		return TYPE.equals(data.type) && (data instanceof WorkSheet);
	}
	
	@Override
	public ViewingStrategy getViewingStrategy() {
		// Returns null for any other worksheetType, so callers must handle a missing strategy.
		ViewingStrategy s = null;
		if (isDoOver() || isMain()) {
    		s = new MainOrDoOverStrategy();
    	}
		return s;
	}
	
	@Override
	public boolean canBeStarted() {
		return isDoOver() || isMain();
	}
	
	@Override
	public Request<AssignableResponse.WorkSheetStart> getStartRequest(Context context,
			com.android.volley.Response.Listener<AssignableResponse.WorkSheetStart> responseListener,
			com.android.volley.Response.ErrorListener errorListener) {
		// The id and the selected classroom language name fill the path, so id 42 gives
		// /assignable/worksheet/42/language/ followed by that name and then /start.
		final String uri = Urls.makeUri(
				String.format("/assignable/worksheet/%s/language/%s/start", Long.toString(id), LoginUtils.getSelectedClassroomLanguageName(context, true)))
				.toString();
		final Request<AssignableResponse.WorkSheetStart> request = new GsonRequest<AssignableResponse.WorkSheetStart>(
				Request.Method.GET, uri, AssignableResponse.WorkSheetStart.class, null, responseListener,
				errorListener);
		return request;
	}

	/**
	 * Must read in the same order that writeToParcel writes, after the parent constructor has
	 * consumed its own fields.
	 */
	protected WorkSheet(Parcel in) {
		super(in);
		albumId = in.readLong();
		assignmentId = in.readLong();
		trackId = in.readLong();
		userAssignmentId = in.readLong();
		numMessages = in.readInt();
		numQuestions = in.readInt();
		source = in.readString();
		trackCode = in.readString();
		standard = in.readString();
		worksheetType = in.readString();
		userAssignmentStatus = in.readString();
		// Read with readValue, which restores whatever type writeValue recorded for this field.
		userAssignmentCompletedAt = in.readValue(Object.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(albumId);
		dest.writeLong(assignmentId);
		dest.writeLong(trackId);
		dest.writeLong(userAssignmentId);
		dest.writeInt(numMessages);
		dest.writeInt(numQuestions);
		dest.writeString(source);
		dest.writeString(trackCode);
		dest.writeString(standard);
		dest.writeString(worksheetType);
		dest.writeString(userAssignmentStatus);
		dest.writeValue(userAssignmentCompletedAt);
	}
 
	public static final Parcelable.Creator<WorkSheet> CREATOR = new Parcelable.Creator<WorkSheet>() {
		@Override
		public WorkSheet createFromParcel(Parcel in) {
			return new WorkSheet(in);
		}

		@Override
		public WorkSheet[] newArray(int size) {
			return new WorkSheet[size];
		}
	};

	@Override
	public Request<?> buildSubmitRequest(final Context context,
			final WorkSheetState state, final WorkRecordResponse recordResponse,
			final int totalPoints, final RequestStatusListener listener) {
		return WorkSheetSubmitResponse.getWorkSheetSubmitRequest(context,
				id, state.isFinalSubmit(), new com.android.volley.Response.Listener<WorkSheetSubmitResponse>() {
					@Override
					public void onResponse(WorkSheetSubmitResponse response) {
						// Success is judged from the response body, not only from the transport; a
						// failed body becomes a VolleyError carrying the response message.
						if (response.isSuccessful()) {
							state.markNextState(WorkSheet.this);
							// The state is advanced even when context is null; only the summary
							// launch is skipped. Missing data gives an empty status and zero
							// points gained.
							if (null != context) {
								ActivityUtils.launchAssignmentSummary(context,
										WorkSheet.this, recordResponse, state,
										(null != response.data ? response.data.status : ""),
												totalPoints, (null != response.data ? response.data.pointsGainedOnSubmit : 0));
							}
							listener.onSuccess();
						} else {
							final VolleyError err = new VolleyError(response.message); 
							listener.onError(err);
						}
					}
				}, new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(error);
					}
				});
	}
	
	@Override
	public void launchNextActivity(Context context) {
		// Other worksheet types open nothing.
		if (isMain() || isDoOver()) {
			ActivityUtils.launchCarouselData(context, this);
		}
	}
}
