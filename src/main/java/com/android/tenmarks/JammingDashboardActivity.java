package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.tenmarks.ui.JammingDashboardFragment;
import com.android.tenmarks.utils.BottomBarUtils;

/**
 * container for the jamming dashboard
 *
 *
 */
public class JammingDashboardActivity extends TenMarksActivity {

	/**
	 * Sets up the context of the activity with the layout
	 * and replaces the content area with the JammingDashboardFragment
	 * @see com.android.tenmarks.TenMarksActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// This reuses the practice layout, which must provide frame, bottomBar and jam_sessions.
		setContentView(R.layout.activity_practice);
		// On recreation the restored dashboard fragment is kept.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame, JammingDashboardFragment.createInstance(getIntent().getExtras()));
			ft.commit();
		}
		
		View bottomBar = findViewById(R.id.bottomBar);
		BottomBarUtils.setUpBar(bottomBar, isSpanish);

		View itemView = findViewById(R.id.jam_sessions);
		// When the jam sessions item is present, it is marked selected in the bottom bar.
		if (itemView != null) {
			BottomBarUtils.setSelectedItem(itemView);
		}
	}
}
