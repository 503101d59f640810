/*
 * Holds the student work records for one assignable item, together with the request that fetches
 * them. The records sit in data.studentWorkViews. Each WorkRecordData keeps its answer and work
 * status as raw strings and converts them to enums on demand, so the is... checks compare enum
 * constants and return false for unrecognised strings. The whole response can be stored in a
 * Bundle as a Serializable and read back from it. getFirstUnAnswered walks the records in order
 * and picks the first whose answer status is NOT_ANSWERED.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.tenmarks.utils.CommonUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.volley.Request;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

/**
 * This class is a wrapper for all the responses from the get work record request
 *
 */
public class WorkRecordResponse extends Response implements Serializable {
	public GetForAssignableResponse data;
	
	private static final String KEY = WorkRecordResponse.class.getName();

	public void putSelf(Bundle args) {
		args.putSerializable(KEY, this);
	}
	
	public static WorkRecordResponse get(Bundle args) {
		// Returns null if nothing was stored under the key; the cast throws if a different
		// Serializable was.
		return (WorkRecordResponse) args.getSerializable(KEY);
	}
	
	/**
	 * Returns the first record in list order whose answerStatus parses to NOT_ANSWERED, or null
	 * when none does; records with unrecognised statuses are skipped because their parsed status
	 * is null.
	 */
	public WorkRecordData getFirstUnAnswered() {
		final List<WorkRecordData> d = data.studentWorkViews;
		WorkRecordData firstUnAnswered = null;
		for (WorkRecordData data : d) {
			if (WorkRecordData.UserAnswerStatus.NOT_ANSWERED == data.getUserAnswerStatus()) {
				firstUnAnswered = data;
				break;
			}
		}
		
		return firstUnAnswered;
	}
	
	public static Request<WorkRecordResponse> getWorkRecordRequest(String countryLanguage, long id,
			com.android.volley.Response.Listener<WorkRecordResponse> responseListener,
			com.android.volley.Response.ErrorListener errorListener) {
		// The id is inserted as decimal text, so id 42 yields
		// /student_work/v/2/get_for_assignable/42/language/ followed by countryLanguage as given.
		final String uri = Urls.makeUri(
				String.format("/student_work/v/2/get_for_assignable/%s/language/%s", Long.toString(id), countryLanguage)).toString();
		final Request<WorkRecordResponse> request = new GsonRequest<WorkRecordResponse>(
				Request.Method.GET, uri, WorkRecordResponse.class, null, responseListener, errorListener);
		// Passes the request to CommonUtils to set its retry policy; it is then returned without
		// being queued.
		CommonUtils.setCustomizedRetryPolicy(request);
		return request;
	}

