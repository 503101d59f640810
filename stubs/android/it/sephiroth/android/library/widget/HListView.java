// A small stand-in for the sephiroth HListView library's HListView, written from the app's callers:
// a horizontal, scrollable row of the adapter's views, rebuilt whenever the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {
    private final List<View> mHeaders = new ArrayList<>();
    private final int mTouchSlop;
    private ListAdapter mAdapter;
    private View mEmptyView;
    private OnItemClickListener mOnItemClickListener;
    private float mLastX;
    private boolean mDragging;
    private int mSelection = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        rebuild();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void addHeaderView(View v) {
        mHeaders.add(v);
        rebuild();
    }

    /** Scrolls so the item at this adapter position is at the left edge, at the next layout. */
    public void setSelection(int position) {
        mSelection = position;
        requestLayout();
    }

    private void rebuild() {
        removeAllViews();
        for (View header : mHeaders) {
            addView(header);
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // Every adapter item is built at once with no view to reuse, unlike the library, which
            // creates only the items in view and recycles those scrolled off.
            View item = mAdapter.getView(i, null, this);
            item.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    // The position here counts from the first adapter item and headers never
                    // report a click; in the library, as in ListView, headers take the first
                    // positions.
                    mOnItemClickListener.onItemClick(this, v, position, mAdapter.getItemId(position));
                }
            });
            addView(item);
        }
        boolean empty = count == 0;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    /** Items fill the list's height, as in the library. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, unspecified, heightMeasureSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        View selected = mSelection < 0 ? null : getChildAt(mHeaders.size() + mSelection);
        mSelection = -1;
        scrollTo(selected != null ? selected.getLeft() : getScrollX(), 0);
    }

    /** Keeps the scroll within the row of items. */
    @Override
    public void scrollTo(int x, int y) {
        int n = getChildCount();
        int max = n == 0 ? 0 : Math.max(0, getChildAt(n - 1).getRight() - getWidth());
        super.scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = e.getX();
            mDragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getX() - mLastX) > mTouchSlop) {
            mDragging = true;
            mLastX = e.getX();
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollBy((int) (mLastX - e.getX()), 0);
            mLastX = e.getX();
        }
        return true;
    }
}
