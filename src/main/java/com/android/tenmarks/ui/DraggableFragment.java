/*
 * Base for connected fragments hosted directly in a DraggableLayout: onCreateView captures the
 * container, and onViewCreated uses it to set the drag handle and install a
 * ColorBorderShadowBuilder. Subclasses must call super.onCreateView before returning their own
 * view, or onViewCreated throws.
 */
package com.android.tenmarks.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.widgets.DraggableLayout;

/**
 * A fragment that must be placed inside a DraggableLayout. The layout is
 * initialized with the handle id returned by getHandleId().
 */
public abstract class DraggableFragment extends ConnectedFragment {
	
	/**
	 * Set only in onCreateView; setDragShadowBuilder and onViewCreated rely on it being non-null.
	 */
	private DraggableLayout mDraggableLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container instanceof DraggableLayout) {
			mDraggableLayout = (DraggableLayout) container;
		} else {
			throw new IllegalStateException("DraggableFragment should be placed inside DraggableLayout");
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mDraggableLayout != null) {
			mDraggableLayout.initialize(getHandleId());
			// This is the default shadow; a subclass can replace it afterwards through
			// setDragShadowBuilder.
			setDragShadowBuilder(new ColorBorderShadowBuilder(mDraggableLayout));
		} else {
			throw new IllegalStateException("super.onCreateView() was not called, call super.onCreateView() and then return your inflated view");
		}
	}
	
	/**
	 * Must be called only after onCreateView has stored the layout.
	 */
	public void setDragShadowBuilder(DraggableLayout.DragShadowBuilder shadowBuilder) {
		mDraggableLayout.setDragShadowBuilder(shadowBuilder);
	}

	protected abstract int getHandleId();

}
