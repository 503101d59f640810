/*
 * Shows a video-hint fragment and reports how long the screen stayed in the foreground. onCreate
 * records a start time, and onResume moves that start forward by each paused interval. finish
 * returns the elapsed milliseconds in the result Intent.
 */
package com.android.tenmarks;

import android.content.Intent;
import android.os.Bundle;

import com.android.tenmarks.ui.VideoHintFragment;

public class VideoActivity extends TenMarksActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "VideoActivity";

	private long mTimeSpentStart;
	private long mTimeOnPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, so adding it again would stack a second one.
		if (savedInstanceState == null) {
			VideoHintFragment videoHintFragment = new VideoHintFragment();
			videoHintFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, videoHintFragment, "VideoHintFragment")
					.commit();
		}
		
		mTimeSpentStart = System.currentTimeMillis();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mTimeOnPause > 0) {
            // Example: paused at 10,000 ms and resumed at 13,000 ms moves the start forward by
            // 3,000, so the paused time is not counted.
            long timeOnPauseInInterval = System.currentTimeMillis() - mTimeOnPause;
            mTimeSpentStart += timeOnPauseInInterval;
			mTimeOnPause = 0;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mTimeOnPause = System.currentTimeMillis();
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("timeSpentVideoHint", mTimeSpentStart > 0? System.currentTimeMillis() - mTimeSpentStart: 0);
		setResult(RESULT_CANCELED, data);
		super.finish();
	}

}
