/*
 * Draws a vertically scrolling stack of overlapping cards as bitmap snapshots of views that a
 * CardsProvider supplies by position, and lets the user drag, fling and tap them. Two parallel
 * lists, itemBitmaps and itemOffsets, hold one slot per cached position: slot i shows adapter
 * position firstIndex + i, and its offset is that card's top. Each card shows height /
 * stackDivisor pixels before the next card covers it. onLayout fills the cache after refresh() or
 * scrollToPosition(), touch moves go through scrollContent(), which shifts offsets or swaps slots
 * in and out at the ends, and a tap selects a card for snapTo(). Open and close transitions hand
 * startOffsets and targetOffsets to CardsMoveAnimator together with a CardsAction callback.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

import cn.meltavo.vpass.R;
import cn.meltavo.vpass.util.CommonUtils;

/**
 * As a plain View it has no children: adapter views are measured, laid out and captured to
 * bitmaps, and only the bitmaps are drawn.
 */
public class CardsPackage extends View {
	/**
	 * Y of the last ACTION_DOWN; updateDragState measures drag distance from it, and ACTION_UP
	 * resets it to 0.
	 */
	private int touchDownY;
	/**
	 * Top offset of the last cached card at ACTION_DOWN; scrollContent ends a drag at the
	 * adapter's end when this equalled the view height.
	 */
	private int touchDownBottom;
	/**
	 * Most recent view fetched from the adapter or set by setHeaderView; layoutItem reads it for
	 * the first card height and recycleSelected captures it.
	 */
	View currentView;
	int itemCount;
	/**
	 * While true, touches, snapTo and settle are ignored.
	 */
	boolean locked;
	/**
	 * Set while a fling is running; ACTION_DOWN and pause() clear it and remove flingTask, and
	 * taps are not handled while it is set.
	 */
	boolean flingPending;
	private int downX;
	private int lastY;
	private int dragDelta;
	/**
	 * Parallel to itemOffsets: slot i shows adapter position firstIndex + i, and holds null when
	 * the adapter returned no view for that position.
	 */
	ArrayList<Bitmap> itemBitmaps = new ArrayList<Bitmap>();
	/**
	 * Top y of each slot as onDraw draws it.
	 */
	ArrayList<Integer> itemOffsets = new ArrayList<Integer>();
	/**
	 * startOffsets and targetOffsets are the two layouts an open or close animation moves between;
	 * snapTo and moveItem fill them, and settle and moveToPosition animate between them.
	 */
	ArrayList<Integer> startOffsets = new ArrayList<Integer>();
	ArrayList<Integer> targetOffsets = new ArrayList<Integer>();
	private Paint paint = new Paint();
	CardsProvider adapter = null;
	private boolean needsRelayout = false;
	private int widthMeasureSpec = 0;
	/**
	 * Adapter position of slot 0.
	 */
	int firstIndex = 0;
	/**
	 * A card shows height / stackDivisor pixels before the next one covers it, and the divisor
	 * stays between 2 and 4; a 400 px card leaves a 100 px strip at 4 and a 200 px strip at 2.
	 */
	private int maxDivisor = 4;
	private int minDivisor = 2;
	int stackDivisor = maxDivisor;
	private boolean skipNext = false;
	private boolean dragging = false;
	boolean snapping = false;
	/**
	 * Slot of the opened card, or -1 when none is open.
	 */
	int focusIndex = -1;
	CardsMoveAnimator offsetAnimator = new CardsMoveAnimator(this);
	/**
	 * Pixel spacing between the cards that spreadItems parks along the bottom edge.
	 */
	private int itemGap = 5;
	/**
	 * Set when scrollToPosition finds the cache empty, so the next onLayout rebuild ends with
	 * spreadItems.
	 */
	private boolean pendingReset = false;
	/**
	 * stepHeight, stepThreshold, itemHeight and itemLeft are computed once, by the first
	 * layoutItem call while itemHeight is 0; itemLeft centres every drawn card horizontally.
	 */
	private int stepHeight = 0;
	private int stepThreshold = 0;
	private int itemHeight = 0;
	private int itemLeft = 0;
	/**
	 * Drag state read through getState(); onTouchEvent sets STATE_SETTLING on every handled event,
	 * and scrollContent switches to IDLE or DRAGGING when it reaches an end.
	 */
	public final int STATE_IDLE = 0;
	public final int STATE_DRAGGING = 1;
	public final int STATE_SETTLING = 2;
	int state = STATE_IDLE;
	private boolean refreshDone = false;
	/**
	 * Callbacks handed to offsetAnimator: layoutAction for snapTo, settleCallback for settle,
	 * reflowCallback for spreadItems and insertItems, positionCallback for animateTo and
	 * focusCallback for moveToPosition.
	 */
	private CardsAction layoutAction = new CardsLayoutAction(this);
	private CardsAction settleCallback = new CardsFlingAction(this);
	private CardsAction reflowCallback = new CardsResetAction(this);
	private CardsLoadAction positionCallback = new CardsLoadAction(this);
	CardsAction layoutCallback = new CardsIdleAction(this);
	private CardsRelayoutTask focusCallback = new CardsRelayoutTask(this);
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private Drawable shadowDrawable;
	private int shadowHeight;
	private VelocityTracker velocityTracker;
	private CardsFlinger flingTask;

	public CardsPackage(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setWillNotDraw(false);

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The slop is at least 10 px, even on low-density screens.
		touchSlop = Math.max(configuration.getScaledTouchSlop(), 10);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		shadowDrawable = context.getResources().getDrawable(
				R.drawable.card_shadow);
		// Height of the shadow band drawn around each card's top edge: 6 dp converted to pixels.
		shadowHeight = (int) CommonUtils.dipToPx(getContext(), 6.0F);

		// One tracker serves every gesture; releaseTracker() recycles it.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
	}


	/**
	 * Returns the first slot at or after index (next true), or at or before it (next false), that
	 * holds a bitmap, or -1 when none does or index is out of range. For bitmaps [null, A, B],
	 * findNearestBitmap(0, true) is 1 and findNearestBitmap(2, false) is 2.
	 */
	int findNearestBitmap(int index, boolean next) {

		int nearestIndex = -1;

		int bitmapCount = itemBitmaps.size();
		int nextIdx = index;

		while (nextIdx >= 0 && nextIdx < bitmapCount) {

			Bitmap bitmap = (Bitmap) itemBitmaps.get(nextIdx);
			if (bitmap != null) {
				nearestIndex = nextIdx;
				break;
			}

			if (next) {
				nextIdx++;
			} else {
				nextIdx--;
			}
		}

		return nearestIndex;
	}

