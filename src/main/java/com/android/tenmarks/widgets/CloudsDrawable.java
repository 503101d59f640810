/*
 * Scatters a list of child drawables across its bounds in random rows, leaving random gaps between
 * them. Whenever the bounds change, measure() rebuilds a list of placements, each pairing a child
 * with a top-left offset. draw() replays that list by translating the canvas before drawing each
 * child at its intrinsic size, so one child instance can appear at several offsets. Alpha and
 * colour filter are passed on to every child rather than applied here.
 */
package com.android.tenmarks.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CloudsDrawable extends Drawable {

    public static class DrawableInfo {
        Drawable drawable;
        float left;
        float top;

        public DrawableInfo(Drawable drawable, float left, float top) {
            this.drawable = drawable;
            this.left = left;
            this.top = top;
        }

        @Override
        public String toString() {
            return "DrawableInfo [drawable=" + drawable + ", left=" + left
                    + ", top=" + top + "]";
        }
    }

    /**
     * measure() picks children by index from this list, so it must not be empty once the bounds
     * have a positive size, because Random.nextInt(0) throws.
     */
    private List<Drawable> mDrawables;
    private float mHPadding;
    private float mWPadding;
    private final List<DrawableInfo> mDrawablesInfos;
    private final Context mContext;

    /**
     * Percentage of space left empty
     */
    private static final int EMPTY_PERCENT = 200;

    public CloudsDrawable(Context context, List<Drawable> drawables) {
        super();
        mDrawables = drawables;
        mContext = context;
        mDrawablesInfos = new ArrayList<>();
        // A horizontal gap of 23 dp goes before every step along a row and a vertical gap of 16 dp
        // before every row, both converted once to pixels for the display density.
        mWPadding = toPixels(23);
        mHPadding = toPixels(16);
    }

    private float toPixels(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                mContext.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        // Each child's bounds start at (0,0), so the translation alone moves it to its recorded
        // spot, and save/restore keeps the offsets from adding up.
        for (DrawableInfo info : mDrawablesInfos) {
            canvas.save();
            canvas.translate(info.left, info.top);
            info.drawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        measure();
    }

    protected void measure() {
        mDrawablesInfos.clear();
        List<Drawable> drawables = mDrawables;
        for (int i = 0; i < drawables.size(); i++) {
            Drawable d = drawables.get(i);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }

        // This is three times the child count, so a random index hits a real child one time in
        // three and means a gap otherwise; with 4 children the range is 0 to 11 and indexes 4 to
        // 11 are gaps.
        int maxCount = drawables.size() + (int) (drawables.size() * EMPTY_PERCENT / 100f);
        Random random = new Random();
        // build an approximation of bounds
        Rect bounds = new Rect(getBounds());

        int totalWidth = bounds.right;
        int totalHeight = bounds.bottom;
        int maxHeight = 0;
        int minWidth = (int) (totalWidth / 4f);
        int minHeight = (int) (totalHeight / 8f);

        float baseWPadding = mWPadding;
        float baseHPadding = mHPadding;

        // Each row starts one vertical gap below the tallest item of the previous row; maxHeight
        // is reset per row and becomes the next step of y.
        for (int y = 0; y < totalHeight; y += maxHeight) {
            y += baseHPadding;
            int lastRight = 0;
            maxHeight = 0;
            for (int x = 0; x < totalWidth;) {
                x += baseWPadding;
                int index = random.nextInt(maxCount);
                if (index >= drawables.size()) {
                    // we increment x by a fixed amount if we're not lucky
                    int add = lastRight == 0 ? minWidth : lastRight;
                    x += add;
                    // A gap still gives the row at least one eighth of the total height, so y
                    // keeps advancing even when a row holds no children.
                    maxHeight = (maxHeight < minHeight) ? minHeight : maxHeight;
                } else {
                    Drawable d = drawables.get(index);
                    Rect b = d.getBounds();
                    // A child that would cross the right edge is skipped without moving x past it,
                    // yet its height still counts for the row; the next step only adds the
                    // horizontal gap.
                    if (x + b.right < totalWidth) {
                        mDrawablesInfos.add(new DrawableInfo(d, x, y));
                        // move to next point in x axis
                        x += b.right;
                        x += mWPadding;
                    }
                    maxHeight = (maxHeight < b.bottom) ? b.bottom : maxHeight;
                }
            }
        }
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable d : mDrawables)
            d.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        for (Drawable d : mDrawables)
            d.setColorFilter(cf);
    }

}
