/*
 * A finger-drawing surface. Strokes are committed into an offscreen ALPHA_8 bitmap that is created
 * lazily at the view's size. Touch events build a smoothed Path, and on release the current Mode
 * either draws it into the bitmap or clears it out. onDraw paints the bitmap plus the live path.
 * mEdited records changes since markSaved, so getDrawingCacheStream can export a PNG only when
 * there is something new. Size changes, detach and reset drop the bitmap, and the next touch-down
 * rebuilds it.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class ScratchPad extends View {

    private static final String TAG = "ScratchPad";
    private interface Mode {
        void onTouchUp();

        void draw(Canvas c);
    }

    /**
     * Commits a stroke with the normal paint. A tap with no movement past the tolerance becomes a
     * single point.
     */
    private class PencilMode implements Mode {
        @Override
        public void onTouchUp() {
            if (mPath.isEmpty() || !mMoved) {
                mCanvas.drawPoint(mX, mY, mPaint);
            } else {
                mPath.lineTo(mX, mY);
                // commit the path to our offscreen
                mCanvas.drawPath(mPath, mPaint);
            }
            mPath.reset();
        }

        @Override
        public void draw(Canvas c) {
            c.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            c.drawPath(mPath, mPaint);
        }
    }

    /**
     * Clears bitmap pixels along the stroke by drawing with the CLEAR transfer mode. It resets the
     * mode afterwards so the shared paint goes back to normal drawing.
     */
    private class EraseMode implements Mode {
        @Override
        public void onTouchUp() {
            Paint pt = mPaint;

            pt.setXfermode(CLEAR);

            if (mPath.isEmpty() || !mMoved) {
                mCanvas.drawPoint(mX, mY, mPaint);
            } else {
                mPath.lineTo(mX, mY);
                mCanvas.drawPath(mPath, mPaint);
            }

            pt.setXfermode(null);
            mPath.reset();
        }

        @Override
        public void draw(Canvas c) {
            // The erase preview is drawn into a separate layer. This way CLEAR punches only the
            // copy of the bitmap, not whatever is already on the window canvas, and the restore
            // then composites the result.
            int save = c.saveLayer(0, 0, mWidth, mHeight, null,
                    Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            c.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            Paint pt = mPaint;

            pt.setXfermode(CLEAR);
            // preview the erase stroke inside the layer
            c.drawPath(mPath, pt);

            c.restoreToCount(save);

            pt.setXfermode(null);
        }
    }

    private static final float TOUCH_TOLERANCE = 1;
    private static final Xfermode CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    private int mWidth;
    private int mHeight;
    private boolean mEdited = false;
    private boolean mMoved = false;
    private int mForegroundColor = Color.BLACK;
    private Path mPath;
    private Paint mBitmapPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private float mX, mY;
    private Paint mPaint = new Paint();
    private final float mStrokeSize;
    private Mode mMode;

    public ScratchPad(Context context) {
        this(context, null);
    }

    public ScratchPad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchPad(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mForegroundColor);
        mPaint.setStyle(Paint.Style.STROKE);
        // Converts 4 dp to pixels. At density 2 this gives an 8 px pencil, and enableEraseMode
        // makes the eraser 64 px.
        mStrokeSize = toPx(4);
        mPaint.setStrokeWidth(mStrokeSize);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mEdited = false;

        mMode = new PencilMode();
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    private float toPx(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mBitmap = null;
    }

    public void setEraserMode(boolean flag) {
        if (flag) {
            enableEraseMode();
        } else {
            disableEraseMode();
        }
    }

    public void eraseAll() {
        mEdited = true;
        if (mCanvas != null) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    private void enableEraseMode() {
        mMode = new EraseMode();
        mPaint.setStrokeWidth(mStrokeSize * 8);
    }

    private void disableEraseMode() {
        mMode = new PencilMode();
        mPaint.setStrokeWidth(mStrokeSize);
    }

    /**
     * Recycles any previous bitmap first. The Canvas constructor requires b to be mutable.
     */
    public void setBitmap(Bitmap b) {
        recycle();
        mBitmap = b;
        mCanvas = new Canvas(mBitmap);
        invalidate();
    }

    public void reset() {
        recycle();
        mCanvas = null;
        mBitmap = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw != w || oldh != h) {
            mWidth = w;
            mHeight = h;
            // Any real size change drops the bitmap. ensureBitmap then recreates it at the new
            // size on the next touch-down.
            mCanvas = null;
            mBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            mMode.draw(canvas);
        }
    }

    private void ensureBitmap() {
        if (mBitmap == null) {
            // Requires onSizeChanged to have set a positive size, because createBitmap rejects
            // zero or negative dimensions.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
            mCanvas = new Canvas(mBitmap);
        }
    }

    private void touch_start(float x, float y) {
        ensureBitmap();
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mMoved = false;
    }

    private void touch_move(float x, float y) {
        // After reset() or a size change with no new touch-down, there is no canvas, so moves and
        // ups are ignored.
        if (mCanvas == null) {
            return;
        }
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves smaller than one pixel on both axes are skipped.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {

            if (!mMoved) {
                mMoved = true;
            }
            // Uses the previous point as the control point and the midpoint as the end point,
            // which smooths the stroke. For example, going from (10,10) to (12,10) adds a curve
            // ending at (11,10).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        if (mCanvas == null) {
            return;
        }
        mMode.onTouchUp();
        mEdited = true;
        mMoved = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch_start(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            touch_move(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            touch_up();
            invalidate();
            break;
        }
        // Returning true for every event keeps this view as the gesture target, so it receives the
        // moves and the up that follow a down.
        return true;
    }

    public ByteArrayOutputStream getDrawingCacheStream() {
        // Returns null when nothing has changed since markSaved, when no drawing cache can be
        // built, or when PNG compression fails. Otherwise it returns the encoded bytes.
        if (!mEdited) {
            return null;
        }
        buildDrawingCache();
        Bitmap cache = getDrawingCache();
        if (cache == null) {
            return null;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        boolean res = cache.compress(Bitmap.CompressFormat.PNG, 100, o);
        destroyDrawingCache();
        cache.recycle();
        if (!res) {
            o = null;
        }
        return o;
    }

    public void markSaved() {
        mEdited = false;
    }
}
