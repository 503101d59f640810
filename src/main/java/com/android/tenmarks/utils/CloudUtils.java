/*
 * Gives a view a cloud background built from the same five cloud drawables, loaded in a fixed
 * order. setClouds uses a plain CloudsDrawable, and setWindyClouds wraps that drawable in a
 * WindyDrawable. Both methods do nothing for a null view.
 */
package com.android.tenmarks.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.tenmarks.R;
import com.android.tenmarks.widgets.CloudsDrawable;
import com.android.tenmarks.widgets.WindyDrawable;

import java.util.ArrayList;
import java.util.List;

public class CloudUtils {
	
	/**
	 * Same as setClouds but with windy effect
	 *
	 */
	public static void setWindyClouds(View cloudView) {
		if (cloudView != null) {
			Context context =  cloudView.getContext();
	        Resources res = context.getResources();
	        List<Drawable> clouds = new ArrayList<Drawable> ();
	        clouds.add(res.getDrawable(R.drawable.cloud_one));
	        clouds.add(res.getDrawable(R.drawable.cloud_two));
	        clouds.add(res.getDrawable(R.drawable.cloud_three));
	        clouds.add(res.getDrawable(R.drawable.cloud_four));
	        clouds.add(res.getDrawable(R.drawable.cloud_five));
	        CloudsDrawable clouds2 = new CloudsDrawable(context, clouds);
	        // The wrapper, not the inner clouds drawable, becomes the background, and its callback
	        // is set to the view so that invalidation requests from the wrapper reach the view.
	        WindyDrawable windyDrawable = new WindyDrawable(clouds2);
	        cloudView.setBackgroundDrawable(windyDrawable);
	        windyDrawable.setCallback(cloudView);
		}
	}
	
	/**
	 * Sets a new clouds drawable as the view's background
	 * 
	 * @param cloudView
	 */
	public static void setClouds(View cloudView) {
		if (cloudView != null) {
			Context context =  cloudView.getContext();
	        Resources res = context.getResources();
	        List<Drawable> clouds = new ArrayList<Drawable> ();
	        clouds.add(res.getDrawable(R.drawable.cloud_one));
	        clouds.add(res.getDrawable(R.drawable.cloud_two));
	        clouds.add(res.getDrawable(R.drawable.cloud_three));
	        clouds.add(res.getDrawable(R.drawable.cloud_four));
	        clouds.add(res.getDrawable(R.drawable.cloud_five));
	        cloudView.setBackgroundDrawable( new CloudsDrawable(context, clouds));
		}
	}
}
