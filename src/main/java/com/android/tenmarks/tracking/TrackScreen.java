/*
 * Runtime-retained method annotation that ties a method to one analytics screen; the enum of
 * screens is nested inside it. Each screen constant stores a fixed name and returns it from
 * toString. For example, GAScreen.HOME.toString() gives "home_screen".
 */
package com.android.tenmarks.tracking;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackScreen {
	
	// Has no default, so every use of the annotation must name a screen.
	GAScreen screen();
	
	public enum GAScreen{

		LOGIN ("login_screen"),
		FORGOT_PASSWORD("forgot_password_screen"),
		
		HOME ("home_screen"),
		//score reports
		ASSIGNMENT_REPORT_SCREEN ("assignment_report_screen"),
		ASSESSMENT_REPORT_SCREEN ("assessment_report_screen"),
		PRACTICE_REPORT_SCREEN ("practice_report_screen"),

		//assignment
		ASSIGNMENT_SUMMARY_SCREEN ("assignment_summary_screen"),
		ASSESSMENT_SUMMARY_SCREEN ("assessment_summary_screen"),
		PRACTICE_SUMMARY_SCREEN ("practice_summary_screen"),

		CERTIFICATE_SCREEN("certificate_screen"),
		MATH_LABS_LISTING_SCREEN ("math_labs_listing_screen"),

		PRACTICE_SKILL_LISTING_SCREEN ("practice_skill_listing_screen"),
		PRACTICE_SCREEN ("practice_screen"),

		ASSIGNMENT_SCREEN ("assignment_screen"),
		ASSESSMENT_SCREEN ("assessment_screen"),

		REWARD_SCREEN("reward_screen"),
		SETTING_SCREEN("setting_screen"),
		REPORT_CARD_SCREEN("report_card_screen"),

		/**
		 * The constant names lack the "_SCREEN" suffix, but the stored strings still end in
		 * "_screen".
		 */
		AMPLIFIER ("amplifier_screen"),
		SCRATCH_PAPER ("scratch_paper_screen"),
		
		VIEW_SOLUTION_SCREEN ("view_solution_screen"),
		MATH_LAB ("math_lab_screen");
			
		/**
		 * The screen's string form, set once by the constructor.
		 */
		private String screenName;

		GAScreen (String _screenName) {
			screenName = _screenName;
		}
		
		/**
		 * Returns the stored name rather than the constant name, so MATH_LAB prints as
		 * "math_lab_screen".
		 */
		@Override
		public String toString (){			
			return screenName;
		}		
		
	}
}
