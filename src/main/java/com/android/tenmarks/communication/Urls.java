/*
 * Builds server and local URLs and holds the endpoint path templates the app requests. The host is
 * read once at class load from the tenmarks.host system property, falling back to the built-in
 * address. makeUrl and makeUri prefix a path with host plus /sapi, while prependHost and
 * makeWebAssetUrl use the host alone. Paths containing %s or %d are String.format templates whose
 * placeholders must be filled before the path is passed in. Locations for bundled assets and for
 * files under the app's files directory are built here too.
 */
package com.android.tenmarks.communication;

import android.content.Context;
import android.net.Uri;

import com.android.tenmarks.utils.LogUtils;

import java.io.File;

public class Urls {
	public static final String ANDROID_ASSETS = "file:///android_asset";

	public static final String INTERNAL_ASSETS_DIRECTORY = "internal_assets";

	public static final String FILE_SCHEME = "file://";
	
	public static final String APP_SCHEME = "tenmarks://";
	
	public static final String HOST_ASSETS_PATH = "/assets/mobile";

	public static final String HTML_DIR = ANDROID_ASSETS + "/html";
	
	public static final String PATH_CLOSE_MOBILE_MODAL = APP_SCHEME
			+ "closeMobileModal";

	public static final String PATH_PRIVACY_POLICY = "/privacy-policy";

	public static final String PATH_TERMS_OF_USE = "/terms-of-use";

	private static final String TAG = LogUtils.makeLogTag(Urls.class);

    private static final String API = "/sapi";

    /**
     * Computed once at class load, so setting tenmarks.host later does not change it. Calling
     * getHost() directly does read the current value.
     */
    private static final String HOST = getHost();

    /**
     * Must stay declared after HOST: static fields initialize in textual order, and placed above
     * it this would read HOST as null and become "null/sapi".
     */
    private static final String url = HOST + API;

    /**
     * Example: makeUrl(PATH_PRACTICE_SKILL_LIST) gives HOST + /sapi/practice/skill_list. The path
     * must start with a slash, since none is inserted.
     */
    public static String makeUrl(final String path) {
        return url + path;
    }

	/**
	 * No /sapi prefix, and a slash is inserted: makeWebAssetUrl("a.png") gives HOST +
	 * /assets/mobile/a.png, while a path starting with / yields a double slash.
	 */
	public static String makeWebAssetUrl(final String path) {
	       return HOST + HOST_ASSETS_PATH +"/"+path;
	}

    public static Uri makeUri(final String path) {
        return Uri.parse(url + path);
    }

	/**
	 * Host only, without /sapi. The argument should begin with /, since nothing is inserted
	 * between host and path.
	 */
	public static String prependHost(final String url) {
		return HOST + url;
	}

	public static Uri prependHostUri(final String url) {
		return Uri.parse(HOST + url);
	}

	/**
	 * System.getProperty returns the built-in fallback when tenmarks.host is unset.
	 */
	public static String getHost() {
		String host = "https://www.learnsite.example";
		return System.getProperty("tenmarks.host", host);
    }
    
    public static final String PATH_LOGIN_STUDENT = "/login/student";

	public static final String PATH_FORGOT_PASSWORD = "/forgot_password";

	public static final String PATH_PRACTICE_CLOSE_SESSION_UNVERSIONED = "/practice/close_session/%s";

	public static final String PATH_PRACTICE_CLOSE_SESSION = "/practice/v/1/close_session/%s";

	public static final String PATH_SKILL_GENERATE_QUESTION = "/practice/skill/%s/language/%s/generate";

	public static final String PATH_POINTS_AVAILABLE = "/student_rewards/v/1/pointsAvailable";

	public static final String PATH_OPEN_WORK = "/student_classroom/get_all_classrooms_open_work";

	public static final String PATH_START_ASSESSMENT = "/assignable/assessment/%s/language/%s/start";

	/**
	 * The version comes first and must be an integer argument: String.format throws
	 * IllegalFormatConversionException when %d receives a String.
	 */
	public static final String PATH_SUBMIT_ASSESSMENT = "/assignable/v/%d/assessment/%s/language/%s/submit";

	public static final String PATH_PRACTICE_TTS = "/practice/tts?qd=%s";

	public static final String PATH_PRACTICE_SUBMIT_QUESTION_UNVERSIONED = "/practice/language/%s/submit";

