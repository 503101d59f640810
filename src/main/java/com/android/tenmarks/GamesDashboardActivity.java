package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.tenmarks.ui.GamesDashboardFragment;
import com.android.tenmarks.utils.BottomBarUtils;

/**
 * container for the games dashboard
 * 
 */
public class GamesDashboardActivity extends TenMarksActivity {

	/**
	 * Sets up the context of the activity with the layout
	 * and replaces the content area with the GamesDashboardFragment
	 * @see com.android.tenmarks.TenMarksActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_games_dashboard);
		// On recreation the restored fragment is kept rather than stacking a new one.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame, GamesDashboardFragment.createInstance(getIntent().getExtras())).commit();
		}
		
		View bottomBar = findViewById(R.id.bottomBar);
		// The bar is set up using the isSpanish flag inherited from TenMarksActivity.
		BottomBarUtils.setUpBar(bottomBar, isSpanish);
		
		View itemView = findViewById(R.id.games);
		// The games item may be missing from the layout, in which case no item is selected.
		if (itemView != null) {
			BottomBarUtils.setSelectedItem(itemView);
		}
	}
}
