/*
 * Shows the rewards fragment, built from the launch intent's extras, in R.id.frame on first
 * creation and sets up the bottom bar with the launchRewards item selected when it exists.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.tenmarks.ui.RewardsFragment;
import com.android.tenmarks.utils.BottomBarUtils;

public class RewardsActivity extends TenMarksActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_certificate);

		if (savedInstanceState == null) {
			final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.frame, RewardsFragment.newInstance(getIntent().getExtras()));
			t.commit();
		}

		BottomBarUtils.setUpBar(findViewById(R.id.bottomBar), isSpanish);

		View rewards = findViewById(R.id.launchRewards);
		if (rewards != null) {
			BottomBarUtils.setSelectedItem(rewards);
		}
	}
}
