/*
 * Shows the practice fragment, built from the launch intent's extras, in R.id.frame and sets up
 * the bottom bar with the jam sessions item selected.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.tenmarks.ui.PracticeFragment;
import com.android.tenmarks.utils.BottomBarUtils;

public class PracticeActivity extends TenMarksActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_practice);

		if (savedInstanceState == null) {
			final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.frame, PracticeFragment.createInstance(getIntent().getExtras()));
			t.commit();
		}

		BottomBarUtils.setUpBar(findViewById(R.id.bottomBar), isSpanish);
		
		View jamSession = findViewById(R.id.jam_sessions);
		// The item may be absent from the layout, and then selection is skipped.
		if (jamSession != null) {
			BottomBarUtils.setSelectedItem(jamSession);
		}
	}
}
