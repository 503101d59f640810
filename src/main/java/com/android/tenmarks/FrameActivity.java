package com.android.tenmarks;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;

/**
 * Activity that loads up any Fragment whose class path is provided in the class
 * key extra provided in the bundle.
 *
 *
 */
public class FrameActivity extends TenMarksActivity {

	/**
	 * @param savedInstanceState
	 *            Standard Android bundle for onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate creates any views. -1 means no "theme" extra
		// was given, so the manifest theme is kept.
		Bundle args = getIntent().getExtras();
		if (args != null) {
			int themeId = args.getInt("theme",-1);
			if (themeId != -1) {
				setTheme(themeId);
			}
		}
		super.onCreate(savedInstanceState);

		// Without extras or a "class_key" there is no fragment to show, so the activity closes
		// before setting any layout.
		if (args == null) {
			finish();
			return;
		}
		
		if (!args.containsKey("class_key")) {
			finish();
			return;
		}

		String clazz = args.getString("class_key");

		setContentView(R.layout.activity_frame);
		// replace fragments according to the class
		if (savedInstanceState == null) {

			Fragment fragment = Fragment.instantiate(this, clazz, args);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame, fragment);
			
			// A back-stack entry is optional. Its name comes from "add_to_back_stack_name_key" and
			// may be null.
			boolean addToBackStack = args.getBoolean("add_to_back_stack_key", false);
			if (addToBackStack) {
				ft.addToBackStack(args.getString("add_to_back_stack_name_key"));
			}
			
			ft.commit();
		}
	}



	/**
	 * @see android.app.Activity#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		final Window window = getWindow();
		// This asks for a 32-bit RGBA window surface.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// The action bar home button behaves like the back key.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}

			default: {
				return super.onOptionsItemSelected(menuItem);
			}
		}
	}
}
