/*
 * One closed-caption cue: start and end times, style, and text, which defaults to empty.
 */
package com.android.tenmarks.utils;

public class Caption {
	public CloseCaptionTime start;
	public CloseCaptionTime end;
	public CloseCaptionStyle style;
	public String content = "";
}
