/*
 * Hosts one fragment in R.id.frame, chosen by the "class_key" extra and optionally themed by the
 * "theme" extra, and hides decorative views while the soft keyboard is up. A later intent either
 * replaces the fragment (LoginFragment by default) or, for an ACTION_VIEW link, stores the link's
 * host, path and "student_profile" value. onResume then hands those stored values to the
 * LoginFragment in the frame.
 */
package com.android.tenmarks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;

import com.android.tenmarks.ui.LoginFragment;
import com.android.tenmarks.utils.NumberUtils;

public class LoginActivity extends TenMarksActivity {

	private static final String TAG = "LoginActivity";

	/**
	 * Threshold in dp, converted to pixels before it is compared with the height the frame has
	 * lost; a larger gap is treated as the keyboard being shown.
	 */
	private final int mKeyboardHeight = 200;

	private String mCleverProfile = null;
	private String mIntentPath = null;
	private String mIntentHost= null;
	private boolean isCleverLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// setTheme must run before super.onCreate so the theme applies to the window and its
			// views; -1 means no theme was passed.
			final int theme = extras.getInt("theme", -1);
			if (theme != -1) {
				setTheme(theme);
			}
		}

		super.onCreate(savedInstanceState);

		if (extras == null) {
			// This activity can only be launched with an extra that indicates
			// what fragment to display.
			finish();
		} else if (!extras.containsKey("class_key")) {
			// This activity can only be launched with an extra that indicates
			// what fragment to display.
			finish();
		} else {
			final String clazz = extras.getString("class_key");

			setContentView(R.layout.activity_login);

			if (savedInstanceState == null) {
				// During initial setup, plug in the requested fragment.
				final Fragment fragment = Fragment.instantiate(this, clazz, extras);

				final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.frame, fragment);

				if (extras != null) {
					if (extras.getBoolean("add_to_back_stack_key", false)) {
						// The back stack entry name comes from a separate extra and may be null.
						t.addToBackStack(extras.getString("add_to_back_stack_name_key"));
					}
				}

				t.commit();
			}

			final View activityRootView = findViewById(R.id.frame);

			ViewTreeObserver vto = activityRootView.getViewTreeObserver();

			// Hide decorative views while the soft keyboard takes up the screen
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Height the root view has beyond the frame, e.g. 1920px root minus 1200px
					// frame gives 720, which exceeds 200dp at density 3.0 (600px), so the views
					// are removed.
					final int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
					boolean isViewGone = false;

					if (heightDiff > NumberUtils.dpToPixel(activityRootView.getContext(), mKeyboardHeight)) {
						isViewGone = true;
					}

					final View dummyView = activityRootView.findViewById(R.id.dummy_view);
					if (dummyView != null) {
						// With the keyboard hidden the placeholder becomes INVISIBLE, so it keeps
						// its layout space without drawing; GONE frees that space.
						dummyView.setVisibility(isViewGone ? View.GONE : View.INVISIBLE);
					}
					
					final View hillsView = activityRootView.findViewById(R.id.hills);
					if (hillsView != null) {
						hillsView.setVisibility(isViewGone ? View.GONE : View.VISIBLE);
					}

					final View logoView = activityRootView.findViewById(R.id.logo);
					if (logoView != null) {
						logoView.setVisibility(isViewGone ? View.GONE : View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A view link only records its data here; onResume, which follows onNewIntent, passes it
		// on once the fragment is in place.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			final Uri intentData = intent.getData();
			mCleverProfile = intentData.getQueryParameter("student_profile");
			mIntentHost = intentData.getHost();
			mIntentPath = intentData.getPath();
			
			isCleverLogin = true;
		} else {
			final Bundle extras = intent.getExtras();
			String clazz = null;
			if (extras != null) {
				// With no class_key this falls back to LoginFragment; with no extras at all the
				// fragment gets null arguments.
				clazz = extras.getString("class_key", LoginFragment.class.getName());
			} else {
				clazz = LoginFragment.class.getName();
			}

			final Fragment fragment = Fragment.instantiate(this, clazz, extras);

			final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.frame, fragment);
			t.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared once the stored values are passed, so later onResume calls do not
		// pass them again.
		if (isCleverLogin) {
			final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
			// If another fragment is showing, the flag stays set and the values are tried again on
			// the next resume.
			if (fragment instanceof LoginFragment) {
				((LoginFragment) fragment).handleCleverLoginResponse(mIntentHost, mIntentPath, mCleverProfile);
				isCleverLogin = false;
			}
		}
	}
}
