package cn.meltavo.vpass.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps the card stack so that pulling it down from its first card reveals a header and, once
 * released past the header's height, reloads the list. The listener hears each step.
 */
public class PullCardsPackage extends LinearLayout {
	private PullCardsListener listener;
	private View header;
	/**
	 * Never below 1, so a header that measures 0 tall still needs a pull before a release reloads.
	 */
	private int headerHeight;
	/**
	 * Pixels pulled; the header's top margin is this minus headerHeight, so 0 hides it fully.
	 */
	private int pulled;
	private boolean pastRelease;
	private boolean loading;
	private boolean dragging;
	private float downY;

	public PullCardsPackage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setPullHeader(View header, PullCardsListener listener) {
		this.header = header;
		this.listener = listener;
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Measured unconstrained here because the header is not laid out yet and headerHeight is
		// needed before the first pull.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = Math.max(header.getMeasuredHeight(), 1);
		setPulled(0);
	}

	/** Whether a reload started by a pull is still running. */
	public boolean isLoading() {
		return loading;
	}

	/** Whether the header shows. */
	public boolean isPulled() {
		return pulled > 0;
	}

	/** Hides the header without a reload. */
	public void reset() {
		dragging = false;
		pastRelease = false;
		setPulled(0);
	}

	/** Ends a reload: the header hides and the listener hears it. */
	public void completeRefresh() {
		loading = false;
		reset();
		if (listener != null)
			listener.onRefreshComplete();
	}

	private void setPulled(int distance) {
		pulled = distance;
		if (header != null) {
			LayoutParams params = (LayoutParams) header.getLayoutParams();
			// Example: a header 120 tall pulled 30 gets a margin of -90, so 30 pixels of it show.
			params.topMargin = distance - headerHeight;
			header.setLayoutParams(params);
		}
	}

	private CardsPackage stack() {
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof CardsPackage)
				return (CardsPackage) getChildAt(i);
		return null;
	}

	/** The stack can be pulled when no card is open and its first card is on top. */
	private boolean atTop() {
		CardsPackage stack = stack();
		// A stack that is snapping or locked keeps its own touches.
		return stack != null && !stack.isSnapping() && !stack.isLocked() && stack.firstIndex == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down event is never taken, so the children still get it; only a move more than 10
		// pixels down, at the top and not while loading, becomes a pull.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !loading && header != null
				&& ev.getY() - downY > 10 && atTop()) {
			dragging = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a pull in progress, LinearLayout handles the event as usual.
		if (!dragging)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The header moves half as far as the finger.
			setPulled(Math.max(0, (int) ((ev.getY() - downY) / 2)));
			if (listener != null) {
				if (pulled >= headerHeight) {
					if (!pastRelease)
						listener.onReleaseToRefresh();
					pastRelease = true;
				} else {
					// Back under the header's height: a release now would not reload.
					if (pastRelease)
						listener.onPullToRefresh();
					pastRelease = false;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A cancel never reloads, even past the header's height.
			if (pulled >= headerHeight && ev.getAction() == MotionEvent.ACTION_UP) {
				loading = true;
				// The header stays fully shown until completeRefresh.
				setPulled(headerHeight);
				if (listener != null)
					listener.onRefreshing(1);
			} else {
				setPulled(0);
			}
			pastRelease = false;
			return true;
		}
		return true;
	}
}
