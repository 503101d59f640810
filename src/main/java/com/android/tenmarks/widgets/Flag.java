/*
 * Draws a filled polygon shaped like a rectangle with an arrow point, or a notch, on one side,
 * with an optional drop shadow. The nested Builder collects colour, direction, nose style and
 * shadow settings, turns the shadow values into pixels in build(), and hands itself to the private
 * constructor, which copies them onto an anti-aliased paint. Each draw() shrinks the bounds to
 * make room for the shadow, computes corner and nose points, and fills a path through them.
 * setBackground() puts the drawable on a view and switches that view to software drawing when a
 * shadow is set.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.tenmarks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic, customizable class to draw a flag shape; a rectangle with an arrow-shaped end.
 */
public class Flag extends Drawable {

    public static class Builder {

        private float mAngle = 0;
        private float mShadowRadius = 0, mShadowDx = 0, mShadowDy = 0;
        private int mFillColor = Color.BLACK, mShadowColor = Color.BLACK;
        private boolean mIsInvertedNose = false;

        public enum ShadowSize {
            CUSTOM, SMALL, MEDIUM, LARGE
        }

        private ShadowSize mShadowSize = ShadowSize.CUSTOM;

        /**
         * Set whether nose is "inverted", aka cut into the shape.
         *
         * @param isInvertedNose if true, nose will cut into the shape, instead of poke outward.
         * @return builder object
         */
        public Builder setInvertedNose(boolean isInvertedNose) {
            mIsInvertedNose = isInvertedNose;
            return this;
        }

        /**
         * Defines to which side the nose is pointing.
         *
         * @param angle 0 for pointing right, 90 for pointing to the bottom, 180 for pointing
         *              left, 270 for pointing to the top
         * @return this
         */
        public Builder angle(float angle) {
            this.mAngle = angle;
            return this;
        }

        public Builder fillColor(int fillColor) {
            mFillColor = fillColor;
            return this;
        }

        public Builder shadowColor(int shadowColor) {
            mShadowColor = shadowColor;
            return this;
        }

        public Builder shadowRadius(float shadowRadius) {
            mShadowRadius = shadowRadius;
            return this;
        }

        public Builder driftShadowX(float shadowDx) {
            mShadowDx = shadowDx;
            return this;
        }

        public Builder driftShadowY(float shadowDy) {
            mShadowDy = shadowDy;
            return this;
        }

        public Builder enableShadow(ShadowSize shadowSize) {
            mShadowSize = shadowSize;
            return this;
        }

        public Flag build(Context ctx) {
            Resources res = ctx.getResources();

            // CUSTOM and LARGE keep the values given in dp and scale them by display density, but
            // only when a radius was set; with density 2, a radius of 3 and a drift of 1 become 6
            // and 2 pixels. SMALL and MEDIUM overwrite the colour, drifts and radius with resource
            // dimensions that are already in pixels.
            switch (mShadowSize) {
                case LARGE:
                case CUSTOM:
                    if (mShadowRadius > 0) {
                        final float density = res.getDisplayMetrics().density;
                        mShadowDx *= density;
                        mShadowDy *= density;
                        mShadowRadius *= density;
                    }
                    break;

                case SMALL:
                    mShadowColor = res.getColor(R.color.shadow_color);
                    mShadowDx = res.getDimensionPixelSize(R.dimen.flag_shadow_small_offset);
                    mShadowDy = res.getDimensionPixelSize(R.dimen.flag_shadow_small_offset);
                    mShadowRadius = res.getDimensionPixelSize(R.dimen.flag_shadow_small_radius);
                    break;

                case MEDIUM:
                    mShadowColor = res.getColor(R.color.shadow_color);
                    mShadowDx = res.getDimensionPixelSize(R.dimen.flag_shadow_offset);
                    mShadowDy = res.getDimensionPixelSize(R.dimen.flag_shadow_offset);
                    mShadowRadius = res.getDimensionPixelSize(R.dimen.flag_shadow_radius);
                    break;
            }

            return new Flag(this, ctx);
        }
    }

    private Paint mPaint;
    private Path mPath;
    private RectF mBounds;
    private float mShadowRadius = 0, mShadowDx = 0, mShadowDy = 0;

    private boolean mIsInvertedNose = false;
    private float mAngle = 0;

    private Flag(Builder b, Context ctx) {
        final float density = ctx.getResources().getDisplayMetrics().density;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaint.setColor(b.mFillColor);

        mShadowRadius = b.mShadowRadius;
        // dpToPixels returns its input, so the drifts stay as build() left them, already in
        // pixels.
        mShadowDx = dpToPixels(density, b.mShadowDx);
        mShadowDy = dpToPixels(density, b.mShadowDy);

        mIsInvertedNose = b.mIsInvertedNose;
        mAngle = b.mAngle;

        if (mShadowRadius > 0) {
            mPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, b.mShadowColor);
        }

