package com.android.tenmarks.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.tenmarks.utils.LogUtils;

import java.lang.ref.WeakReference;

/**
 * A FrameLayout the user drags inside its parent. While dragging, a bitmap copy is added to the
 * parent and moved by its margins while this layout is hidden; on release the layout takes the
 * copy's margins. The parent's layout params must be MarginLayoutParams.
 */
public class DraggableLayout extends FrameLayout {

    private DragShadowBuilder mDragShadowBuilder;

    public DraggableLayout(Context context) {
        super(context);
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragShadowBuilder(DragShadowBuilder builder) {
        mDragShadowBuilder = builder;
    }

    public static class DragShadowBuilder {

        /**
         * Held weakly so the builder does not keep the view alive; getView and the defaults see
         * null once it is collected.
         */
        private final WeakReference<View> mView;

        /**
         * Constructs a shadow image builder based on a View.
         *
         * @param view A View. Any View in scope can be used.
         */
        public DragShadowBuilder(View view) {
            mView = new WeakReference<View>(view);
        }

        /**
         * Construct a shadow builder object with no associated View object. To use it,
         * subclass it and override the methods to draw a shadow image and define
         * the size and touch point of that image.
         */
        public DragShadowBuilder() {
            mView = new WeakReference<View>(null);
        }

        /**
         * Returns the View object that had been passed to the
         * {@link #DragShadowBuilder(View)}
         * constructor. If that View parameter was {@code null} or if this object was
         * created
         * with {@link #DragShadowBuilder()}, the returned value is {@code null}.
         *
         * @return The View object associate with this builder object.
         */
        @SuppressWarnings("unused")
        public final View getView() {
            return mView.get();
        }

        /**
         * Provides the metrics for the shadow image. These include the dimensions of
         * the shadow image, and the point within that shadow that should be centered
         * under the touch location while dragging.
         * <p>
         * The default implementation sets the dimensions of the shadow to be the
         * same as the dimensions of the View itself and centers the shadow under
         * the touch point.
         * </p>
         *
         * @param shadowSize A {@link android.graphics.Point} containing the width
         *            and height of the shadow image. Your
         *            application must set {@link
         *            android.graphics.Point#x} to the shadow image's width
         *            and
         *            {@link android.graphics.Point#y} to the shadow image's height.
         * @param shadowTouchPoint A {@link android.graphics.Point} for the
         *            location within the shadow image that should be
         *            underneath
         *            the drag point. Your application must set
         *            {@link android.graphics.Point#x} to the X location and
         *            {@link android.graphics.Point#y} to the Y location.
         */
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            final View view = mView.get();
            if (view != null) {
                // Default size of the shadow is the size of the underlying View
                shadowSize.set(view.getWidth(), view.getHeight());

                // Default is to have the drag shadow centered on the touch
                // point
                shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
            } else {
                LogUtils.LOGE("View", "Asked for drag thumb metrics but no view");
            }
        }

        /**
         * Draws the shadow image onto the given {@link android.graphics.Canvas}.
         * <p>
         * The default implementation of
         * {@link #onDrawShadow(Canvas) onDrawShadow()}
         * draws the shadow based on the View object that was passed to
         * {@link #DragShadowBuilder(View)}.
         * Thus, the size of the shadow is the size of the View.
         * </p>
         *
         * @param canvas The {@link android.graphics.Canvas} used to draw the
         *            shadow.
         */
        public void onDrawShadow(Canvas canvas) {
            final View view = mView.get();
            if (view != null) {
                view.draw(canvas);
            } else {
                LogUtils.LOGE("View", "Asked to draw drag shadow but no view");
            }
        }
    }

