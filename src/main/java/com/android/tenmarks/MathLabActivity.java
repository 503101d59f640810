/*
 * Hosts a MathLabFragment built from the intent extras and routes Back through it in two steps:
 * the fragment may first hide its keyboard, and only when nothing was hidden does it handle Back
 * itself.
 */
package com.android.tenmarks;

import android.os.Bundle;

import com.android.tenmarks.ui.MathLabFragment;

/**
 * Hosts one math lab; Back first hides the math keyboard, else closes the lab.
 */
public class MathLabActivity extends TenMarksActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        // Only on first creation, because after a restore the fragment manager already brings the
        // old fragment back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, MathLabFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    @Override
    public void onBackPressed() {
        MathLabFragment fragment = (MathLabFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        // A true result means the press only closed the keyboard and is used up.
        if (!fragment.onHideKeyboard()) {
            fragment.onBackPressed();
        }
    }
}
