/*
 * Marker annotation with no elements, retained at runtime so reflection can detect it on a method.
 */
package com.android.tenmarks.tracking;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackUserProfile {

}
