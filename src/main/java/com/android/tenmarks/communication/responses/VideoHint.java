/*
 * Describes one video hint with optional closed-caption tracks and moves it between components
 * either inside a Bundle or through a Parcel. putSelf and get share one private key, so a hint
 * stored with putSelf is read back with get from the same Bundle. The parcel constructors read
 * fields in exactly the order writeToParcel writes them, and a flag byte tells the reader whether
 * a caption list follows. getVideoRequest builds a GET request whose listener receives a
 * VideoHint.
 */
package com.android.tenmarks.communication.responses;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.tenmarks.toolbox.GsonRequest;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Video hint data, passed between components as a {@link Parcelable}.
 * 
 */
public class VideoHint implements Parcelable {
	/**
	 * Bundle key shared by putSelf and get; changing it makes hints stored under the old key
	 * unreadable.
	 */
	private static final String KEY = "video.hint.data.key";

	public long sequence;
	public String title;
	public String description;
	public String url;
	public boolean closeCaptioned;
	public List<CloseCaptionView> closeCaptionViews;

	public VideoHint() {
	}

	public void putSelf(Bundle args) {
		args.putParcelable(KEY, this);
	}

	/**
	 * Returns null when the Bundle holds nothing under the key; the cast throws if a different
	 * Parcelable was stored there.
	 */
	public static VideoHint get(Bundle bundle) {
		return (VideoHint) bundle.getParcelable(KEY);
	}

	public static class CloseCaptionView implements Parcelable {
		public String language;
		public String languageCode;
		public String captionUrl;

		/**
		 * Reads captionUrl first, then language, then languageCode, matching writeToParcel;
		 * reordering only one side swaps the values.
		 */
		protected CloseCaptionView(Parcel in) {
			captionUrl = in.readString();
			language = in.readString();
			languageCode = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(captionUrl);
			dest.writeString(language);
			dest.writeString(languageCode);
		}

		public static final Parcelable.Creator<CloseCaptionView> CREATOR = new Parcelable.Creator<CloseCaptionView>() {
			@Override
			public CloseCaptionView createFromParcel(Parcel in) {
				return new CloseCaptionView(in);
			}

			@Override
			public CloseCaptionView[] newArray(int size) {
				return new CloseCaptionView[size];
			}
		};
	}

	protected VideoHint(Parcel in) {
		sequence = in.readLong();
		title = in.readString();
		description = in.readString();
		url = in.readString();
		closeCaptioned = in.readByte() != 0;
		// A flag byte of 1 means a list was written; any other value leaves the list null, so null
		// and empty lists stay distinct after a round trip.
		if (in.readByte() == 0x01) {
			closeCaptionViews = new ArrayList<CloseCaptionView>();
			in.readList(closeCaptionViews, CloseCaptionView.class.getClassLoader());
		} else {
			closeCaptionViews = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sequence);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeByte((byte) (closeCaptioned ? 1 : 0));
		if (closeCaptionViews == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(closeCaptionViews);
		}
	}

	public static final Parcelable.Creator<VideoHint> CREATOR = new Parcelable.Creator<VideoHint>() {
		@Override
		public VideoHint createFromParcel(Parcel in) {
			return new VideoHint(in);
		}

		@Override
		public VideoHint[] newArray(int size) {
			return new VideoHint[size];
		}
	};

	public static Request<VideoHint> getVideoRequest(String requestUri,
			com.android.volley.Response.Listener<VideoHint> responseListener,
			com.android.volley.Response.ErrorListener errorListener) {
		Request<VideoHint> request = new GsonRequest<VideoHint>(Request.Method.GET, requestUri, VideoHint.class, null, responseListener, errorListener);
		return request;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "VideoHint{" +
				"sequence=" + sequence +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				", url='" + url + '\'' +
				'}';
	}
}
