/*
 * Looks up localized strings: two overloads map an answer status to a caption string. The status
 * comes either as a work record or as a status word. Three getters fetch a string, a string array
 * or a plural string in the workspace language. Before each lookup, a getter switches the process
 * default Locale and the context's resource configuration to es_US or en_US if the current
 * language differs, and that switch stays in effect for every later lookup, not just this call.
 * Lookup failures are logged and become empty results instead of being thrown.
 */
package com.android.tenmarks.utils;

import static com.android.tenmarks.utils.LogUtils.LOGE;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.WorkRecordResponse;

import java.util.Locale;

public class ResourceUtils {
	
	private static final String STATUS_CORRECT = "CORRECT";
	private static final String STATUS_INCORRECT = "INCORRECT";
	private static final String STATUS_PARTIALLY_CORRECT = "PARTIALLY_CORRECT";
	private static final String STATUS_REVISION_CHANGED = "REVISION_CHANGED";
	private static final String STATUS_REGRADED_CORRECT = "REGRADED_CORRECT";
	
	/**
	 * Checks run in order and the first match wins. Regraded-correct and revision-changed share
	 * one message. A null record, or one that matches none of the checks, gives an empty string.
	 */
	public static String getAnswerStatusCaption(Context context, WorkRecordResponse.WorkRecordData wrd) {

		return wrd == null  ? ""
				: wrd.isCorrect() ? context.getString(R.string.html_template_status_correct) 
				: wrd.isIncorrect() ? context.getString(R.string.html_template_status_incorrect)
				: wrd.isPartiallyCorrect() ? context.getString(R.string.html_template_status_partially_correct)
				: (wrd.isRegradedCorrect() || wrd.isRevisionChanged() ) ? context.getString(R.string.html_template_message_revision_changed) 
				: "";
	}
	

	/**
	 * Does the same mapping as the record overload, but from a status word compared ignoring case,
	 * so "correct" and "CORRECT" both give the correct caption. Null, empty or unknown words give
	 * an empty string.
	 */
	public static String getAnswerStatusCaption(Context context, String answerStatus) {

		return TextUtils.isEmpty(answerStatus) ? ""
				: answerStatus.equalsIgnoreCase(STATUS_CORRECT) ? context.getString(R.string.html_template_status_correct) 
				: answerStatus.equalsIgnoreCase(STATUS_INCORRECT) ? context.getString(R.string.html_template_status_incorrect) 
				: answerStatus.equalsIgnoreCase(STATUS_PARTIALLY_CORRECT) ? context.getString(R.string.html_template_status_partially_correct)
				: (answerStatus.equalsIgnoreCase(STATUS_REVISION_CHANGED) || answerStatus.equalsIgnoreCase(STATUS_REGRADED_CORRECT) ) ? context.getString(R.string.html_template_message_revision_changed) 
				: "";
	}
	
	
	public static String getResourceString(Context context, boolean isWorkspaceInSpanish, int resourceId)
	{
		Locale currentLocale = Locale.getDefault();

		Locale desiredLocale = isWorkspaceInSpanish ? new Locale("es", "US") : new Locale("en", "US");

		// Only the language is compared, so a default of es_MX already counts as Spanish and
		// nothing is changed.
		if (!currentLocale.getLanguage().equals(desiredLocale.getLanguage()))
		{
			// Both the JVM default and the Resources configuration are set, because getString
			// below reads from the Resources configuration.
			Locale.setDefault(desiredLocale);
			Configuration config = new Configuration();
			config.locale = desiredLocale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		
		String toReturn = "";
		
		try{
			// A missing id or a null resources object is logged, and the result stays the empty
			// string.
			toReturn = context.getResources().getString(resourceId);
		}catch(Resources.NotFoundException nfe){
			LOGE("ResourceUtils", "Resource not found exception in ResourceUtils with id " + resourceId, nfe);
		}catch (NullPointerException npe) {
			LOGE("ResourceUtils", "NPE in loading resource string." , npe);
		}

		return toReturn;
	}
	
	public static String[] getResourceStringArrayWithLocale(Context context, boolean isWorkspaceInSpanish, int resourceId)
	{
		Locale currentLocale = Locale.getDefault();

		Locale desiredLocale = isWorkspaceInSpanish ? new Locale("es", "US") : new Locale("en", "US");

		if (!currentLocale.getLanguage().equals(desiredLocale.getLanguage()))
		{
			Locale.setDefault(desiredLocale);
			Configuration config = new Configuration();
			config.locale = desiredLocale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		
		String[] toReturn = null;
		
		try{
			toReturn = context.getResources().getStringArray(resourceId);
		}catch(Resources.NotFoundException nfe){
			// On failure the caller gets a one-element array holding an empty string rather than
			// null, so reading element 0 still works.
			toReturn = new String[]{""};
			LOGE("ResourceUtils", "Resource not found exception in ResourceUtils with id " + resourceId, nfe);
		}catch (NullPointerException npe) {
			toReturn = new String[]{""};
			LOGE("ResourceUtils", "NPE in loading string array." , npe);
		}

		return toReturn;
	}
	
public static String getResourceQuantityString(Context context, boolean isWorkspaceInSpanish, int resourceId, int quantity, Object formatArgToString)
	{
		Locale currentLocale = Locale.getDefault();

		Locale desiredLocale = isWorkspaceInSpanish ? new Locale("es", "US") : new Locale("en", "US");

		if (!currentLocale.getLanguage().equals(desiredLocale.getLanguage()))
		{
			Locale.setDefault(desiredLocale);
			android.content.res.Configuration config = new android.content.res.Configuration();
			config.locale = desiredLocale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		
		String toReturn = "";
		
		try{
			// The plural form is chosen from quantity under the locale just set, and
			// formatArgToString fills the format placeholder. In English, quantity 1 picks the
			// "one" form and 3 picks the "other" form.
			toReturn = context.getResources().getQuantityString(resourceId, quantity, formatArgToString);
		}catch(Resources.NotFoundException nfe){
			LOGE("ResourceUtils", "Resource not found exception in ResourceUtils with id " + resourceId, nfe);
		}catch (NullPointerException npe) {
			LOGE("ResourceUtils", "NPE in loading quantity string." , npe);
		}

		return toReturn;
	}
}
