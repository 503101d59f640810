package com.android.tenmarks.tracking;

import android.app.Application;
import android.content.Context;

import com.android.tenmarks.tracking.GAEvent.EventAction;
import com.android.tenmarks.tracking.GAEvent.EventCategory;
import com.android.tenmarks.tracking.GAEvent.EventLabel;
import com.android.tenmarks.tracking.TrackScreen.GAScreen;

public class TrackingService {
	private static final String TAG = "TrackingService";
	
	/**
	 * Eagerly created single instance; every public static method delegates to it.
	 */
	private static final TrackingService trackingService = new TrackingService();

	@SuppressWarnings("unused")
	private Application appContext;
	private Boolean hasInit = false; // whether this service has been initiated properly

	private TrackingService() { }
		
	private void doInit(Context context) {
		synchronized(hasInit){
			// Throws both for a non-Application context, including null or an Activity, and on any
			// second call, so init succeeds exactly once per process.
			if (!(context instanceof Application) || hasInit) {
				throw new RuntimeException("You must initialize the TrackingServer with the application context.");
			} else {
				appContext = (Application) context;
				hasInit = true;
			}
		}
	}
	
	/**
	 *  method to initialize the static instance of tracking service
	 * @param context - application context
	 */
	public static void init(Context context){
		// Call once, with the Application context, before anything else.
		trackingService.doInit(context);
	}
	
	/**
	 * set username in GA. call this after login completed.
	 */
	public static void setUserProfile() {
		trackingService.setUsername();
	}
	
	/**
	 * track the specified screen.
	 */
	public static void trackScreen(GAScreen screen) {
	}
	
	/**
	 * track an event within one of the screen
	 *  
	 * @param category - target category of this event
	 * @param action - action name for this event
	 */
	public static void trackEvent(EventCategory category, EventAction action) {
		// With two null arguments only the EventLabel/Long overload applies, since null cannot
		// convert to a primitive long.
		trackEvent(category, action, null, null);
	}
	
	/**
	 * track an event within one of the screen
	 * @param category - target category of this event
	 * @param action  - target action of this event
	 * @param label - target label for this event
	 */
	public static void trackEvent(EventCategory category, EventAction action, EventLabel label) {
		trackEvent(category, action, label, null);
	}
	
	/**
	 * track an event within one of the screen
	 * @param category  - target category of this event
	 * @param action - target action of this event
	 * @param label - target label of this event
	 * @param value - target value of this event
	 */
	public static void trackEvent(EventCategory category, EventAction action, String label, long value) {
	}
	
	/**
	 * The value is boxed so that null can stand for no value.
	 */
	public static void trackEvent(EventCategory category, EventAction action, EventLabel label, Long value) {
	}
	
	public static void trackException(String message, Throwable cause) {
	}
	
	private void setUsername() {
	}
}
