/*
 * Runtime-retained method annotation that names an analytics category and, optionally, an action,
 * so reflection can read both from the method.
 */
package com.android.tenmarks.tracking;

import com.android.tenmarks.tracking.GAEvent.EventAction;
import com.android.tenmarks.tracking.GAEvent.EventCategory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackEvent {
	EventCategory eventCategory();
	/**
	 * When omitted, this is EventAction.INVALID rather than absent.
	 */
	EventAction eventAction() default EventAction.INVALID;
}
