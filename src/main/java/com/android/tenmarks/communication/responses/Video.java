package com.android.tenmarks.communication.responses;

import java.io.Serializable;

/**
 * This class maps data of a video.
 * 
 */
public class Video implements Serializable {
	/**
	 * Implements Serializable, so any field type added later must be serializable too.
	 */
	public long videoId;
	public String title;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Video [videoId=" + videoId + ", title=" + title + "]";
	}
}