        mPath = new Path();
        mBounds = new RectF();
    }

    /**
     * Hardware-accelerated drawing on older Android versions does not render a paint shadow layer
     * on shapes, so the view gets a software layer whenever this flag has a shadow.
     */
    public static void setBackground(View v, Flag drawable) {
        v.setBackgroundDrawable(drawable);
        if (drawable.mShadowRadius != 0) {
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void draw(Canvas c) {
        RectF r = mBounds;
        r.set(getBounds());
        // Shrinks the area so the shadow blur fits inside the bounds. The side the shadow drifts
        // toward loses radius plus drift, the other side loses radius minus drift, and neither
        // loses less than zero; with radius 4 and drifts 2, left and top shrink by 2 and right and
        // bottom by 6.
        r.set(r.left + Math.max(0, mShadowRadius - mShadowDx),
                r.top + Math.max(0, mShadowRadius - mShadowDy),
                r.right - Math.max(0, mShadowRadius + mShadowDx),
                r.bottom - Math.max(0, mShadowRadius + mShadowDy));

        float[] topLeft = new float[] { r.left, r.top };
        float[] topRight = new float[] { r.right, r.top };
        float[] bottomRight = new float[] { r.right, r.bottom };
        float[] bottomLeft = new float[] { r.left, r.bottom };

        final float height = (r.bottom - r.top);
        final float width = (r.right - r.left);

        final float centerY = r.top + height / 2;
        final float centerX = r.left + width / 2;

        // The nose depth is one fifth of the length of the side the nose sits on: a fifth of the
        // height for right or left, a fifth of the width for down or up. A 100 by 50 area pointing
        // right gets a nose 10 deep.
        final float verticalNoseSize = height / 5;
        final float horizontalNoseSize = width / 5;

        List<float[]> pointsPath = new ArrayList<float[]>();

        // Corners are listed clockwise from the top left; the nose point is inserted between the
        // two corners of its side so the outline stays in order.
        pointsPath.add(topLeft);
        pointsPath.add(topRight);
        pointsPath.add(bottomRight);
        pointsPath.add(bottomLeft);

        // Only exactly 0, 90, 180 or 270 adds a nose; any other angle leaves a plain rectangle.
        if (mAngle == 0) {
            if (!mIsInvertedNose) {
                // An outward nose pulls its side's corners in by the nose depth and puts the tip
                // on the original edge, so the arrow stays inside the area. An inverted nose keeps
                // the corners and puts the point that depth inward, cutting a notch.
                topRight[0] -= verticalNoseSize;
                bottomRight[0] -= verticalNoseSize;
                pointsPath.add(2, new float[] { r.right, centerY });
            } else {
                pointsPath.add(2, new float[] { r.right - verticalNoseSize, centerY });
            }

        } else if (mAngle == 90) {
            if (!mIsInvertedNose) {
                bottomLeft[1] -= horizontalNoseSize;
                bottomRight[1] -= horizontalNoseSize;
                pointsPath.add(3, new float[] { centerX, r.bottom });
            } else {
                pointsPath.add(3, new float[] { centerX, r.bottom - horizontalNoseSize });
            }
        } else if (mAngle == 180) {
            if (!mIsInvertedNose) {
                topLeft[0] += verticalNoseSize;
                bottomLeft[0] += verticalNoseSize;
                pointsPath.add(0, new float[] { r.left, centerY });
            } else {
                pointsPath.add(0, new float[] { r.left + verticalNoseSize, centerY });
            }
        } else if (mAngle == 270) {
            if (!mIsInvertedNose) {
                topLeft[1] += horizontalNoseSize;
                topRight[1] += horizontalNoseSize;
                pointsPath.add(1, new float[] { centerX, r.top });
            } else {
                pointsPath.add(1, new float[] { centerX, r.top + horizontalNoseSize });
            }
        }

        Path p = mPath;
        p.reset();
        // The first point starts the path and each later one is joined by a straight line; close()
        // adds the last edge back to the start.
        for (int i = 0; i < pointsPath.size(); ++i) {
            float[] coords = pointsPath.get(i);
            if (i == 0) {
                p.moveTo(coords[0], coords[1]);
            } else {
                p.lineTo(coords[0], coords[1]);
            }
        }
        p.close();
        c.drawPath(p, mPaint);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    private float dpToPixels(float density, float dp) {
        // The value is used unchanged; density is not applied
        return dp;
    }

}
