/*
 * Shows the math labs dashboard fragment, built from the launch intent's extras, in R.id.frame and
 * sets up the bottom bar with the math labs button selected.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.tenmarks.ui.MathLabsDashboardFragment;
import com.android.tenmarks.utils.BottomBarUtils;

public class MathLabsDashboardActivity extends TenMarksActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_math_labs_dashboard);

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame, MathLabsDashboardFragment.createInstance(getIntent().getExtras()));
			ft.commit();
		}

		BottomBarUtils.setUpBar(findViewById(R.id.bottomBar), isSpanish);

		View mathLabsButton = findViewById(R.id.math_labs_nav_button);

		if (mathLabsButton != null) {
			BottomBarUtils.setSelectedItem(mathLabsButton);
		}
	}
}
