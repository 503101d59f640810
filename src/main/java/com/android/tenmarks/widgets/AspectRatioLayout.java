package com.android.tenmarks.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout kept at the landscape letter-page ratio (11:8.5), as large as fits. A change of
 * the height it is offered at an unchanged width is reported as the soft keyboard showing
 * (smaller) or hiding (larger).
 */
public class AspectRatioLayout extends FrameLayout {

    private static final float RATIO = 11f / 8.5f;

    private OnKeyboardVisibilityListener mListener;
    private int mWidth;
    private int mHeight;

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardVisibilityChangedListener(OnKeyboardVisibilityListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mListener != null && width == mWidth && mHeight > 0 && height != mHeight) {
            mListener.onKeyboardVisibilityChanged(height < mHeight);
        }
        mWidth = width;
        mHeight = height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || height * RATIO > width) {
            height = (int) (width / RATIO);
        } else {
            width = (int) (height * RATIO);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }
}