	public static class GetForAssignableResponse implements Serializable {
		public int nextStudentWorkIndex;
		public List<WorkRecordData> studentWorkViews;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "AssignableData {" +
					"nextStudentWorkIndex=" + nextStudentWorkIndex +
					", studentWorkViews= " + studentWorkViews.toString() +
					'}';
		}
	}

	public static class WorkRecordData implements Serializable {
		public long albumId;
		public long assignableId;
		public long categoryId;
		public long questionId;
		public long questionTypeId;
		public int timeSpent;
		public long trackId;
		public long id;
		public int numHintsUsed;
		public int numVideosUsed;
		/**
		 * A set, so duplicate video ids collapse into one entry.
		 */
		public HashSet<String> videosWatchedIds;
		public int numCorrectParts;
		public int numParts;
		public int version;
		public String ccQuestionId;
		public String studentWorkStatus;
		public String userAnswer;
		public String previousAnswer;
		public String answerStatus;		
 		public List<String> userAnswers;
		public boolean submitted;		
		public List<Object> scratchPaperViews;
		public Question question;
		public String classroomVersion;
 		public List<Boolean> partsCorrect;
		public boolean immediateFeedbackSupported;
		public String displayNumber;
		public String message;
		public String source;
		public Object fromAutosave;
		public boolean secondAttemptAllowed;
		public int pointsGained;
		
		/**
		 * Maps answerStatus to the enum by its exact, case-sensitive constant name; an unknown
		 * name is logged and null is returned, so callers must allow for null.
		 */
		public UserAnswerStatus getUserAnswerStatus() {
			UserAnswerStatus status = null;
			try {
				status = UserAnswerStatus.valueOf(answerStatus);
			} catch (IllegalArgumentException iae) {
				LogUtils.LOGE("WorkRecordResponse", "Illegal Arg", iae);
			}
			
			return status;
		}
		
		/**
		 * Applies the same conversion to studentWorkStatus; for example, SECOND_ATTEMPT makes
		 * isSecondAttempt true, while second_attempt is logged and yields null.
		 */
		public UserWorkStatus getUserWorkStatus() {
			UserWorkStatus status = null;
			try {
				status = UserWorkStatus.valueOf(studentWorkStatus);
			} catch (IllegalArgumentException iae) {
				LogUtils.LOGE("WorkRecordResponse", "Illegal Arg", iae);
			}
			
			return status;
		}
		
		/**
		 * Constant names must match the stored status strings exactly, because valueOf is used;
		 * renaming a constant breaks parsing of that status.
		 */
		public static enum UserAnswerStatus {
			CORRECT,
			INCORRECT,
			PARTIALLY_CORRECT,
			NOT_GRADED,
			NOT_ANSWERED,
			REGRADED_CORRECT,
			REVISION_CHANGED,
			WORK_ALREADY_SUBMITTED
		}
		
		public static enum UserWorkStatus {
			VIEWED,
			UNVIEWED,
			FIRST_ATTEMPT,
			SECOND_ATTEMPT
		}
		
		/**
		 * Each of these checks parses the status again on every call, and a status that cannot be
		 * parsed makes every one of them false.
		 */
		public boolean isUnViewed() {
			return UserWorkStatus.UNVIEWED == getUserWorkStatus();
		}
		
		public boolean isSecondAttempt() {
			return UserWorkStatus.SECOND_ATTEMPT == getUserWorkStatus();
		}
		
		public boolean isCorrect() {
			return UserAnswerStatus.CORRECT == getUserAnswerStatus();
		}
		
		public boolean isIncorrect() {
			return UserAnswerStatus.INCORRECT == getUserAnswerStatus();
		}
		
		public boolean isPartiallyCorrect() {
			return UserAnswerStatus.PARTIALLY_CORRECT == getUserAnswerStatus();
		}
		
		public boolean isRevisionChanged() {
			return UserAnswerStatus.REVISION_CHANGED == getUserAnswerStatus();
		}

		public boolean isRegradedCorrect() {
			return UserAnswerStatus.REGRADED_CORRECT == getUserAnswerStatus();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Builds a single-line dump of the fields; a null userAnswers, scratchPaperViews,
			// question or partsCorrect prints as an empty string.
			return "WorkRecordData {" +
					"albumId=" + albumId +
					", assignableId=" + assignableId +
					", categoryId=" + categoryId +
					", questionId=" + questionId +
					", questionTypeId=" + questionTypeId +
					", timeSpent=" + timeSpent +
					", trackId=" + trackId +
					", id=" + id +
					", numHintsUsed=" + numHintsUsed +
					", numVideosUsed=" + numVideosUsed + 
					", videosWatchedIds=" + videosWatchedIds.toString() + 
					", numCorrectParts=" + numCorrectParts +
					", numParts=" + numParts +
					", version=" + version +
					", ccQuestionId='" + ccQuestionId + '\'' +
					", studentWorkStatus='" + studentWorkStatus + '\'' +
					", userAnswer='" + userAnswer + '\'' +
					", previousAnswer='" + previousAnswer + '\'' +
					", answerStatus='" + answerStatus + '\'' +
					", userAnswers=" + (userAnswers != null ? userAnswers.toString() : "") +
					", submitted=" + submitted +
					", scratchPaperViews=" + (scratchPaperViews != null ? scratchPaperViews.toString() : "") +
					", question=" + (question != null ? question.toString() : "") +
					", classroomVersion='" + classroomVersion + '\'' +
					", displayNumber='" + displayNumber + '\'' +
					", partsCorrect='" + (partsCorrect != null ? partsCorrect.toString() : "") + '\'' +
					", displayNumber='" + displayNumber + '\'' +
					", message='" + message + '\'' +
					", secondAttemptAllowed=" + secondAttemptAllowed +
					", immediateFeedbackSupported=" + immediateFeedbackSupported +
					", pointsGained=" + pointsGained +
					'}';
		}
	}
}