	public static final String PATH_PRACTICE_SUBMIT_QUESTION = "/practice/v/1/language/%s/submit";

	public static final String PATH_GET_WORK_LIST = "/assignable/v/3/get_work_list/?classroomId=%s";

	public static final String PATH_START_WORKSHEET = "/assignable/worksheet/%s/language/%s/start";

	public static final String PATH_SUBMIT_WORKSHEET = "/assignable/worksheet/%s/language/%s/submit?final=%s";

	public static final String PATH_GET_FOR_ASSIGNABLE = "/student_work/v/2/get_for_assignable/%s/language/%s";

	public static final String PATH_SAVE_STUDENT_WORK = "/student_work/v/%d/language/%s/%s";

	public static final String PATH_FETCH_VIDEO_DATA = "/binary/video/%s";

	public static final String PATH_REPORT_PRACTICE = "/student_reports/practice";

	public static final String PATH_REPORT_CARD = "/student_reports/report_card";

	public static final String PATH_ASSESSMENT_REPORT_WITH_LANGUAGE = "/student_reports/assessments/language/%s";

    public static final String PATH_ASSESSMENT_REPORT = "/student_reports/assessments";

    public static final String PATH_ASSIGNMENTS_REPORT_BY_STANDARD = "/student_reports/assignments_report_by_standard";

	public static final String PATH_ATTACH_SCRATCH_PAPER = "/student_work/v/2/%s/scratch_paper/%s";

	public static final String PATH_PRACTICE_SKILL_LIST = "/practice/skill_list";

	public static final String PATH_QUESTION_LIST = "/question/v/1/language/%s/list";

	/**
	 * Ends at redirect_uri=, so the redirect address is appended directly after it.
	 */
	public static final String CLEVER_SSO_AUTHORIZE_URI = "https://clever.com/oauth/authorize?response_type=code&redirect_uri=";

	public static final String CLEVER_REDIRECT_PATH = "/login/clever_mobile_kindle";

	//TenMarket
	public static final String PATH_GAME_TIME_DATA = "/student/tenmarket/get_time_left_for_day";
	/**
	 * Both placeholders are %d, so the game id and seconds must be passed as integer types.
	 */
	public static final String PATH_GAME_TIME_PLAYED_DATA = "/tenmarket/v/1/time_played?gameId=%d&secondsPlayed=%d";
	public static final String PATH_HINT_USED = "/tenmarket/v/1/hint_used?assignableId=%s&studentWorkId=%s";
	public static final String PATH_HINT_USED_UNVERSIONED = "/tenmarket/hint_used?assignableId=%s";
	public static final String PATH_VIDEO_USED = "/tenmarket/v/1/video_used?assignableId=%s&studentWorkId=%s";
	public static final String PATH_VIDEO_USED_UNVERSIONED = "/tenmarket/video_used?assignableId=%s";
	public static final String PATH_GAME_DATA = "/student/tenmarket/v/2/get_game_data";
	/**
	 * Game id, package id and quantity all fill %d slots and need integer arguments.
	 */
	public static final String PATH_GAME_TIME_PURCHASE = "/tenmarket/v/1/time_purchased?gameId=%d&packageId=%d&qty=%d";
	public static final String PATH_REWARDS = "/student_rewards";
	public static final String PATH_REWARDS_POINTS = "/student_rewards/points";
	public static final String PATH_GET_CERTIFICATES = "/student/tenmarket/get_certificates";
	
	public static final String PATH_GET_LEARNOSITY_URL = "/get_vendor_url/learnosity/android";
	
	public static final String PATH_GET_MATH_LABS_LIST = "/lab/list/classroom/%s";
	
	public static final String PATH_ASSIGNABLE_RESULT = "/assignable/%s/result";
    
	public static final String PATH_LAB_INTRO_VIDEO = "/tmbinary/videos/tm_lab_student_ftu_mshs.mp4";
	
	public static final String PATH_LAB_INTRO_VIDEO_ELEMENTARY = "/tmbinary/videos/tm_lab_student_ftu_elementary.mp4";
	
	/**
	 * Gives filesDir/internal_assets/filename. The File is only a path; nothing is created on
	 * disk.
	 */
	public static File getInternalAssetsFile(Context context, String filename) {
		return new File(context.getFilesDir() + File.separator
				+ Urls.INTERNAL_ASSETS_DIRECTORY, filename);
	}
	
}
