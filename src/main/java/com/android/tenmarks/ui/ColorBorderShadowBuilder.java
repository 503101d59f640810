/*
 * Builds a drag shadow with a colored border: the parent's shadow size grows by a 4 dp border, a
 * rectangle is stroked over the whole area, and the parent's shadow is drawn inside it, centered.
 */
package com.android.tenmarks.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

import com.android.tenmarks.widgets.DraggableLayout;

public class ColorBorderShadowBuilder extends DraggableLayout.DragShadowBuilder {

	// default color #8033b5e5
	private Paint mPaint;
	private float mBorderSize = 0.f;
	private Point mIncreasedSize;

	public ColorBorderShadowBuilder(View v) {
		this(v, Color.parseColor("#8033b5e5"));
	}

	public ColorBorderShadowBuilder(View shadowView, int borderColor) {
		super(shadowView);
		// At density 2 this gives 8 px, and the stroke is that plus 10 raw pixels, so 18 px.
		mBorderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				shadowView.getContext().getResources().getDisplayMetrics());
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(borderColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderSize + (4 * 2.5f));
	}

	@Override
	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
		super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
		shadowSize.x += mBorderSize;
		shadowSize.y += mBorderSize;
		// onDrawShadow reads this copy, so the metrics must be provided before drawing.
		mIncreasedSize = new Point(shadowSize);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		// draw the colored border around the shadow area
		canvas.drawRect(0.f, 0.f, mIncreasedSize.x, mIncreasedSize.y, mPaint);
		canvas.save();
		// The offset is half the border on each side, so an 8 px border shifts the content 4 px
		// and centers it in the enlarged area.
		final float offset = mBorderSize / 2.f;
		canvas.translate(offset, offset);
		super.onDrawShadow(canvas);
		canvas.restore();
	}
}
