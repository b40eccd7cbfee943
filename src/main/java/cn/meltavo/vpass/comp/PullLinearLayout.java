package cn.meltavo.vpass.comp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A vertical layout around a list that refreshes on a pull from the top: its header follows the
 * pull and the listener hears each step. A tap on the list's footer, or a pull up from the end of
 * the list, loads more.
 */
public class PullLinearLayout extends LinearLayout {
	/** Idle, or pulled from the top: a reply replaces the list. */
	public static final int STATE_IDLE = 0;
	/** Loading more from the footer: a reply is appended. */
	public static final int STATE_LOADING_MORE = 1;
	/** The end of the list is pulled up. */
	public static final int STATE_PULLING_UP = 2;

	private PullRefreshListener listener;
	private View header;
	private View footer;
	private ListView list;
	/**
	 * Set to STATE_LOADING_MORE by a tap on the footer or a pull up; only onRefreshComplete
	 * returns it to idle.
	 */
	private int state = STATE_IDLE;
	private int headerHeight;
	private int pulled;
	private boolean pastRelease;
	private boolean refreshing;
	private float downY;
	private boolean dragging;

	public PullLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public int getState() {
		return state;
	}

	public void setOnPullListener(PullRefreshListener listener) {
		this.listener = listener;
	}

	/** Puts the header above the list, hidden until pulled, and the footer under the list's rows. */
	public void setHeadView(View head, View foot) {
		header = head;
		addView(head, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		head.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Never below 1, so a header that measures 0 tall still needs a pull before a release
		// refreshes.
		headerHeight = Math.max(head.getMeasuredHeight(), 1);
		setPulled(0);
		footer = foot;
		// The footer is attached only if the list is already a child; otherwise it is kept
		// unattached and onFooter reports false.
		if (foot != null && list() != null)
			list().addFooterView(foot);
	}

	/** Ends a refresh or a load: the header hides and the state returns to idle. */
	public void onRefreshComplete() {
		state = STATE_IDLE;
		refreshing = false;
		setPulled(0);
		if (listener != null)
			listener.onRefreshComplete();
	}

	private ListView list() {
		// Cached once found; while none is found, each call searches the children again.
		if (list == null)
			for (int i = 0; i < getChildCount(); i++)
				if (getChildAt(i) instanceof ListView)
					list = (ListView) getChildAt(i);
		return list;
	}

	private void setPulled(int distance) {
		pulled = distance;
		if (header != null) {
			LayoutParams params = (LayoutParams) header.getLayoutParams();
			params.topMargin = distance - headerHeight;
			header.setLayoutParams(params);
		}
	}

	private boolean atTop() {
		ListView l = list();
		// A missing or empty list counts as at the top; otherwise the first row must show in full
		// below the top padding.
		return l == null || l.getChildCount() == 0
				|| (l.getFirstVisiblePosition() == 0 && l.getChildAt(0).getTop() >= l.getPaddingTop());
	}

	private boolean atEnd() {
		ListView l = list();
		// An empty list is never at the end; the last row must be visible with its bottom inside
		// the list.
		return l != null && l.getChildCount() > 0 && l.getLastVisiblePosition() == l.getCount() - 1
				&& l.getChildAt(l.getChildCount() - 1).getBottom() <= l.getHeight();
	}

	private boolean onFooter(MotionEvent ev) {
		Rect rect = new Rect();
		if (footer == null || footer.getParent() == null || !footer.getGlobalVisibleRect(rect))
			return false;
		// Raw screen coordinates, to match the global rect.
		return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
	}

	/**
	 * Depth-first search for the first view with a click listener, starting with the view itself.
	 */
	private static View clickable(View view) {
		if (view.hasOnClickListeners())
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Starts a load of more rows, as a tap on the footer does. */
	private void loadMore() {
		// The state changes even if no clickable view is found, and stays so until
		// onRefreshComplete.
		state = STATE_LOADING_MORE;
		View target = footer == null ? null : clickable(footer);
		if (target != null)
			target.performClick();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// Pulls start only from idle, never while refreshing or loading more; a pull up also
			// needs a footer.
			if (!refreshing && state == STATE_IDLE && header != null
					&& ((dy > 10 && atTop()) || (dy < -10 && atEnd() && footer != null))) {
				dragging = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only marks the state; the tap itself still reaches the footer, since the event is
			// not taken.
			if (state == STATE_IDLE && onFooter(ev))
				state = STATE_LOADING_MORE;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// From here on this drag ends in a load of more rows, not a refresh, even if it began
			// as a pull down.
			if (dy < 0) {
				state = STATE_PULLING_UP;
				return true;
			}
			// The header moves half as far as the finger.
			setPulled((int) (dy / 2));
			if (listener != null) {
				if (pulled >= headerHeight) {
					if (!pastRelease)
						listener.onReleaseToRefresh();
					pastRelease = true;
				} else {
					// Fires on every move under the height; back is true only on the move that
					// drops back below it.
					listener.onPullToRefresh(pastRelease);
					pastRelease = false;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A cancel only returns to idle; a release also loads more.
			if (state == STATE_PULLING_UP) {
				state = STATE_IDLE;
				if (ev.getAction() == MotionEvent.ACTION_UP)
					loadMore();
			} else if (pulled >= headerHeight && ev.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				setPulled(headerHeight);
				if (listener != null) {
					// onRefreshing comes before onRefresh on each release past the header.
					listener.onRefreshing();
					listener.onRefresh();
				}
			} else {
				setPulled(0);
			}
			pastRelease = false;
			return true;
		}
		return true;
	}
}