	/**
	 * Measures the item when hasTail is set and lays it out at its own current left and top with
	 * its measured size. It returns where the next card's top goes: top plus height /
	 * stackDivisor, so a 400 px card at 0 with divisor 4 returns 100. The top argument only feeds
	 * that return value.
	 */
	final int layoutItem(View item, int top, boolean hasTail) {

		if (hasTail) {
			measureItem(item);
		}

		// Card metrics come from currentView, not item, and only on the first call; later cards of
		// other heights leave them unchanged.
		if (itemHeight == 0) {
			itemHeight = currentView.getMeasuredHeight();
			stepHeight = itemHeight / stackDivisor;
			stepThreshold = stepHeight + stepHeight / stackDivisor;
			itemLeft = (getMeasuredWidth() - currentView.getMeasuredWidth()) / 2;
		}

		int width = item.getMeasuredWidth();
		int height = item.getMeasuredHeight();
		int left = item.getLeft();
		int right = item.getTop();
		item.layout(left, right, left + width, right + height);

		int overlapStep = height / stackDivisor;
		return top + overlapStep;
	}


	// Loosens the stack back to the widest overlap and appends items until the view is filled.
	void fillOffsets(ArrayList offsets) {

		// This local count is the number of cached slots, shadowing the adapter count that
		// this.itemCount keeps.
		int itemCount = itemBitmaps.size();
		// Runs only when the stack starts at position 0 and the adapter has positions not yet
		// cached.
		if (firstIndex == 0 && itemCount < this.itemCount) {

			int targetDivisor = stackDivisor;

			// Steps the divisor up one at a time, so it ends equal to maxDivisor whenever it
			// started below it.
			while (targetDivisor < maxDivisor) {

				targetDivisor++;

				if (targetDivisor > maxDivisor) {
					targetDivisor = maxDivisor;
				}

				stackDivisor = targetDivisor;
			}

			// Offsets are rebuilt from slot 0: each slot sits one strip below the previous, the
			// strip being the previous bitmap's height / stackDivisor, and a null bitmap adds
			// nothing. With slot 0 at 0 and 400 px cards at divisor 4, the slots get 0, 100 and
			// 200.
			int tmpTop = (Integer) offsets.get(0);

			for (int idx = 1; idx < itemCount; ++idx) {

				Bitmap itemBitmap = (Bitmap) itemBitmaps.get(idx - 1);

				if (itemBitmap != null) {
					int bitmapHeight = itemBitmap.getHeight();
					tmpTop += bitmapHeight / stackDivisor;
				}

				offsets.set(idx, tmpTop);
			}

			Bitmap lastItemBitmap = (Bitmap) itemBitmaps.get(itemCount - 1);

			int lastItemHeight = 0;

			if (lastItemBitmap != null) {
				lastItemHeight = lastItemBitmap.getHeight();
			}

			// Cards are appended while the next top stays below the view height plus the last
			// card's height; with a 1000 px view and a 400 px last card that bound is 1400.
			int lastItemBottom = lastItemHeight + getMeasuredHeight();
			int overlapOffset = (Integer) offsets.get(itemCount - 1);
			int nextPosition = overlapOffset + lastItemHeight / stackDivisor;
			int totalCount = this.itemCount;

			// Because firstIndex is 0 here, the adapter position equals the slot index used by
			// offsets.add. The next top only advances when the adapter returns a view.
			for (int position = itemCount; position < totalCount; ++position) {

				if (nextPosition >= lastItemBottom) {
					break;
				}

				currentView = adapter.getView(position);
				offsets.add(position, nextPosition);

				if (currentView != null) {
					nextPosition = layoutItem(currentView, nextPosition, true);
					currentView.invalidate();
				}

				lastItemBitmap = CommonUtils.captureView(currentView);
				itemBitmaps.add(lastItemBitmap);
			}
		}
	}