    /**
     * Per-gesture drag state. mShadow is created once and reused for later drags.
     */
    private class DragListener implements OnTouchListener {
        private static final int INVALID_POINTER_ID = -1;
        private float mLastTouchX;
        private float mLastTouchY;
        private int mActivePointerId = INVALID_POINTER_ID;
        private int mLimitX;
        private int mLimitY;
        private boolean mIsDragStarted;
        private View mShadow;
        private Bitmap mBitmap;
        private Canvas mCanvas;

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final int action = MotionEventCompat.getActionMasked(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // For ACTION_DOWN the action index is 0, so the tracked pointer matches the
                    // coordinates just read.
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    // Set limits to avoid moving outside layout's parent
                    ViewGroup parent = (ViewGroup) getParent();
                    // Largest allowed margins. E.g. a 500 px wide parent with 20 px padding on
                    // each side and a 100 px wide layout gives mLimitX 360, so leftMargin stays in
                    // 0..360.
                    mLimitX = parent.getWidth() - parent.getPaddingRight()
                            - parent.getPaddingLeft() - getWidth();
                    mLimitY = parent.getHeight() - parent.getPaddingBottom()
                            - parent.getPaddingTop() - getHeight();
                    // Puts the parent, then this layout, last in drawing order, above their
                    // siblings.
                    parent.bringToFront();
                    parent.bringChildToFront(DraggableLayout.this);
                    break;
                }
                // Up and cancel end the gesture through removeShadow, even when no move happened.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    removeShadow();
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                        mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                        mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Check if we should start the shadow drag action
                    if (!mIsDragStarted) {
                        if (mShadow == null) {
                            Context context = DraggableLayout.this.getContext();
                            mShadow = new View(context);
                        }
                        // Get drag metrics from implementation
                        Point shadowSize = new Point();
                        Point shadowTouchPoint = new Point();
                        // If no shadow builder was specified, then make a default
                        // that uses the entire view as the shadow.
                        DragShadowBuilder builder = mDragShadowBuilder;
                        if (builder == null) {
                            builder = new DragShadowBuilder(
                                    DraggableLayout.this);
                        }
                        builder.onProvideShadowMetrics(shadowSize, shadowTouchPoint);

                        if (shadowSize.x < 0 || shadowSize.y < 0
                                || shadowTouchPoint.x < 0 || shadowTouchPoint.y < 0) {
                            throw new IllegalStateException(
                                    "Drag shadow dimensions must not be negative");
                        }
                        ViewGroup parent = (ViewGroup) getParent();
                        // Added as the parent's last child, so it draws above siblings; its
                        // margins are its position.
                        parent.addView(mShadow, new MarginLayoutParams(shadowSize.x,
                                shadowSize.y));

                        MarginLayoutParams params = (MarginLayoutParams) DraggableLayout.this
                                .getLayoutParams();
                        // The drag starts from the layout's current margins, so the shadow first
                        // appears over it.
                        mPosX = params.leftMargin;
                        mPosY = params.topMargin;

                        // Ask the implementation to draw the shadow on a new Canvas
                        mBitmap = Bitmap.createBitmap(shadowSize.x,
                                shadowSize.y, Bitmap.Config.ARGB_8888);
                        mCanvas = new Canvas(mBitmap);
                        // Clear the drawing surface
                        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        builder.onDrawShadow(mCanvas);
                        setDrawable(mShadow, mBitmap);
                        // INVISIBLE keeps the layout's space in the parent while the shadow moves.
                        setVisibility(View.INVISIBLE);
                        mIsDragStarted = true;
                    }
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev,
                            mActivePointerId);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;
                    mPosX += dx;
                    mPosY += dy;

                    // Constrain position
                    float adjustX = Math.max(Math.min(mPosX, mLimitX), 0);
                    float adjustY = Math.max(Math.min(mPosY, mLimitY), 0);

                    // Adjust last touch position in case one of the coordinates
                    // is overflowing
                    if (adjustX == mPosX) {
                        mLastTouchX = x;
                    }
                    if (adjustY == mPosY) {
                        mLastTouchY = y;
                    }
                    mPosX = adjustX;
                    mPosY = adjustY;
                    // Limit x and y; adjust shadow position
                    MarginLayoutParams params = (MarginLayoutParams) mShadow.getLayoutParams();
                    // Margins are ints. The fraction is dropped here but kept in mPosX for the
                    // next move.
                    params.leftMargin = (int) mPosX;
                    params.topMargin = (int) mPosY;
                    mShadow.requestLayout();

                    break;
                }
            }
            return true;
        }

        /**
         * Runs on every up or cancel, whether or not a drag started. When a shadow exists, its
         * four margins are copied onto this layout, so a tap after an earlier drag reapplies the
         * reused shadow's margins.
         */
        private void removeShadow() {
            if (mShadow != null) {
                ViewGroup parent = (ViewGroup) DraggableLayout.this.getParent();
                parent.removeView(mShadow);

                MarginLayoutParams params = (MarginLayoutParams) mShadow.getLayoutParams();
                MarginLayoutParams myParams = (MarginLayoutParams) DraggableLayout.this
                        .getLayoutParams();
                myParams.setMargins(params.leftMargin, params.topMargin,
                        params.rightMargin, params.bottomMargin);
                DraggableLayout.this.setLayoutParams(myParams);
            }
            DraggableLayout.this.setVisibility(View.VISIBLE);
            mIsDragStarted = false;
            DraggableLayout.this.requestLayout();
        }

    }

    /**
     * Drag position as parent margins in pixels; set when a drag starts and clamped on each move.
     */
    public float mPosX;
    public float mPosY;

    /**
     * dragHandle is a view id; if no such child is found, the whole layout is the handle. Each
     * call sets a new listener with fresh drag state.
     */
    public void initialize(int dragHandle) {
        View handle = findViewById(dragHandle);
        handle = handle == null ? this : handle;
        handle.setClickable(true);
        handle.setOnTouchListener(new DragListener());
    }

    @TargetApi(16)
    private void setDrawable(View view, Bitmap bitmap) {
        // setBackground exists from API 16; earlier levels use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }

    }

}
