/*
 * Adapter data reaches the screen in three steps: a data change or a new adapter sets
 * mDataChanged, the next onMeasure rebuilds and measures the children, and onLayout places them
 * shifted left by mScrollX. Scrolling never calls scrollTo; the gesture listener changes mScrollX
 * and asks for a new layout, so every drag frame re-lays all children. mMaxX is computed in
 * onLayout and bounds mScrollX in both onLayout and onScroll. All touch input goes through one
 * GestureDetector, which turns drags into offset changes and taps into item clicks.
 */
package net.fenvofen.middleschool.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表。Every item of the adapter is made into a child and laid out left to right; a
 * drag scrolls the row and a tap on an item reaches the OnItemClickListener. Items are not
 * recycled, which suits the short lists of related videos it shows.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Scroll distance in pixels, from 0 to mMaxX.
	 */
	private int mScrollX = 0;
	/**
	 * Total child width minus the visible width, recomputed on every layout and never below 0; for
	 * example, three 200 px items in a 450 px row give 600 - 450 = 150.
	 */
	private int mMaxX = 0;
	/**
	 * Set when the adapter or its data changes, so the next measure builds the children again.
	 */
	private boolean mDataChanged = false;
	private GestureDetector mGesture;

	/**
	 * Both callbacks only mark the data as changed and request a layout; the children are actually
	 * rebuilt in the next onMeasure.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The detector receives every raw event from dispatchTouchEvent and reports it through the
		// mOnGesture callbacks.
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Detaching from the old adapter first means its later changes can no longer rebuild
			// this list.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// 新的数据从头显示
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// No selection is kept, so getSelectedView always returns null and setSelection does
		// nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Builds the children when the data has changed and measures them: the width is the one the
	 * parent gives, the height fits the tallest item unless the parent fixes it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			// A rebuild drops every old child and asks the adapter for all items again, so one
			// data change costs a full pass over the adapter.
			removeAllViewsInLayout();
			int count = (mAdapter == null) ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// Both default sizes are negative constants, so the measuring loop below gives
					// such a child an unspecified width and childHeightSpec as its height.
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				// With preventRequestLayout set to true, adding children during measure does not
				// start another layout pass.
				addViewInLayout(child, -1, params, true);
			}
			mDataChanged = false;
		}
		// The width mode is not consulted: the measured width is always the size part of the spec.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padding = getPaddingTop() + getPaddingBottom();
		// A child that does not fix its height may be at most the list height minus the vertical
		// padding; for example, AT_MOST 120 with 10 px padding top and bottom gives AT_MOST 100,
		// while UNSPECIFIED passes no limit.
		int childHeightSpec = (heightMode == MeasureSpec.UNSPECIFIED)
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - padding), MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// 条目布局给出的固定宽高优先
			LayoutParams params = child.getLayoutParams();
			child.measure(params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					params.height >= 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// For example, the tallest child is 90 and the padding is 20, so the height is 110;
		// AT_MOST 100 cuts it to 100, and EXACTLY uses the given size whatever the children need.
		int height = maxHeight + padding;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(widthSize, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			totalWidth += getChildAt(i).getMeasuredWidth();
		}
		int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		mMaxX = Math.max(0, totalWidth - visibleWidth);
		// Clamping keeps the offset valid after the data shrinks or the view widens; for example,
		// an offset of 300 with a new mMaxX of 150 becomes 150.
		mScrollX = Math.min(mScrollX, mMaxX);
		// Children are placed edge to edge, starting mScrollX pixels to the left of the left
		// padding, so items scrolled out of view sit at negative x.
		int x = getPaddingLeft() - mScrollX;
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	/**
	 * All touches go to the gesture detector, so the items themselves never take a tap or a drag.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGesture.onTouchEvent(ev);
		// Returning true claims every event, including the ones the detector ignores.
		return true;
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event lets the detector go on to report the scroll or tap of the
			// same gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// 手指左移时distanceX为正，列表向左滚动
			int newX = Math.max(0, Math.min(mMaxX, mScrollX + (int) distanceX));
			// The new offset is already clamped to 0..mMaxX, for example 140 + 25 with mMaxX 150
			// gives 150, and only a real change triggers a layout.
			if (newX != mScrollX) {
				mScrollX = newX;
				requestLayout();
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Rect rect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// getHitRect gives the child's bounds in this view's coordinates, the same space
				// as the event's x and y, and the first child that contains the point wins.
				child.getHitRect(rect);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					// The child index doubles as the adapter position because every adapter item
					// gets exactly one child, in order.
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};
}