	/**
	 * Measures item against this view's stored width spec with no padding; when the item has no
	 * layout params, MATCH_PARENT width and WRAP_CONTENT height are set on it first.
	 */
	private void measureItem(View item) {

		ViewGroup.LayoutParams lp = item.getLayoutParams();

		if (lp == null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp = new ViewGroup.LayoutParams(width, height);
			item.setLayoutParams(lp);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0,
				lp.width);
		int height = lp.height;
		int childHeightSpec;

		// A positive fixed height is measured exactly; WRAP_CONTENT and MATCH_PARENT, both
		// negative, fall to UNSPECIFIED, so the card takes its natural height.
		if (height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		item.measure(childWidthSpec, childHeightSpec);
	}

	// Tightens the stack overlap until the last item reaches the bottom of the view.
	private void compressOffsets(ArrayList offsets) {

		int length = offsets.size();

		// Only acts when the stack starts at position 0 and the divisor can still drop; a null
		// last bitmap leaves everything as it is.
		if (firstIndex == 0 && stackDivisor > minDivisor) {

			int overlapOffset = (Integer) offsets.get(length - 1);
			Bitmap lastBitmap = (Bitmap) itemBitmaps.get(length - 1);

			if (lastBitmap == null) {
				return;
			}

			int lastItemHeight = lastBitmap.getHeight();
			// Goal for the last card's top: the view height less that card's strip at maxDivisor,
			// e.g. 1000 - 400 / 4 = 900.
			int lastItemBottom = getMeasuredHeight() - lastItemHeight
					/ maxDivisor;

			// Each pass lowers the divisor by one, which widens every strip, and recomputes all
			// offsets from slot 0; for 400 px cards going from 4 to 3, each step grows from 100 to
			// 133 px.
			while (overlapOffset < lastItemBottom) {

				stackDivisor--;

				// On dropping below minDivisor the loop stops before recomputing, so the offsets
				// stay as computed at minDivisor and the divisor is set back to it below.
				if (stackDivisor < minDivisor) {
					break;
				}

				for (int idx = 1; idx < length; ++idx) {

					int tail = (Integer) offsets.get(idx - 1);
					Bitmap itemBitmap = (Bitmap) itemBitmaps.get(idx - 1);
					int bitmapHeight = 0;

					if (itemBitmap != null) {
						bitmapHeight = itemBitmap.getHeight();
					}

					offsets.set(idx, tail + bitmapHeight / stackDivisor);
				}

				overlapOffset = (Integer) offsets.get(length - 1);
			}

			if (stackDivisor < minDivisor) {
				stackDivisor = minDivisor;
			}
		}
	}

	/**
	 * Collapses the layout for an entrance animation. The current offsets are copied into
	 * startOffsets and targetOffsets, slots from index up to index + min(count, slots) - 1 move to
	 * top 0, and every other slot is parked in a band along the bottom edge, itemGap apart. The
	 * animator then gets the collapsed list and the saved one, with a delay of 500 and
	 * reflowCallback.
	 */
	private void spreadItems(int index, int count) {

		int itemCount = itemBitmaps.size();
		int layoutHeight = getMeasuredHeight();
		int lastIndex = index + Math.min(count, itemCount);
		startOffsets.clear();
		startOffsets.addAll(this.itemOffsets);
		int overlapOffset = layoutHeight;
		targetOffsets.clear();
		targetOffsets.addAll(this.itemOffsets);

		for (int idx = 0, layouted = 0; idx < itemCount; ++idx) {

			boolean inRange = idx >= index && idx < lastIndex;

			if (!inRange) {
				// Parked slots count up from the bottom: with 5 slots, a view height of 1000 and
				// gap 5, the first parked slot goes to 1000 - 5 * 5 = 975, the next to 980, and so
				// on.
				overlapOffset = layoutHeight - (itemCount - layouted)
						* this.itemGap;
				++layouted;
				this.itemOffsets.set(idx, overlapOffset);
			} else {
				this.itemOffsets.set(idx, 0);
			}
		}

		postInvalidate();
		offsetAnimator.delay = 500;
		offsetAnimator.start(itemOffsets, this.startOffsets, reflowCallback);
	}

	/**
	 * Marks a drag once the finger is more than touchSlop from the down point; with slop 10,
	 * moving from y 100 to 112 starts one, and coming back to 105 ends it.
	 */
	private void updateDragState(int top) {
		int delta = Math.abs(top - touchDownY);
		if (delta > touchSlop) {
			dragging = true;
		} else {
			dragging = false;
		}
	}

	/**
	 * Applies a drag of delta pixels (positive moves cards down) and returns false when the stack
	 * is already at that end. Crossing the edge of the cached range adds or removes one slot and
	 * returns without shifting; otherwise delta is clamped at the ends and every offset is shifted
	 * by it. Each call changes at most one slot, so a long drag swaps slots over several move
	 * events.
	 */
	final boolean scrollContent(int delta) {

		int nearestIndex = -1;
		int nearItemTop = 0;
		int nearItemHeight = 0;

		int count = itemBitmaps.size();
		if (count > 0) {

			if (delta > 0) {

				nearestIndex = findNearestBitmap(0, true);

				Bitmap itemBitmap = (Bitmap) itemBitmaps.get(nearestIndex);

				if (itemBitmap != null) {
					nearItemHeight = itemBitmap.getHeight();
				}

				nearItemTop = (Integer) itemOffsets.get(nearestIndex);

				// At position 0 the first card's top cannot go below 0: a top of -30 with delta 50
				// clamps delta to 30, and a top already at 0 ends the drag as STATE_IDLE.
				if (firstIndex == 0) {

					if (nearItemTop == 0) {
						state = STATE_IDLE;
						return false;
					} else if (nearItemTop + delta >= 0) {
						delta = 0 - nearItemTop;
					}

				} else if (firstIndex > 0) {

					// Once the first card's top is greater than minus its own strip (any top over
					// -100 for a 100 px strip), the previous position is prepended, and the last
					// slot is dropped first if its top is past the view height.
					if (nearItemTop > 0 - nearItemHeight / stackDivisor) {

						int lastIndex = count - 1;
						int lastItemTop = (Integer) itemOffsets.get(lastIndex);

						if (lastItemTop > getMeasuredHeight()) {
							recycleItem(lastIndex);
							adapter.reset();
						}

						firstIndex--;
						currentView = adapter.getView(firstIndex);

						if (currentView != null) {

							measureItem(currentView);
							// The new card is measured here and placed one of its own strips above
							// the current first card; layoutItem then gets hasTail false, so it
							// does not measure again.
							int offset = nearItemTop - currentView.getMeasuredHeight() / stackDivisor;
							itemOffsets.add(0, offset);

							layoutItem(currentView, offset, false);
							currentView.invalidate();
							itemBitmaps.add(0, CommonUtils.captureView(currentView));

						} else {
							itemOffsets.add(0, nearItemTop);
							itemBitmaps.add(0, null);
						}

						return true;
					}
				}

			} else if (delta == 0) {

				return true;

			} else {

				// Upward drag: the first and last non-null slots bound the movement, and
				// firstItemLimit is minus the first card's strip.
				nearestIndex = findNearestBitmap(0, true);

				Bitmap nearItemBitmap = (Bitmap) itemBitmaps.get(nearestIndex);
				int firstItemTop = 0;
				int firstItemHeight = 0;
				int firstItemLimit = 0;

				if (nearItemBitmap != null) {
					firstItemHeight = nearItemBitmap.getHeight();
				}

				firstItemTop = (Integer) itemOffsets.get(nearestIndex);

				if (nearItemBitmap != null) {
					firstItemLimit = -firstItemHeight / stackDivisor;
				}

				int nearEndIndex = findNearestBitmap(count - 1, false);

				Bitmap nearEndItemBitmap = (Bitmap) itemBitmaps.get(nearEndIndex);
				int nearEndItemHeight = 0;

				if (nearEndItemBitmap != null) {
					nearEndItemHeight = nearEndItemBitmap.getHeight();
				}

				int nearEndItemTop = (Integer) itemOffsets.get(nearEndIndex);
				int endIndex = firstIndex + count;

				// When every remaining adapter position is cached, the last card's bottom must not
				// rise above the view bottom: with a 1000 px view, last top 700 and height 400,
				// delta -150 would give 950 and is clamped to -100.
				if (endIndex >= itemCount) {

					if (nearEndItemTop + nearEndItemHeight <= getMeasuredHeight()) {

						return false;

					}

					int nextTop = nearEndItemTop
							+ ((Bitmap) itemBitmaps.get(nearEndIndex)).getHeight() + delta;

					if (nextTop < getMeasuredHeight()) {
						delta += getMeasuredHeight() - nextTop;
					}

				}

				// nearLimit is the view height plus the last card's strip; a last top below it
				// lets the next position be appended.
				int nearLimit = getMeasuredHeight() + nearEndItemHeight
						/ stackDivisor;

				// The first card has scrolled past its strip, so slot 0 is recycled, firstIndex
				// advances and the next adapter position is appended one strip below the last
				// card.
				if (firstItemTop < firstItemLimit) {

					// skipNext advances firstIndex one extra step, once, and is then cleared.
					if (skipNext) {
						firstIndex++;
						endIndex = firstIndex + count;
						skipNext = false;
					}

					if (endIndex < itemCount) {

						recycleItem(0);
						firstIndex++;

						adapter.reset();
						currentView = adapter.getView(endIndex);

						if (currentView != null) {
							int offset = nearEndItemTop + nearEndItemHeight
									/ stackDivisor;
							layoutItem(currentView, offset, true);
							currentView.invalidate();
							itemOffsets.add(offset);
							itemBitmaps.add(
									CommonUtils.captureView(currentView));
						} else {
							itemOffsets.add(nearEndItemTop);
							itemBitmaps.add(null);
						}

						return true;
					}

				} else if (nearLimit > nearEndItemTop &&
						endIndex < itemCount) {

					// Room below the last card: the next position is appended without dropping
					// slot 0.
					adapter.reset();
					currentView = adapter.getView(endIndex);

					if (currentView != null) {
						int offset = nearEndItemTop + nearEndItemHeight
								/ stackDivisor;
						layoutItem(currentView, offset, true);
						itemOffsets.add(offset);
						itemBitmaps.add(
								CommonUtils.captureView(currentView));
						adapter.reset();
					} else {
						itemOffsets.add(nearEndItemTop);
						itemBitmaps.add(null);
					}

					return true;
				}

				// At the adapter's end, a drag that began with the last card's top at the view
				// height returns false in STATE_DRAGGING; otherwise delta is clamped so the last
				// card's bottom stops at the view bottom.
				if (endIndex == itemCount) {
					int top = nearEndItemTop + nearEndItemHeight;
					int bottom = top + delta;

					int layoutHeight = getMeasuredHeight();

					if (touchDownBottom == layoutHeight) {

						state = STATE_DRAGGING;
						return false;

					} else if (bottom <= layoutHeight) {

						delta = layoutHeight - top;

					}
				}
			}

			// Only itemOffsets move; startOffsets and targetOffsets keep their values.
			shiftOffsets(delta);
		}

		postInvalidate();

		return true;
	}

	/**
	 * Adds delta to every drawn offset.
	 */
	private void shiftOffsets(int delta) {

		int length = itemOffsets.size();

		for (int idx = 0; idx < length; ++idx) {
			int offset = (Integer) itemOffsets.get(idx);
			offset += delta;
			itemOffsets.set(idx, offset);
		}
	}

	/**
	 * Recycles the slot's bitmap and removes the slot from both parallel lists. Later slots shift
	 * down one index, so removing slot 0 needs the caller to advance firstIndex, as scrollContent
	 * does.
	 */
	final void recycleItem(int recycleIndex) {

		if (itemBitmaps.size() > 0) {
			Bitmap itemBitmap = (Bitmap) itemBitmaps.get(recycleIndex);
			if (itemBitmap != null) {
				itemBitmap.recycle();
			}
			itemBitmaps.remove(recycleIndex);
		}

		itemOffsets.remove(recycleIndex);
	}

	/**
	 * Sets the state to STATE_SETTLING; it lays nothing out itself.
	 */
	final void idleLayout() {
		state = STATE_SETTLING;
	}

	/**
	 * Starts a full rebuild: the cache is emptied and the divisor reset, then needsRelayout lets
	 * the next onLayout refill from position 0. Without an adapter, only refreshDone is cleared.
	 */
	public final void refresh() {
		refreshDone = false;
		if (adapter != null) {
			itemCount = adapter.getCount();
			firstIndex = 0;
			clearItems();
			stackDivisor = maxDivisor;
			needsRelayout = true;
			requestLayout();
			postInvalidate();
		}
	}

	/**
	 * Opens a card. bitmapIndex is an adapter position and is turned into a slot, so with
	 * firstIndex 3, position 5 opens slot 2. startOffsets becomes the open layout, with that card
	 * at top 0 and every other at the view height, and targetOffsets becomes a copy of the current
	 * layout to return to.
	 */
	public final void snapTo(int bitmapIndex) {
		if (!locked) {
			int itemCount = itemBitmaps.size();
			int nearIndex = bitmapIndex - firstIndex;
			targetOffsets.clear();
			targetOffsets.addAll(itemOffsets);
			startOffsets.clear();
			startOffsets.addAll(itemOffsets);
			for (int idx = 0; idx < itemCount; ++idx) {
				if (idx == nearIndex) {
					startOffsets.set(idx, 0);
				} else {
					startOffsets.set(idx, getMeasuredHeight());
				}
			}

			focusIndex = nearIndex;
			snapping = true;

			// settle later passes the same two lists in the reverse order.
			offsetAnimator
					.start(targetOffsets, startOffsets, layoutAction);
		}
	}

	/**
	 * Inserts count cards at adapter position index. It relies on targetOffsets holding an entry
	 * for each slot up to index - firstIndex + count. New slots get targets stepping down from the
	 * old target at that slot, a drawn offset of 0 and a start at the view height; later targets
	 * move down by stepHeight.
	 */
	public final void insertItems(int index, int count) {

		int startIndex = index;

		startIndex -= firstIndex;

		int endIndex = startIndex + count;

		itemCount = adapter.getCount();

		int startTop = (Integer) targetOffsets.get(startIndex);
		int insertIndex = index + count;

		for (; startIndex < endIndex; ++startIndex, ++index) {

			targetOffsets.add(startIndex, startTop);
			currentView = adapter.getView(index);
			itemOffsets.add(startIndex, 0);
			startOffsets.add(startIndex, getMeasuredHeight());

			if (currentView != null) {
				startTop = layoutItem(currentView, startTop, true);
				currentView.invalidate();
			}

			itemBitmaps.add(startIndex, CommonUtils.captureView(currentView));
		}

		// Slot endIndex already exists, holding the card that was at index, and is recaptured from
		// position index + count, where that card now sits after the insertion.
		targetOffsets.set(endIndex, startTop);
		currentView = adapter.getView(insertIndex);
		itemOffsets.set(endIndex, getMeasuredHeight());
		startOffsets.set(endIndex, getMeasuredHeight());

		if (currentView != null) {
			layoutItem(currentView, startTop, true);
			currentView.invalidate();
		}

		itemBitmaps.set(endIndex, CommonUtils.captureView(currentView));

		int bitmapLength = itemBitmaps.size();
		int ridx;

		for (ridx = endIndex + 1; ridx < bitmapLength; ++ridx) {
			int offset = (Integer) targetOffsets.get(ridx);
			offset += stepHeight;
			targetOffsets.set(ridx, offset);
		}

		// lastTargetTop estimates where one more card would start. Slots are dropped from the end,
		// each lowering it by that card's strip, until it is no further down than the view height
		// plus the last card's height.
		int lastTargetTop = (Integer) targetOffsets.get(bitmapLength - 1) + stepHeight;

		int lastItemHeight = 0;
		Bitmap lastBitmap = (Bitmap) itemBitmaps.get(bitmapLength - 1);
		if (lastBitmap != null) {
			lastItemHeight = lastBitmap.getHeight();
		}

		int layoutHeight = lastItemHeight + getMeasuredHeight();

		for (ridx = bitmapLength - 1; lastTargetTop > layoutHeight; ridx--) {

			Bitmap changedBitmap = (Bitmap) itemBitmaps.get(ridx);
			int recycleHeight = 0;

			if (changedBitmap != null) {
				recycleHeight = changedBitmap.getHeight() / stackDivisor;
			}

			lastTargetTop -= recycleHeight;

			recycleItem(ridx);
			targetOffsets.remove(ridx);
			startOffsets.remove(ridx);

			postInvalidate();
		}

		// The focus moves to the slot after the inserted cards.
		focusIndex = endIndex;
		fillOffsets(targetOffsets);
		// Cards that fillOffsets appended start below the view, as the inserted ones do.
		while (startOffsets.size() < targetOffsets.size()) {
			itemOffsets.add(getMeasuredHeight());
			startOffsets.add(getMeasuredHeight());
		}

		offsetAnimator.start(itemOffsets, startOffsets, 20, reflowCallback);
	}

	/**
	 * Only sets currentView; the view does not become a card in the stack.
	 */
	public final void setHeaderView(View view) {
		currentView = view;
	}

	/**
	 * Recaptures sourceView into the slot of adapter position index, recycling the old bitmap;
	 * positions out of range or not cached are ignored. Offsets are untouched, so a changed height
	 * does not move the neighbouring cards.
	 */
	public final void replaceItem(View sourceView, int index) {

		if (!(index >= 0 && index < itemCount)) {
			return;
		}

		int reuseIndex = index;

		reuseIndex -= firstIndex;

		if (!(reuseIndex >= 0 && reuseIndex < itemBitmaps.size())) {
			return;
		}

		Bitmap reuseBitmap = null;
		reuseBitmap = (Bitmap) itemBitmaps.get(reuseIndex);

		if (reuseBitmap != null) {
			reuseBitmap.recycle();
		}

		reuseBitmap = CommonUtils.captureView(sourceView);
		itemBitmaps.set(reuseIndex, reuseBitmap);

	}

	public final void setAdapter(CardsProvider adapter) {
		this.adapter = adapter;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Brings the stack back to position 0 and animates insertCount cards in from the top. With an
	 * empty cache it defers to onLayout by setting pendingReset and needsRelayout. Otherwise the
	 * view height plus the last card's height bounds how far cards are laid out, fillOffsets tops
	 * up the stack, and spreadItems collapses and re-expands it from slot 0.
	 */
	public final void scrollToPosition(int insertCount) {

		int top = 0;
		int scrollToIndex = 0;
		int actionIndex = 0;
		int currentCount = itemBitmaps.size();

		if (currentCount > 0) {
			int lastStartIndex = firstIndex + currentCount;
			itemCount = adapter.getCount();

			int lastIndex = findNearestBitmap(currentCount - 1, false);
			Bitmap lastBitmap = (Bitmap) itemBitmaps.get(lastIndex);
			int lastItemHeight = 0;
			if (lastBitmap != null) {
				lastItemHeight = lastBitmap.getHeight();
			}
			int lastItemTop = lastItemHeight + getMeasuredHeight();

			// Scrolled away from position 0: slots are reused in order from position 0, recycling
			// their old bitmaps and recapturing. When currentView is null at the top of an
			// iteration, the card is appended as a new slot instead.
			if (firstIndex > 0 || lastStartIndex <= 0) {
				firstIndex = 0;
				int endIndex = Math.min(firstIndex + currentCount, itemCount);
				// endIndex is at most currentCount, so this leaves firstIndex at 0.
				firstIndex = Math.max(0, endIndex - currentCount);
				boolean layoutRequired = false;
				int offset = 0;
				int index = 0;

				while (index < endIndex) {

					if (offset >= lastItemTop) {
						break;
					}

					if (currentView != null) {
						adapter.reset();
					} else {
						layoutRequired = true;
					}

					adapter.reset();
					currentView = adapter.getView(index);

					int nextOffset = offset;

					if (currentView != null) {
						nextOffset = layoutItem(currentView, offset, true);
						currentView.invalidate();
					}

					if (layoutRequired) {
						itemOffsets.add(offset);
						Bitmap itemBitmap = CommonUtils.captureView(currentView);
						itemBitmaps.add(itemBitmap);
						layoutRequired = false;
					} else {
						itemOffsets.set(actionIndex, offset);
						Bitmap itemBitmap = (Bitmap) itemBitmaps.get(actionIndex);
						if (itemBitmap != null) {
							itemBitmap.recycle();
						}
						itemBitmap = CommonUtils.captureView(currentView);
						itemBitmaps.set(actionIndex, itemBitmap);
					}

					actionIndex++;
					index++;
					offset = nextOffset;
				}

				// Slots not reached are removed when the fill went past the bound.
				if (!layoutRequired && actionIndex < currentCount
						&& offset > lastItemTop) {
					// Dropped from the end, so each removal leaves the slots before it in place.
					while (actionIndex < currentCount) {
						recycleItem(itemOffsets.size() - 1);
						actionIndex++;
					}
				}
			} else {
				// Already at position 0: insertCount new cards are inserted from slot 0, each
				// pushing every later slot down by its own strip, and slots whose top reaches the
				// bound are dropped from the end.
				scrollToIndex = 0 - firstIndex;
				int existOffset = (Integer) itemOffsets.get(scrollToIndex);
				int maxScrollIndex = 0 + insertCount;

				for (int index = 0, offset = existOffset,
						insertIndex = scrollToIndex; index < maxScrollIndex; ++index, ++insertIndex) {

					if (offset >= lastItemTop) {
						break;
					}

					adapter.reset();
					currentView = adapter.getView(index);

					itemOffsets.add(insertIndex, offset);

					if (currentView != null) {
						offset = layoutItem(currentView, offset, true);
						currentView.invalidate();
						itemBitmaps.add(insertIndex,
								CommonUtils.captureView(currentView));
					} else {
						itemBitmaps.add(insertIndex, null);
					}

					int totalCount = itemBitmaps.size();
					// departOffset is the new card's strip, or 0 when the adapter returned no
					// view, since offset did not advance then.
					int departOffset =
							offset - (Integer) itemOffsets.get(insertIndex);

					for (int resetIndex = insertIndex + 1; resetIndex < totalCount; ++resetIndex) {
						int recalOffset = (Integer) itemOffsets.get(resetIndex);
						itemOffsets.set(resetIndex, recalOffset + departOffset);
					}

					int tailIndex = totalCount - 1;

					for (top = (Integer) itemOffsets.get(tailIndex); top >= lastItemTop; top = (Integer) itemOffsets
							.get(tailIndex)) {
						recycleItem(tailIndex);
						tailIndex--;
					}
				}
			}

			fillOffsets(itemOffsets);
			postInvalidate();
			spreadItems(scrollToIndex, insertCount);
		} else {
			pendingReset = true;
			needsRelayout = true;
			requestLayout();
		}
	}

	/**
	 * Moves the open card from adapter position fromIndex to toIndex; it only acts while snapping
	 * and when the positions differ. It rebuilds targetOffsets as the closed layout and leaves
	 * itemOffsets equal to startOffsets, so the open card stays at the top until settle animates
	 * back.
	 */
	public final void moveItem(int fromIndex, int toIndex) {

		if (!snapping) {
			return;
		}

		if (fromIndex == toIndex) {
			return;
		}

		int itemCount = itemBitmaps.size();
		int layoutHeight = getMeasuredHeight();

		// The cached path applies only when toIndex is cached and its target top lies above the
		// view bottom.
		if (!(toIndex >= firstIndex && toIndex < firstIndex + itemCount &&
				(Integer) targetOffsets.get(toIndex - firstIndex) < layoutHeight)) {

			// Target is off screen: rebuild the stack around it, centered vertically.
			int centerOffset = layoutHeight / 2;
			// The open card's bitmap is kept for the new stack; every other bitmap is recycled
			// before the lists are cleared.
			Bitmap centerBitmap =
					(Bitmap) itemBitmaps.get(focusIndex);
			int centerHeight = 0;
			int currentTop = 0;

			if (centerBitmap != null) {
				centerHeight = centerBitmap.getHeight();
			}

			currentTop = layoutHeight + centerHeight / stackDivisor;

			for (int idx = 0; idx < itemCount; ++idx) {
				if (idx != focusIndex) {
					Bitmap itemBitmap =
							(Bitmap) itemBitmaps.get(idx);
					if (itemBitmap != null) {
						itemBitmap.recycle();
					}
				}
			}

			itemBitmaps.clear();
			itemOffsets.clear();
			targetOffsets.clear();
			startOffsets.clear();

			int range = centerOffset;

			// This walks upward from toIndex, prepending cards one step above each other until the
			// upper half is filled or position 0 is placed.
			for (int index = toIndex; range > 0 && index >= 0; --index) {

				if (index == toIndex) {

					startOffsets.add(0, 0);
					itemOffsets.add(0, centerOffset);
					itemBitmaps.add(0, centerBitmap);

				} else {

					startOffsets.add(0, layoutHeight);
					currentView = adapter.getView(index);

					if (currentView != null) {
						range -= currentView.getMeasuredHeight() / stackDivisor;
						layoutItem(currentView, range, true);
						itemOffsets.add(0, range);
						currentView.invalidate();
						Bitmap itemBitmap = CommonUtils.captureView(currentView);
						itemBitmaps.add(0, itemBitmap);
					} else {
						itemOffsets.add(0, range);
						itemBitmaps.add(0, null);
					}
				}
			}

			// Below the centre, later positions are appended one strip apart until the tops reach
			// the view height plus the open card's strip or the adapter ends.
			int nextIndex = toIndex + 1;
			range = centerOffset + centerBitmap.getHeight() / stackDivisor;

			while (range < currentTop && nextIndex < this.itemCount) {

				adapter.reset();
				currentView = adapter.getView(nextIndex);

				itemOffsets.add(range);

				if (currentView != null) {
					range = layoutItem(currentView, range, true);
					currentView.invalidate();
					Bitmap itemBitmap = CommonUtils.captureView(currentView);
					itemBitmaps.add(itemBitmap);
				} else {
					itemBitmaps.add(null);
				}

				startOffsets.add(layoutHeight);
				nextIndex++;
			}

			// firstIndex is derived from the position after the last appended card: 6 slots ending
			// before position 12 give firstIndex 6, and focusIndex is recomputed from it.
			itemCount = itemOffsets.size();
			firstIndex = nextIndex - itemCount;
			focusIndex = toIndex - firstIndex;
			int lastItemIndex = findNearestBitmap(itemCount - 1, false);
			int lastItemTop = (Integer) itemOffsets.get(lastItemIndex);
			int lastItemHeight = 0;

			Bitmap lastItemBitmap = (Bitmap) itemBitmaps.get(lastItemIndex);
			if (lastItemBitmap != null) {
				lastItemHeight = lastItemBitmap.getHeight();
			}

			int lastItemBottom = lastItemTop + lastItemHeight;

			// If the last card ends above the view bottom, the whole stack is shifted down to
			// close the gap.
			if (lastItemBottom < layoutHeight) {
				int diffTop = layoutHeight - lastItemBottom;
				shiftOffsets(diffTop);
			}

			// The built layout becomes the target, and the drawn offsets become startOffsets, the
			// open layout.
			targetOffsets.addAll(itemOffsets);
			itemOffsets.clear();
			itemOffsets.addAll(startOffsets);

		} else {

			// Cached path: only the bitmap list is reordered, moving the card from slot fromIdx to
			// toIdx; the offset lists keep their size.
			int tmpTop = 0;
			Bitmap recycleItem = (Bitmap) itemBitmaps.get(fromIndex - firstIndex);

			int fromIdx = fromIndex - firstIndex;
			int toIdx = toIndex - firstIndex;

			tmpTop = (Integer) targetOffsets.get(fromIdx);

			focusIndex = toIdx;
			itemBitmaps.remove(fromIdx);
			itemBitmaps.add(toIdx, recycleItem);

			// Targets are recomputed from the first target: slots up to the first non-null slot
			// share it, and each later slot adds its own strip before taking the value. With a top
			// of 0 and 400 px cards at divisor 4, slots 0, 1 and 2 get 0, 100 and 200.
			int nearTop = findNearestBitmap(0, true);
			tmpTop = (Integer) targetOffsets.get(0);

			for (int idx = 0; idx < itemCount; ++idx) {

				if (idx <= nearTop) {
					targetOffsets.set(idx, tmpTop);
				} else {
					Bitmap itemBitmap =
							(Bitmap) itemBitmaps.get(idx);
					if (itemBitmap != null) {
						tmpTop += itemBitmap.getHeight() / stackDivisor;
					}
					targetOffsets.set(idx, tmpTop);
					if (idx == toIdx) {
						startOffsets.set(idx, 0);
					} else {
						startOffsets.set(idx, getMeasuredHeight());
					}
				}
			}

			itemOffsets.clear();
			itemOffsets.addAll(startOffsets);
		}

	}

	/**
	 * Closes the open card by animating between the two lists snapTo filled, after telling the
	 * adapter through onItemClosing. Nothing happens when no layout is stored, while locked, or
	 * when no card is open.
	 */
	public final void settle() {
		if (startOffsets.size() <= 0) {
			return;
		}
		if (locked) {
			return;
		}
		if (focusIndex < 0) {
			return;
		}

		adapter.onItemClosing();

		offsetAnimator.start(startOffsets, targetOffsets,
				settleCallback);
	}

	/**
	 * Jumps to adapter position index without animation. A cached position whose strip runs past
	 * the view bottom is pulled up so the strip ends at the bottom; with a 1000 px view, top 950
	 * and a 100 px strip, every offset moves up 50. An uncached position refills the same number
	 * of slots from top 0, dropping slots the adapter cannot fill.
	 */
	public final void scrollToIndex(int index) {
		if (index == firstIndex) {
			return;
		}

		if (itemCount == 0) {
			return;
		}
		if (index >= itemCount) {
			return;
		}
		if (index < 0) {
			return;
		}

		int count = itemBitmaps.size();
		int idx = 0;

		itemCount = adapter.getCount();
		int lastIndex = firstIndex + count;

		// For a target outside the cache, slots are refilled from index - 1, so the target lands
		// in the second slot; position 0 lands in the first.
		if (index < firstIndex || index >= lastIndex) {

			firstIndex = Math.max(0, index - 1);
			int endIndex = firstIndex + count;

			for (int curIndex = firstIndex, offset = 0; curIndex < endIndex && curIndex < itemCount; ++curIndex) {

				adapter.reset();
				currentView = adapter.getView(curIndex);

				if (currentView != null) {

					itemOffsets.set(idx, offset);

					Bitmap reuseBitmap = (Bitmap) itemBitmaps.get(idx);

					if (reuseBitmap != null) {
						reuseBitmap.recycle();
					}

					offset = layoutItem(currentView, offset, true);
					currentView.invalidate();
					Bitmap itemBitmap = CommonUtils.captureView(currentView);
					itemBitmaps.set(idx, itemBitmap);

				} else {

					itemOffsets.set(idx, offset);

					Bitmap reuseBitmap = (Bitmap) itemBitmaps.get(idx);

					if (reuseBitmap != null) {
						reuseBitmap.recycle();
					}

					itemBitmaps.set(idx, null);
				}

				idx++;
			}

			if (idx < count) {

				int resetIdx = idx;

				// The unused slots are dropped from the end, so no removal shifts one not yet
				// dropped.
				while (resetIdx < count) {
					recycleItem(count - 1);
					count--;
				}

				while (idx < resetIdx) {
					recycleItem(idx);
					idx++;
				}
			}

			postInvalidate();

		} else {

			int localIndex = index - firstIndex;
			Bitmap offsetBitmap = (Bitmap) itemBitmaps.get(localIndex);
			int offsetHeight = 0;
			int startTop = 0;
			startTop = (Integer) itemOffsets.get(localIndex);

			if (offsetBitmap != null) {
				offsetHeight = offsetBitmap.getHeight() / stackDivisor;
			}

			int endTop = startTop + offsetHeight;
			int offsetHeightItem = getMeasuredHeight();

			if (endTop > offsetHeightItem) {
				int offsetTop = offsetHeightItem - endTop;
				shiftOffsets(offsetTop);
				invalidate();
			}
		}
	}

	/**
	 * Animates the card at adapter position index down to the view height, handing
	 * positionCallback that position and the position of the last non-null slot. Positions outside
	 * the cached range only refresh itemCount.
	 */
	public final void animateTo(int index) {

		int count = itemBitmaps.size();
		int startIndex = firstIndex;
		int endIndex = startIndex;
		int nearIndex = findNearestBitmap(count - 1, false);
		endIndex = startIndex + nearIndex;

		if (itemCount == 0 || index >= itemCount || index < 0
				|| index < startIndex || index > endIndex) {
			itemCount = adapter.getCount();
			return;
		}

		int layoutHeight = getMeasuredHeight();

		index -= startIndex;
		positionCallback.nextIndex = endIndex;
		positionCallback.index = index + firstIndex;

		ArrayList animateOffsets = new ArrayList();
		animateOffsets.addAll(itemOffsets);
		// Only the chosen slot's target changes; every other card keeps its current top.
		animateOffsets.set(index, layoutHeight);

		offsetAnimator.start(itemOffsets, animateOffsets, 17, positionCallback);

		animateOffsets.clear();
	}

	public final boolean isSnapping() {
		return snapping;
	}

	/** Whether the list load that refresh() began has been completed. */
	public final boolean isRefreshDone() {
		return refreshDone;
	}

	/** Completes a list load: the stack is laid out anew from the adapter's list. */
	public final void completeRefresh() {
		// refresh() clears refreshDone, so the flag must be set after it.
		refresh();
		refreshDone = true;
	}

	/** Opens the card at index, as a tap on it does. */
	public final void openItem(int index) {
		// The card opens only when the adapter accepts the selection.
		if (adapter.selectItem(index))
			snapTo(index);
	}

	/** Stops a running fling. */
	public final void pause() {
		// While the flag stays set, onTouchEvent ignores taps.
		flingPending = false;
		if (flingTask != null)
			removeCallbacks(flingTask);
	}

	/**
	 * Re-fetches and recaptures the card at adapter position index in place, keeping its offset.
	 * If the adapter now returns no view, the slot becomes null and each later slot moves up by
	 * the old card's strip; positions that are not cached are ignored.
	 */
	public final void refreshItem(int index) {

		int newTop = index;

		int delta = 0;

		newTop -= firstIndex;

		int count = itemBitmaps.size();

		if (newTop >= count) {
			return;
		}

		if (newTop < 0) {
			return;
		}

		Bitmap oldBitmap = (Bitmap) itemBitmaps.get(newTop);

		if (oldBitmap != null) {
			delta = oldBitmap.getHeight() / stackDivisor;
			oldBitmap.recycle();
		}

		adapter.reset();
		currentView = adapter.getView(index);

		if (currentView == null) {

			int nullTop = 0;

			for (int nullIndex = newTop + 1; nullIndex < count; ++nullIndex) {
				nullTop = (Integer) itemOffsets.get(nullIndex);
				itemOffsets.set(nullIndex, nullTop - delta);
			}

			itemBitmaps.set(newTop, null);

			return;
		}

		int offset = (Integer) itemOffsets.get(newTop);
		layoutItem(currentView, offset, true);
		currentView.invalidate();
		Bitmap itemBitmap = CommonUtils.captureView(currentView);
		itemBitmaps.set(newTop, itemBitmap);
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * Returns the drawn top of adapter position index, or 0 when it is not cached.
	 */
	public final int getItemOffset(int index) {
		int bitmapIndex = index - firstIndex;
		int itemCount = itemOffsets.size();
		int targetOffset = 0;
		if (bitmapIndex >= 0 && itemCount > 0) {
			if (bitmapIndex < itemCount) {
				targetOffset = (Integer) itemOffsets.get(bitmapIndex);
			}
		}
		return targetOffset;
	}

	/**
	 * While a card is open, replaces its bitmap with a fresh capture of currentView, not of a view
	 * re-fetched from the adapter.
	 */
	public final void recycleSelected() {
		if (snapping) {
			Bitmap matchedBitmap = (Bitmap) itemBitmaps.get(focusIndex);
			if (matchedBitmap != null) {
				matchedBitmap.recycle();
			}
			if (currentView != null) {
				currentView.invalidate();
			}
			matchedBitmap = CommonUtils.captureView(currentView);
			itemBitmaps.set(focusIndex, matchedBitmap);
		}
	}

	/**
	 * Calling recycleItem(0) once per cached bitmap empties both parallel lists from the front;
	 * the animation lists are then cleared and a collection is requested.
	 */
	public final void clearItems() {

		for (int i = 0, bitmapCount = itemBitmaps.size(); i < bitmapCount; ++i) {
			recycleItem(0);
		}

		itemBitmaps.clear();
		targetOffsets.clear();
		startOffsets.clear();

		System.gc();
	}

	/**
	 * Starts the close animation as settle does, but with focusCallback. index is only
	 * range-checked; the callback gets the open card's adapter position.
	 */
	public final void moveToPosition(int index) {

		if (!snapping) {
			return;
		}

		if (index < 0 || index >= itemCount) {
			return;
		}

		adapter.onItemClosing();

		focusCallback.index = focusIndex + firstIndex;
		offsetAnimator.start(startOffsets, targetOffsets, focusCallback);
	}

	/**
	 * Clears and recycles the shared tracker; an exception is printed rather than thrown.
	 */
	public final void releaseTracker() {
		try {
			if (velocityTracker != null) {
				velocityTracker.clear();
				velocityTracker.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Slots are drawn in order, so each card covers the one before it; null or recycled
		// bitmaps are skipped.
		Bitmap item = null;
		int offset = 0;

		for (int idx = 0,
				itemCount = itemBitmaps.size(); idx < itemCount; ++idx) {

			item = (Bitmap) itemBitmaps.get(idx);
			offset = (Integer) itemOffsets.get(idx);

			if (item == null || item.isRecycled()) {
				continue;
			}

			// Each card after the first gets a full-width shadow from shadowHeight above its top
			// to twice that below, drawn before the card, which then covers the part below its top
			// edge.
			if (idx > 0) {
				shadowDrawable.setBounds(0, offset - shadowHeight, getRight(),
						offset + shadowHeight * 2);
				shadowDrawable.draw(canvas);
			}

			canvas.drawBitmap(item, itemLeft, offset, paint);

		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Fills the cache only after refresh() or scrollToPosition() set needsRelayout, and clears
		// the flag first, so later layout passes leave the cache alone.
		if (needsRelayout && itemCount > 0) {

			int bitmapTotal = itemBitmaps.size();
			int index = firstIndex;
			int renderOffset = 0;
			boolean reset = bitmapTotal == 0;

			needsRelayout = false;

			// With cached slots, the fill continues from the position after the last slot, one
			// strip below its top; otherwise it starts at firstIndex at top 0.
			if (!reset) {

				index = firstIndex + bitmapTotal;

				bitmapTotal--;

				Bitmap currentBitmap = (Bitmap) itemBitmaps.get(bitmapTotal);
				int currentTop = (Integer) itemOffsets.get(bitmapTotal);
				int currentHeight = 0;

				if (currentBitmap != null) {
					currentHeight = currentBitmap.getHeight() / stackDivisor;
				}

				renderOffset = currentTop + currentHeight;
			}

			int currentTargetIdx = firstIndex;
			int layoutHeight = getMeasuredHeight();

			// Cards are added until a top reaches the view height or the adapter ends.
			while (renderOffset < layoutHeight && index < itemCount) {
				adapter.reset();
				currentView = adapter.getView(index);

				if (currentView != null) {
					itemOffsets.add(renderOffset);
					renderOffset = layoutItem(currentView, renderOffset, true);
					currentView.invalidate();
					index++;
					itemBitmaps.add(CommonUtils.captureView(currentView));
				} else {
					itemOffsets.add(renderOffset);
					index++;
					itemBitmaps.add(null);

				}
			}

			firstIndex = currentTargetIdx;
			bitmapTotal = itemBitmaps.size();

			if (bitmapTotal > 0) {

				Bitmap currentBitmap = (Bitmap) itemBitmaps.get(bitmapTotal - 1);
				int currentHeight = 0;

				if (currentBitmap != null) {
					currentHeight = currentBitmap.getHeight();
				}

				// Lay out up to a few extra items below the visible area.
				int maxStep = index + 2;
				// The extra cards stop once a top reaches the view height plus the last card's
				// height, and at most three are added, since step runs from index to index + 2.
				int endOffset = layoutHeight + currentHeight;
				int step = index;

				while (step <= maxStep && step < itemCount) {
					if (renderOffset >= endOffset) {
						break;
					}

					adapter.reset();
					currentView = adapter.getView(step);

					if (currentView != null) {
						itemOffsets.add(renderOffset);
						renderOffset = layoutItem(currentView, renderOffset, true);
						step++;
						currentView.invalidate();
						currentBitmap =
								CommonUtils.captureView(currentView);
						itemBitmaps.add(currentBitmap);
					} else {
						itemOffsets.add(renderOffset);
						step++;
						itemBitmaps.add(null);
					}
				}

				// compressOffsets may then widen the strips so the stack reaches the bottom.
				compressOffsets(itemOffsets);
			}

			// Only a rebuild from an empty cache runs the spread that scrollToPosition deferred.
			if (pendingReset && reset && itemCount > 0) {
				pendingReset = false;
				spreadItems(0, itemCount);
			}

			// The adapter hears onLaidOut after every rebuild.
			adapter.onLaidOut();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the full size of both specs whatever their mode, and keeps the width spec for
		// measureItem.
		int deltaWidth = MeasureSpec.getSize(widthMeasureSpec);
		int deltaHeight = MeasureSpec.getSize(heightMeasureSpec);

		// itemCount is refreshed on every measure, and is 0 without an adapter.
		itemCount = adapter != null ? adapter.getCount() : 0;

		setMeasuredDimension(deltaWidth, deltaHeight);
		this.widthMeasureSpec = widthMeasureSpec;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean handleEvent = false;
		int actionIndex = 0;
		int bitmapCount = itemBitmaps.size();

		// Returning false when locked or empty lets the touch pass on; otherwise every event sets
		// STATE_SETTLING.
		if (locked || bitmapCount <= 0) {
			return false;
		} else {
			state = STATE_SETTLING;
			handleEvent = true;
		}

		int action = event.getAction();
		int touchIdx = 0;
		int y = (int) event.getY();
		// Every event feeds the tracker, which is read on ACTION_UP.
		velocityTracker.addMovement(event);

		switch (action) {

		case MotionEvent.ACTION_DOWN:

			actionIndex = 0;

			if (bitmapCount > 0) {
				actionIndex = bitmapCount - 1;
				// The last slot's top at touch down is kept for the end check in scrollContent.
				touchDownBottom = (Integer) itemOffsets.get(actionIndex);
			} else {
				touchDownBottom = 0;
			}

			touchDownY = y;

			lastY = y;

			touchIdx = (int) event.getX();
			downX = touchIdx;

			// A new touch stops any running fling.
			if (flingPending) {
				flingPending = false;
				removeCallbacks(flingTask);
			}

			break;

		case MotionEvent.ACTION_UP:

			actionIndex = 0;

			// Velocity is in pixels per second, capped at the system maximum. A drag faster than
			// the minimum flings with the velocity negated, so an upward swipe gives a positive
			// value.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int yVelocity = (int) velocityTracker.getYVelocity();
			int min = minFlingVelocity;

			if (dragging && Math.abs(yVelocity) > min) {
				if (flingTask == null) {
					flingTask = new CardsFlinger(this);
				}
				flingTask.fling(-yVelocity);
			} else {
				// A slow drag is rechecked at the lift point, so a finger that came back within
				// touchSlop of the down point counts as a tap.
				if (dragging) {
					updateDragState(y);
				}

				if (!dragging && adapter != null && !flingPending) {

					if (!snapping) {

						actionIndex = bitmapCount - 1;

						// Hit-test from the topmost card down.
						for (; actionIndex >= 0; actionIndex--) {

							Bitmap itemBitmap = (Bitmap) itemBitmaps.get(actionIndex);
							int bitmapHeight = 0;

							if (itemBitmap != null) {
								bitmapHeight = itemBitmap.getHeight();
							}

							int itemTop = (Integer) itemOffsets.get(actionIndex);

							if (y >= itemTop && y <= itemTop + bitmapHeight) {

								// The hit slot maps back to an adapter position, and the card
								// opens only if the adapter accepts the selection.
								int itemIndex = firstIndex + actionIndex;

								if (adapter.selectItem(itemIndex)) {
									snapTo(itemIndex);
								}

								break;

							}
						}

					} else if (bitmapCount <= 0) {
						handleEvent = false;
					}
				}
			}

			// Per-gesture state is reset on every lift.
			downX = 0;
			lastY = 0;
			dragDelta = 0;
			dragging = false;
			touchDownY = 0;
			break;

		case MotionEvent.ACTION_MOVE:

			// While a card is open, moves never become drags.
			if (snapping) {
				dragging = false;
			} else {
				// dragDelta is the change since the previous move event, not since touch down.
				dragDelta = y - lastY;
				if (!dragging) {
					updateDragState(y);
				}

				if (dragging) {
					// The result of scrollContent becomes the return value, so a drag stuck at an
					// end reports the event as unhandled.
					handleEvent = scrollContent(dragDelta);
				}

				lastY = y;

			}

			break;

		default:

			break;

		}

		return handleEvent;
	}

}
