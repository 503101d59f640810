/*
 * Reports the seconds played in a game and carries back the remaining time allowances.
 * getTimePlayedRequest encodes the game and seconds into a query string and returns a GET request
 * whose listener receives this type. toString prints both levels in a readable form.
 */
package com.android.tenmarks.communication.responses;

import com.android.tenmarks.communication.Urls;
import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

/**
 * This class maps to the JSON response of reporting time played in a game.
 * 
 */
public class TimePlayedResponse extends Response {
	public TimePlayed data;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// A null data prints as an empty string rather than the text null.
		return "TimePlayedResponse{" +
				"data=" + (data != null ? data : "") +
				'}';
	}

	public static class TimePlayed {
		public int secondsLeftForDay;
		public int secondsLeftForGame;
		public int gameId;
		public long userId;
		public boolean hasTimeLeft;

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "TimePlayed{" +
					"secondsLeftForDay=" + secondsLeftForDay +
					", secondsLeftForGame=" + secondsLeftForGame +
					", gameId=" + gameId +
					", userId=" + userId +
					", hasTimeLeft=" + hasTimeLeft +
					'}';
		}

	};

	public static Request<TimePlayedResponse> getTimePlayedRequest(int gameid, int seconds,
			com.android.volley.Response.Listener<TimePlayedResponse> responseListener,
			com.android.volley.Response.ErrorListener errorListener) {
		// Both values are formatted as decimal integers, so gameid 7 and seconds 30 give
		// /tenmarket/v/1/time_played?gameId=7&secondsPlayed=30, which is then passed to
		// Urls.makeUri.
		final String uri = Urls.makeUri(
				String.format("/tenmarket/v/1/time_played?gameId=%d&secondsPlayed=%d", gameid, seconds)).toString();
		final Request<TimePlayedResponse> request = new GsonRequest<TimePlayedResponse>(
				Request.Method.GET,
				uri,
				TimePlayedResponse.class,
				null,
				responseListener, errorListener);
		return request;
	}
}
