package com.android.tenmarks;

import android.os.Bundle;

/**
 * Activity to display the legal notices layout.
 * 
 */
public class LegalNoticesActivity extends TenMarksActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is a static layout only, with no fragments or extras read.
		setContentView(R.layout.activity_legal_notices);
	}
}
