/*
 * Sends a student's answer as a POST and models the reply, whose data is a
 * WorkRecordResponse.WorkRecordData. getCheckWorkRecordRequest builds the URL from a fixed tool
 * id, the language and the record id. It overrides getBody to serialise the record to JSON, drop
 * its question and set submission flags, while getHeaders and getBodyContentType mark the body as
 * JSON. The returned request is not yet queued.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.PendingGsonRequest;
import com.android.tenmarks.toolbox.PendingResponseListener;
import com.android.tenmarks.utils.GsonUtils;
import com.android.tenmarks.utils.LogUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class StudentWorkRecordResponse extends Response {
	
	public WorkRecordResponse.WorkRecordData data;
	public static Request<StudentWorkRecordResponse> getCheckWorkRecordRequest(
			 String language, final WorkRecordResponse.WorkRecordData data,
			boolean isAssessment, boolean isQuestionAnswered,
			PendingResponseListener<StudentWorkRecordResponse> listener,
			com.android.volley.Response.ErrorListener error) {
		
		int toolId = 2;
		String workRecordId = Long.toString(data.id);
		// Example: language "en" and data.id 123 give /student_work/v/2/language/en/123.
		String urlString = Urls.makeUri(
					String.format("/student_work/v/%d/language/%s/%s", toolId, language, workRecordId))
					.buildUpon().build().toString();
			
			LogUtils.LOGD("StudentWorkRecordResponse >> ", "getCheckWorkRecordRequest is >> " + urlString );
			
			Request<StudentWorkRecordResponse> request = new PendingGsonRequest(
					Request.Method.POST, urlString, StudentWorkRecordResponse.class,
							null, listener, error){
				@Override
				public byte[] getBody() throws AuthFailureError {
					final JsonParser parser = new JsonParser();
					// Serialising and re-parsing gives a separate JSON tree, so properties can be
					// removed and added without touching the data object itself.
					JsonObject jsResultWorkRecordDataItem = parser.parse(GsonUtils.toJson(data)).getAsJsonObject();
					if(jsResultWorkRecordDataItem!=null){
						// The question object is left out of the body sent to the server.
						jsResultWorkRecordDataItem.remove("question");
						// In an assessment, submitted follows isQuestionAnswered; otherwise
						// submitted is always true and secondAttemptAllowed is copied from data.
						if(isAssessment)
							jsResultWorkRecordDataItem.addProperty("submitted", isQuestionAnswered);		//set asses true/false
						else{
							jsResultWorkRecordDataItem.addProperty("submitted", true);
							jsResultWorkRecordDataItem.addProperty("secondAttemptAllowed", data.secondAttemptAllowed);
						}
                    }
					
					LogUtils.LOGD("WorkRecordResponse", "getBody() >> " + jsResultWorkRecordDataItem.toString());
					return jsResultWorkRecordDataItem.toString().getBytes();	//single result
				}
				
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Adds Content-Type to the headers the parent request supplies, taking its
					// value from getBodyContentType.
					final Map<String, String> headers = super.getHeaders();
					headers.put("Content-Type", getBodyContentType());
					return headers;
				}
				
				@Override
				public String getBodyContentType() {
			        return "application/json";
			    }
			};
		return request;
	}

	@Override
	public String toString() {
		return "StudentWorkRecordResponse {" +
				"status=" + status +
				"message=" + message +
				"data=" + data +
				"}";
		}
}
