/*
 * Draws a filled box with a small downward triangle, the nose, hanging from its bottom edge and
 * centred under an anchor given at construction. onBoundsChange() sizes the box to the bounds
 * minus the nose height and rebuilds the triangle path. draw() paints the box, then shifts the
 * canvas to the box's bottom and paints the triangle with the same paint.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.android.tenmarks.R;

public class ConeDrawable extends Drawable {
    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();
    private Path mPath = new Path();
    private int mWidth;
    private int mHeight;
    private int mStartNose;
    private int mAnchorLeft;
    private int mHAnchorWidth;
    private final int mNoseHeight;
    private final int mNoseWidth;
    private final int mHNoseWidth;
    private final int mColor;

    public ConeDrawable(Context context, int color, int anchorLeft, int anchorWidth) {
        super();
        mAnchorLeft = anchorLeft;
        mHAnchorWidth = anchorWidth / 2;
        mNoseHeight = context.getResources().getDimensionPixelSize(R.dimen.explanation_nose_height);
        mNoseWidth = context.getResources().getDimensionPixelSize(R.dimen.scratchpad_nose_width);
        mHNoseWidth = mNoseWidth / 2;
        mColor = color;
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(mRect, mPaint);
        canvas.save();
        // The path's y values start at 0, so this shift puts the triangle's base on the box's
        // bottom edge and its tip one nose height lower, inside the strip left free by
        // onBoundsChange().
        canvas.translate(0, mRect.bottom);
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom - mNoseHeight);
        mWidth = bounds.width();
        mHeight = bounds.height();
        // This centres the nose under the anchor: for an anchor at 100 with width 40 and a nose 20
        // wide, the triangle spans x 110 to 130 with its tip at 120.
        mStartNose = mAnchorLeft + mHAnchorWidth - mHNoseWidth;
        mPath.reset();
        mPath.moveTo(mStartNose, 0);
        mPath.lineTo(mStartNose + mHNoseWidth, mNoseHeight);
        mPath.lineTo(mStartNose + mNoseWidth, 0);
        mPath.close();
        invalidateSelf();
    }

}
