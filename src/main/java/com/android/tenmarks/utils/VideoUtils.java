/*
 * Helpers for the video screens. Two pick and measure the longest video title so a popup can be
 * sized. The rest store two preferences in the default SharedPreferences: the closed-caption
 * language, and a per-user flag for whether the math lab intro video has been shown.
 */
package com.android.tenmarks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.Video;

import java.util.List;

public class VideoUtils {

	private static final String KEY_CC_LANGUAGUE = "key_cc_language";
	private static final String KEY_IS_MATH_LAB_INTRO_VIDEO_SHOWN_ONCE = "key_is_math_lab_intro_video_shown_once";
	
	/**
	 * Uses >= so that, on equal lengths, the later video wins. An empty list returns an empty
	 * string.
	 */
	public static String getLongestVideoTitle(List<Video> arrVideos) {
		
		int prev = 0;
		String toRet = "";
		for (Video vid : arrVideos) {
			if (vid.title.length() >= prev) {
				toRet = vid.title;
				prev = vid.title.length();
			}
		}
		return toRet;
	}

	public static int calculateVideoTitleWidth(TextView view,
			String maxVideoTitle, Context context) {
		TextPaint textPaint = view.getPaint();
		Rect textBounds = new Rect();
		// Measures the tight pixel bounds of the title in the view's current paint, then adds four
		// padding widths. A 200 px title with 8 px padding gives 232.
		textPaint.getTextBounds(maxVideoTitle, 0, maxVideoTitle.length(),
				textBounds);
		return textBounds.width()
				+ (int) (4 * context.getResources().getDimension(R.dimen.video_hint_popup_padding));
	}

	public static void setLanguagePreference(Context context, String language){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a read right after sees the new value.
		sharedPreferences.edit().putString(KEY_CC_LANGUAGUE, language).commit();
	}
	
	public static String getLanguagePreference(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "Off" when no language has been saved.
		return sharedPreferences.getString(KEY_CC_LANGUAGUE, "Off");
	}
	
	/**
	 * To set flag whether math lab intro video has played once or not
	 */
	public static void persistMathLabIntroVideoShownOnce(
			Context context, boolean flag) {
		String introVideokey = getMathLabIntroVideoPreferencesKey(context);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPreferences.edit().putBoolean(introVideokey, flag).commit();
	}

	/**
	 * To get the flag whether math lab intro video has played once or not
	 */
	public static boolean isMathLabIntroVideoShownOnce(
			Context context) {
		String introVideokey = getMathLabIntroVideoPreferencesKey(context);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns false until persistMathLabIntroVideoShownOnce has run for the current user.
		return sharedPreferences.getBoolean(introVideokey, false);
	}
	
	private static String getMathLabIntroVideoPreferencesKey(
			Context context) {
		// Appending the username, element 0, makes the flag per user: user u1 gets
		// key_is_math_lab_intro_video_shown_onceu1.
		String username = LoginUtils.getUsernamePassword(context)[0];
		String introVideokey = KEY_IS_MATH_LAB_INTRO_VIDEO_SHOWN_ONCE + username;
		return introVideokey;
	}
	
}
