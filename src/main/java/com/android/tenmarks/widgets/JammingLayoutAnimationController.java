/*
 * Staggers child layout animations like the base controller, except that children 2 and 3 trade
 * index slots and skip the base ordering, so each takes the other's start delay.
 */
package com.android.tenmarks.widgets;

import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

public class JammingLayoutAnimationController extends LayoutAnimationController {
    public JammingLayoutAnimationController(Animation animation) {
        super(animation);
    }

    @Override
    protected int getTransformedIndex(AnimationParameters params) {
        if (params.index == 2) {
            return 3;
        } else if (params.index == 3) {
            return 2;
        }
        return super.getTransformedIndex(params);
    }
}
