/*
 * Holds three enums of analytics vocabulary: event categories, actions and labels. Each constant
 * stores a fixed string in its constructor and returns it from toString. For example,
 * EventAction.LOGIN.toString() yields "loginResponse", not "LOGIN". The string form of a constant
 * can therefore differ from its name, while name() still gives the Java identifier.
 */
package com.android.tenmarks.tracking;

public interface GAEvent {

	public enum EventCategory {
		AUTHENTICATION ("authentication"),
		STUDENT_HOME ("student_home"),
		MATH_LABS ("math_labs"),
		NAV_BAR ("nav_bar"),
		STUDENT_WORK ("student_work"),
		ASSIGNMENT_SUMMARY ("assignment_summary"),
		PRACTICE_SUMMARY ("practice_summary"),
		PRACTICE ("practice"),
		SOLUTION ("solution");
		
		/**
		 * The string form of the category, fixed per constant and never changed after
		 * construction.
		 */
		private String eventName;
		
		EventCategory(String name) {
			eventName = name;
		}
		
		/**
		 * Returns the stored string rather than the constant name; STUDENT_HOME gives
		 * "student_home".
		 */
		@Override
		public String toString (){			
			return eventName;
		}		
	}

	public enum EventAction{ 
		
		// user authentication
		LOGIN ("loginResponse"), 
		FORGOT_PASSWORD("forgot_password"),
		LOGOUT("logout"), 
		
		// assignable summary 
		ASSIGNABLE_SELECTION("assignable_selection"), 
		GOTO_PRACTICE_SKILLS("goto_practice_skills"),
		MATH_LABS_ACTION("math_labs_action"), 
		PRACTICE_SKILL_AGAIN("practice_skill_again"),
		
		//navigation or action event
		GOTO_REPORTS("goto_reports"),
		GOTO_HOME("goto_home"),
		GOTO_REWARDS("goto_rewards"),
		GOTO_GAMES("goto_games"),
		GOTO_SETTINGS("goto_settings"),
		
		//assignment summary
		WORKSHEET_SAVE_DO_LATER("worksheet_save_do_later"),
		ASSESSMENT_SAVE_DO_LATER("assessment_save_do_later"),
		
		// question events
		NEXT_ASSESSMENT_QUESTION("next_assessment_question"),
		PREV_ASSESSMENT_QUESTION("prev_assessment_question"),
		SCRATCH_PAD("scratch_pad"),
		GET_HINT("get_hint"),
		START_VIDEO("start_video"),
		VIDEO_COMPLETED("video_completed"),
		CLOSE_VIDEO("close_video"),
		NEXT_WORKSHEET_QUESTION("next_worksheet_question"),
		PREV_WORKSHEET_QUESTION("prev_worksheet_question"),
		REVIEW_ANSWERS("review_answers"),
		SUBMIT("submit"),
		
		// after assessment or worksheet completed
		VIEW_SOLUTION("view_solution"),
		VIEW_DO_OVER("view_do_over"),
		END_JAM_SESSION("end_jam_session"),
		START_JAM_SESSION("start_jam_session"),
		START_MATH_LAB_SESSION("start_math_lab_session"),

		SUBMIT_PRACTICE_QUESTION("submit_practice_question"),
		NEXT_PRACTICE_QUESTION("next_practice_question"),
		
		// TTS
		START_TTS_ASSIGNMENT_QUESTION("start_tts_assignment_question"),
		START_TTS_ASSIGNMENT_HINT("start_tts_assignment_hint"),
		START_TTS_ASSESSMENT_QUESTION("start_tts_assessment_questin"),

		//solution screen
		VIEW_EXPLANATION ("view_explanation"),
		
		/**
		 * Used as the default action in TrackEvent, so it marks an annotation that names no
		 * action.
		 */
		INVALID ("invalid");				
		
		//primitive action name
		private String actionName;
		
		EventAction (String _actionName) {
			actionName = _actionName;
		}
		
		@Override
		public String toString () {
			return actionName;
		}
	}
	
	public enum EventLabel {
		
		// authentication
		LOGIN_SUCCESS ("success"),
		LOGIN_FAIL ("fail"),
		
		MAIN_WORKSHEET ("main"),
		DOOVER_WORKSHEET ("doover"),
		AMPLIFER ("amplifer"),
		ASSESSMENT ("assessment"),
		
		NEXT_HINT ("next_hint"),
		PREV_HINT ("prev_hint"),
		SHOW_HINT ("show_hint"),
		
		FIRST_PASS ("first_pass"),
		REVIEW ("review"),
		HAS_REVIEW_OPTION ("has_review_option"),
		NO_REVIEW_OPTION ("no_review_option"),
		
		SKILL_ID ("skill_id"),
		CORRECT ("correct"),
		PARTIALLY_CORRECT ("partially_correct"),
		INCORRECT ("incorrect"),
		
		PROGRESS ("progress");
		
		/**
		 * The string form of the label; LOGIN_SUCCESS and LOGIN_FAIL store just "success" and
		 * "fail".
		 */
		private String labelName;
		
		EventLabel (String _labelName) {
			labelName = _labelName;
		}

		/**
		 * Returns the stored label string, so CORRECT prints as "correct".
		 */
		@Override
		public String toString () {
			return labelName;
		}		
	}
}
