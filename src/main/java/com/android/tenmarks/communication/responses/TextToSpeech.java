/*
 * Wraps the sound URL returned for spoken text and builds the GET request that fetches it.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

/**
 * This class maps to the JSON returned from text to speech.
 * 
 */
public class TextToSpeech extends Response {
	public TextToSpeechData data;

	public static class TextToSpeechData {
		public String soundUrl;
	}

	/**
	 * Builds but does not queue the request; the caller must add it to a Volley queue, and the
	 * listener then receives a TextToSpeech instance.
	 */
	public static Request<TextToSpeech> getTextToSpeechRequest(String url,
			com.android.volley.Response.Listener<TextToSpeech> responseListener,
			com.android.volley.Response.ErrorListener errorListener) {
		Request<TextToSpeech> request = new GsonRequest<TextToSpeech>(Request.Method.GET, url, TextToSpeech.class, null,
				responseListener, errorListener);
		return request;
	}
}
