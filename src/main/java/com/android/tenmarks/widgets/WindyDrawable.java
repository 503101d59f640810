/*
 * Paints a solid sky colour and scrolls the wrapped drawable sideways across it in an endless
 * loop. Each bounds change starts an animator that moves the "left" property, through setLeft and
 * getLeft, up to the bounds width. Every animation frame invalidates the drawable, so draw runs
 * again. draw wraps the stored offset into the width and paints two copies of the wrapped drawable
 * one width apart, so the strip looks seamless.
 */
package com.android.tenmarks.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class WindyDrawable extends Drawable {
    private final Drawable mDrawable;
    private ObjectAnimator anim;
    private float mLeft;
    private float mAnimatedLeft;

    /**
     * Sign applied to the animated value in setLeft; the default of -1 makes the content move
     * left.
     */
    private int mDirection = -1;
    private int mSkyColor = Color.parseColor("#EFF8FB");

    /**
     * Read only in onBoundsChange, so a new velocity takes effect on the next bounds change.
     */
    private float mWindVelocity = 0.1f; // px/ms

    public WindyDrawable(Drawable d) {
        mDrawable = d;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(mSkyColor);
        float left = mLeft;
        // Wraps left into the width; with a width of 1000, a left of -300 becomes 700.
        int witdh = getBounds().right;
        if(left > witdh)
            left -= witdh;
        else if(left < 0){
            left += witdh;
        }
        mLeft = left;
        canvas.save();
        canvas.translate(left, 0);
        mDrawable.draw(canvas);
        // The second copy sits one width to the left of the first and covers the gap the shift
        // leaves; at a left of 700 it is drawn at -300.
        canvas.translate(-witdh, 0);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {
        mDrawable.setAlpha(i);
    }

    public void setSkyColor(int color){
    	mSkyColor = color;
    }

    public void setWindVelocity(int velocity){
    	mWindVelocity = velocity;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mDrawable.setBounds(bounds);
        if (anim != null) {
            anim.cancel();
        }
        anim = ObjectAnimator.ofFloat(this, "left", bounds.right);
        // Duration is width divided by velocity; 1000 px at 0.1 px/ms gives 10000 ms per pass.
        anim.setDuration((long) (bounds.right/mWindVelocity));
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidateSelf();
            }
        });
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }

    public float getLeft() {
        return mAnimatedLeft;
    }

    public void setLeft(float f) {
        mLeft = mDirection*f;
        mAnimatedLeft = f;
    }

    public void setDirection(int i) {
        mDirection = i;
    }
}
