/*
 * Shared constants: string keys, a logout broadcast action, and integer request codes.
 */
package com.android.tenmarks.utils;

public class CommonKeys {
	public static final String KEY_LANGUAGE_NAME = "language.name";
	public static final String KEY_MANIFEST_JSON = "key.manifest.json";
	public static final String KEY_QUESTION_INDEX = "question.index";
	public static final String KEY_QUESTION_LAST_INDEX = "question.last.index";
	public static final String KEY_QUESTION_JSON = "question.json";
	public static final String KEY_ASSESSMENT_EOT_ALERT_SLIDED = "assessment.eot.alert.slided";
	public static final String KEY_ASSESSMENT_EOT_ALERT_EXPANDED = "assessment.eot.alert.expanded";
	public static final String KEY_WORK_RECORD_RESPONSE = "work.record.response";
	public static final String KEY_WORK_SHEET_DATA = "work.sheet.data";
    public static final String ON_LOGOUT_BROADCAST ="com.android.tenmarks.logoutApp";

	/**
	 * The four codes run from 1101 to 1104 and are distinct; BottomBarUtils passes REFRESH_SCREEN
	 * as the overflow menu's target request code.
	 */
	public static final int REFRESH_SCREEN = 1101;
	public static final int LOGOUT = 1102;
	public static final int REDO_QUESTION = 1103;
	public static final int REQ_CODE_SAME_AS_PREV_ANSWER = 1104;
}
