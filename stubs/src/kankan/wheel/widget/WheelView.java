// Stand-in for the android-wheel library's WheelView: a small working wheel. It draws the
// adapter's items around the current one (the current item in the middle, on a band), moves the
// current item by a vertical drag, and reports a tap on an item. Changing listeners hear every
// change of the current item, scrolling listeners the start and end of a drag, clicking
// listeners the tapped item. Not cyclic; changes are not animated.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

	private AbstractWheelTextAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();

	// drag state: where the finger went down, where it was last, the pixels not yet turned into
	// items, and whether the move has become a scroll
	private float downY;
	private float lastY;
	private float offset;
	private boolean scrolling;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
		currentPaint.setTextSize(textSize);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
		bandPaint.setColor(0x3300A0E9);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		// the current item stays, moved onto the last item when the new list is shorter
		int count = itemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		offset = 0;
		requestLayout();
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item and tells the changing listeners; an index outside the items
	 * is ignored. The stand-in changes at once, animated or not.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (index < 0 || index >= itemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(count, 1);
		requestLayout();
		invalidate();
	}

	/**
	 * The drawable shown behind the items.
	 */
	public void setBackgroundId(int resId) {
		setBackgroundResource(resId);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int itemHeight() {
		return (int) (textPaint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getSuggestedMinimumWidth();
		for (int i = 0; i < itemsCount(); i++) {
			CharSequence text = adapter.getItemText(i);
			if (text != null) {
				width = Math.max(width, (int) textPaint.measureText(text.toString()));
			}
		}
		width += getPaddingLeft() + getPaddingRight() + itemHeight();
		int height = visibleItems * itemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Only the adapter's item text is drawn, with this view's own paints, unlike android-wheel,
	 * which lays out the item views the adapter makes, so an adapter's layout, text size or colour
	 * has no effect here.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = itemHeight();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		canvas.drawRect(0, centerY - h / 2f, getWidth(), centerY + h / 2f, bandPaint);
		int half = visibleItems / 2 + 1;
		for (int row = -half; row <= half; row++) {
			int index = currentItem + row;
			if (index < 0 || index >= itemsCount()) {
				continue;
			}
			CharSequence text = adapter.getItemText(index);
			if (text == null) {
				continue;
			}
			float y = centerY + row * h + offset - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(text.toString(), x, y, row == 0 ? currentPaint : textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			lastY = y;
			offset = 0;
			scrolling = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling
					&& Math.abs(y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				scrolling = true;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingStarted(this);
				}
			}
			if (scrolling) {
				offset += y - lastY;
				scrollBy((int) (offset / itemHeight()));
			}
			lastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A lift settles on the nearest item straight away and there is no fling, unlike
			// android-wheel, where a quick flick keeps the wheel turning before it settles.
			if (scrolling) {
				scrollBy(Math.round(offset / itemHeight()));
				offset = 0;
				scrolling = false;
				invalidate();
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingFinished(this);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				performClick();
				int index = currentItem + Math.round((y - getHeight() / 2f) / itemHeight());
				if (index >= 0 && index < itemsCount()) {
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
						listener.onItemClicked(this, index);
					}
				}
			}
			return true;
		default:
			return true;
		}
	}

	// a drag of rows items downwards shows earlier items: the current item moves back by rows
	private void scrollBy(int rows) {
		if (rows == 0) {
			return;
		}
		int wanted = currentItem - rows;
		int target = Math.max(0, Math.min(itemsCount() - 1, wanted));
		offset -= rows * itemHeight();
		if (target != wanted) {
			// the wheel stops at its ends
			offset = 0;
		}
		setCurrentItem(target);
	}
}
