/*
 * Hosts a GamePlayFragment built from the launching intent's extras in the frame layout, and hands
 * every Back press to that fragment instead of letting the activity finish by itself.
 */
package com.android.tenmarks;

import android.os.Bundle;

import com.android.tenmarks.ui.GamePlayFragment;

/**
 * Hosts one game; Back goes to the game's quit dialog.
 */
public class GamePlayActivity extends TenMarksActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        // Adds the fragment only on first creation; after a restore the fragment manager re-adds
        // the saved one, so adding here too would stack a second game.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, GamePlayFragment.createInstance(getIntent().getExtras())).commit();
        }
    }

    @Override
    public void onBackPressed() {
        ((GamePlayFragment) getSupportFragmentManager().findFragmentById(R.id.frame)).onBackPressed();
    }
}
