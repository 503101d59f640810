/*
 * Shows an indeterminate busy indicator as a grid of rounded cells, each repainted in a random
 * palette color on every draw. While the view is attached, a Handler posts a runnable every 100 ms
 * that invalidates the view. The grid comes from the styled attributes, and onMeasure splits the
 * measured size into per-cell width and height, which drawCells and getRect then use.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import com.android.tenmarks.R;

import java.util.Random;

public class ProgressIndeterminateView extends View {

    private int rows;
    private int cols;

    private float tWidth;
    private float tHeight;
    private Paint mPaint;
    private Random r = new Random(System.currentTimeMillis());
    /**
     * The palette is keyed 0 to 5 by the static block. Both the grid defaults and the random picks
     * depend on its size.
     */
    private static final SparseIntArray mColorMap = new SparseIntArray();
    private Handler mAnimHandler;
    private boolean mAnimStopped;

    private RectF rect = new RectF();

    static {
        int i = 0;
        mColorMap.put(i++, Color.parseColor("#8FAD2E"));
        mColorMap.put(i++, Color.parseColor("#6F8E05"));
        mColorMap.put(i++, Color.parseColor("#415F9D"));
        mColorMap.put(i++, Color.parseColor("#30477A"));
        mColorMap.put(i++, Color.parseColor("#BE4C22"));
        mColorMap.put(i++, Color.parseColor("#962B00"));
    }

    public ProgressIndeterminateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Progress);

        // Attributes at index 0 and 1 give rows and columns. Missing or non-positive values fall
        // back to half the palette size, which with six colors is a 3 by 3 grid.
        rows = a.getInt(0, 0);
        cols = a.getInt(1, 0);
        if (rows < 1) {
            rows = mColorMap.size() / 2;
        }
        if (cols < 1) {
            cols = mColorMap.size() / 2;
        }
        a.recycle();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mAnimHandler = new Handler();
    }

    public static int getColor(int i) {
        // Wraps the index into the palette, so 7 gives key 1. A negative i leaves a negative key,
        // and SparseIntArray.get returns 0 for that.
        i = i % mColorMap.size();
        return mColorMap.get(i);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    private void getRect(int row, int col, RectF r) {
        r.set(col * tWidth, row * tHeight, col * tWidth + tWidth, row * tHeight + tHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cell size in float pixels. For example, a 300 by 150 view with 3 by 3 cells gives 100 by
        // 50.
        tWidth = (float) getMeasuredWidth() / cols;
        tHeight = (float) getMeasuredHeight() / rows;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCells(canvas, mPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAnimStopped = false;
        mAnimHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                invalidate();
                // Clears every pending post before re-posting, so only one tick is ever queued,
                // even if attach ran more than once.
                mAnimHandler.removeCallbacksAndMessages(null);
                if (!mAnimStopped) {
                    mAnimHandler.postDelayed(this, 100);
                }

            }
        }, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag stops a tick that is already running from re-posting itself, and
        // removeCallbacksAndMessages drops the one that is queued.
        mAnimStopped = true;
        mAnimHandler.removeCallbacksAndMessages(null);

    }

    private void drawCells(Canvas canvas, Paint paint) {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                drawCircles(canvas, paint, i, j);
            }
        }
    }

    private void drawCircles(Canvas canvas, Paint mPaint, int row, int col) {
        // Chooses a new random color on every frame, which is what makes the grid appear to
        // flicker.
        mPaint.setColor(mColorMap.get(r.nextInt(mColorMap.size())));
        getRect(row, col, rect);
        // The corner radii are half the cell size, so each cell is drawn as an ellipse inscribed
        // in its rectangle, or as a circle when the cells are square.
        canvas.drawRoundRect(rect, tWidth / 2, tHeight / 2, mPaint);
    }

}
