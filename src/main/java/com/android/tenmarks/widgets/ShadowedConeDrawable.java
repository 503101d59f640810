/*
 * A Drawable that fills its bounds with a bitmap tiled in both directions and cuts a triangular
 * nose strip at the top or bottom edge. The nose sits horizontally centred over the anchor box
 * passed in. prepareCone rebuilds two strip-sized bitmaps, the bar-colored triangle and its
 * blurred shadow, whenever the bounds or alpha change. draw composites them onto the tiled fill
 * inside an offscreen layer using Porter-Duff modes.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.android.tenmarks.R;

public class ShadowedConeDrawable extends Drawable {
    private static final Xfermode DST_IN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private static final Xfermode DST_ATOP = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
    private Drawable mDrawable;
    private int mHeight;
    private int mWidth;
    private Bitmap mSrcB;
    private Bitmap mShadowNose;
    private Paint mPaint = new Paint();
    /**
     * Nose sizes come from dimension resources, and the shadow blur is a fixed 10 dp that also
     * leaves room around the apex.
     */
    private final int mNoseHeight;
    private final int mNoseWidth;
    private int mShadowSize;
    private int mAnchorLeft;
    private int mAnchorWidth;
    private int barColor;
    private boolean mPinAtTop;

    public ShadowedConeDrawable(Context c, int drawableId, int boxLeft, int boxWidth,
            boolean pinAtTop) {
        mAnchorLeft = boxLeft;
        mAnchorWidth = boxWidth;
        mPinAtTop = pinAtTop;
        mNoseHeight = c.getResources().getDimensionPixelSize(R.dimen.scratchpad_nose_height);
        mNoseWidth = c.getResources().getDimensionPixelSize(R.dimen.scratchpad_nose_width);

        mShadowSize = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10,
                        c.getResources().getDisplayMetrics());
        Bitmap b = BitmapFactory.decodeResource(c.getResources(), drawableId);
        Drawable d = new BitmapDrawable(c.getResources(), b);
        ((BitmapDrawable) d).setTileModeX(Shader.TileMode.REPEAT);
        ((BitmapDrawable) d).setTileModeY(Shader.TileMode.REPEAT);

        barColor = c.getResources().getColor(R.color.scratchpad_buttons_bar_color);
        mDrawable = d;
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
        prepareCone();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void prepareCone() {
        // Skips the work before bounds are set or when the nose has no height, since createBitmap
        // would reject a zero width.
        if (mNoseHeight == 0 || mWidth == 0) {
            return;
        }
        makeSrc(mNoseWidth, mNoseHeight, mWidth, mHeight, mAnchorLeft, mAnchorWidth);
        makeShadow(mNoseWidth, mNoseHeight, mWidth, mHeight, mAnchorLeft, mAnchorWidth);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mDrawable.setBounds(bounds);
        mWidth = bounds.width();
        mHeight = bounds.height();
        prepareCone();
    }

    @Override
    public void draw(Canvas c) {
        mPaint.setFilterBitmap(false);
        // The layer confines the Porter-Duff compositing to this drawable's pixels instead of the
        // canvas it is drawn into.
        int save = c.saveLayer(0, 0, getBounds().right, getBounds().bottom, null,
                Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mDrawable.draw(c);
        if (mSrcB != null) {
            if (mPinAtTop) {
                mPaint.setColor(barColor);
                c.drawBitmap(mSrcB, 0, 0, mPaint);
                // With DST_ATOP, pixels in the strip keep the layer's color where it is opaque,
                // take the shadow color where the layer is empty, and keep only the shadow
                // bitmap's coverage. This trims the strip down to the nose and its blur.
                mPaint.setXfermode(DST_ATOP);
                c.drawBitmap(mShadowNose, 0, 0, mPaint);
            } else {
                // DST_IN masks the bottom strip of the tiled fill to the triangle's shape before
                // the shadow is applied.
                mPaint.setXfermode(DST_IN);
                mPaint.setColor(barColor);
                c.drawBitmap(mSrcB, 0, mHeight - mNoseHeight, mPaint);
                mPaint.setXfermode(DST_ATOP);
                c.drawBitmap(mShadowNose, 0, mHeight - mNoseHeight, mPaint);
            }
        }
        c.restoreToCount(save);
        // This reset matters because the top branch draws mSrcB with whatever transfer mode the
        // paint currently holds.
        mPaint.setXfermode(null);
    }

    /**
     * Builds a full-width strip, nh tall, holding a filled triangle in the bar color.
     */
    void makeSrc(int nw, int nh, int w, int h, int boxLeft, int boxWidth) {
        Bitmap b = Bitmap.createBitmap(w, nh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(barColor);

        // right holds the x where the triangle's base starts. For example, boxLeft 100, boxWidth
        // 60 and nw 40 give 130 - 20 = 110, so the base runs from 110 to 150 with the apex at 130.
        // Integer division drops odd halves.
        int right = (boxLeft + boxWidth / 2) - nw / 2;

        Path path = new Path();
        // At the top, the base lies on the strip's bottom edge and the apex is mShadowSize down
        // from the top. At the bottom, the base is at y 0 and the apex is mShadowSize above the
        // strip's end.
        if (mPinAtTop) {
            path.moveTo(right, nh);
            path.lineTo(right + nw / 2f, mShadowSize);
            path.lineTo(right + nw, nh);
        } else {
            path.moveTo(right, 0);
            path.lineTo(right + nw / 2f, nh - mShadowSize);
            path.lineTo(right + nw, 0);
        }
        path.close();
        c.drawPath(path, p);
        mSrcB = b;
    }

    /**
     * Builds the same triangle path as makeSrc, but with a grey shadow layer whose blur radius is
     * mShadowSize. The blur spreads past the triangle's edges within the strip.
     */
    void makeShadow(int nw, int nh, int w, int h, int boxLeft, int boxWidth) {
        Bitmap b = Bitmap.createBitmap(w, nh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShadowLayer(mShadowSize, 0, 0, Color.parseColor("#A5AAAD"));
        p.setColor(Color.parseColor("#A5AAAD"));
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        int right = (boxLeft + boxWidth / 2) - nw / 2;
        Path path = new Path();
        if (mPinAtTop) {
            path.moveTo(right, nh);
            path.lineTo(right + nw / 2f, mShadowSize);
            path.lineTo(right + nw, nh);
        } else {
            path.moveTo(right, 0);
            path.lineTo(right + nw / 2f, nh - mShadowSize);
            path.lineTo(right + nw, 0);
        }
        path.close();
        c.drawPath(path, p);
        mShadowNose = b;
    }
}
