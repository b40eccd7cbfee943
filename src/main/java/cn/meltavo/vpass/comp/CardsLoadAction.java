/*
 * Completion callback that replaces a removed card. After the base unlock it refreshes the item
 * count, recycles the card at index and loads nextIndex, or, once the list has run out below, an
 * earlier item at the front. Each new view is laid out and captured as a bitmap. Target offsets
 * are then rebuilt so each card sits a fraction of the previous card's height below it, and the
 * drawn offsets are animated toward them with the layout callback. index and nextIndex are read
 * here, so they must be set before execute() runs.
 */
package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;
import android.view.View;

import cn.meltavo.vpass.util.CommonUtils;

final class CardsLoadAction extends CardsAction {

	/**
	 * Absolute adapter index of the card being removed; subtracting firstIndex gives its slot in
	 * the per-card lists.
	 */
	int index;
	/**
	 * Absolute index of the next item to load; it moves past every item this action loads.
	 */
	int nextIndex;

	public CardsLoadAction(CardsPackage cardsPackage) {
		super(cardsPackage);
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		cards.itemCount = cards.adapter.getCount();
		// i and j are slots in itemBitmaps and the offset lists, which hold only loaded cards,
		// starting at firstIndex.
		int i = index - cards.firstIndex;
		int j = nextIndex - cards.firstIndex;
		if ((nextIndex < cards.itemCount)) {
			Bitmap nextBitmap = cards.itemBitmaps.get(j);
			int bitmapHeight = (nextBitmap == null) ? 0 : nextBitmap.getHeight();

			// While snapping, the resting positions in targetOffsets are used instead of the
			// currently drawn offsets.
			int offset = (Integer) (cards.snapping ? cards.targetOffsets
					: cards.itemOffsets).get(j);
			// Example: offset 100, bitmap height 300 and stackDivisor 3 give top 200, so 100
			// pixels of card j stay visible above the new card.
			int top = offset + bitmapHeight / cards.stackDivisor;

			cards.recycleItem(i);
			cards.postInvalidate();
			cards.adapter.reset();

			cards.currentView = cards.adapter.getView(nextIndex);
			View view = cards.currentView;
			if (view != null) {
				// New cards start drawn at the bottom edge, the measured height, and are animated
				// up to their targets at the end.
				cards.itemOffsets.add(cards.getMeasuredHeight());
				cards.layoutItem(view, top, true);
				view.invalidate();
				cards.itemBitmaps.add(CommonUtils.captureView(view));
			} else {
				cards.itemOffsets.add(cards.getMeasuredHeight());
				cards.itemBitmaps.add(null);
			}

			Bitmap lastBitmap = cards.itemBitmaps.get(cards.findNearestBitmap(cards.itemBitmaps.size() - 1, false));
			// Example: measured height 800 and a last bitmap 300 high give limit 1100, so stacking
			// continues past the visible bottom by one card height.
			int limit = cards.getMeasuredHeight() + lastBitmap.getHeight();
			int nextTop = top + lastBitmap.getHeight() / cards.stackDivisor;

			// stack further cards until the visible height is filled
			nextIndex++;
			while (nextTop < limit) {
				if (nextIndex >= cards.itemCount)
					break;
				cards.currentView = cards.adapter.getView(nextIndex);
				cards.itemOffsets.add(cards.getMeasuredHeight());
				cards.targetOffsets.add(nextTop);
				cards.startOffsets.add(cards.getMeasuredHeight());

				View nextView = cards.currentView;
				if (nextView != null) {
					// The value layoutItem returns becomes the next card's top, which is what ends
					// the loop.
					nextTop = cards.layoutItem(nextView, nextTop, true);
					nextView.invalidate();
					cards.itemBitmaps.add(CommonUtils.captureView(nextView));
				} else {
					cards.itemBitmaps.add(null);
				}
				nextIndex++;
			}

			// Rebuild targets from slot i on: each card sits its predecessor's height divided by
			// stackDivisor lower, and a null bitmap adds no spacing. Example: start 0, heights 300
			// and 300, divisor 3 give 0, 100, 200.
			int targetTop = cards.targetOffsets.get(i);
			int targetCount = cards.targetOffsets.size();
			for (int position = i + 1; position < targetCount; position++) {
				Bitmap previous = cards.itemBitmaps.get(position - 1);
				if (previous != null)
					targetTop += previous.getHeight() / cards.stackDivisor;
				cards.targetOffsets.set(position, targetTop);
			}
		} else {
			// Nothing is left below: refill from above when earlier items exist, otherwise shrink
			// the stack.
			cards.recycleItem(i);
			cards.postInvalidate();

			if (cards.firstIndex > 0) {
				cards.firstIndex--;
				cards.adapter.reset();
				cards.currentView = cards.adapter
						.getView(cards.firstIndex);
				int top = (Integer) cards.targetOffsets.get(0);
				// The earlier item takes slot 0 and is drawn directly at the old first target, so
				// it does not slide in.
				cards.itemOffsets.add(0, top);
				View view = cards.currentView;
				if (view != null) {
					cards.layoutItem(view, top, true);
					view.invalidate();
				}
				cards.itemBitmaps.add(0, CommonUtils.captureView(view));
				int targetCount = cards.targetOffsets.size();
				for (int position = 1; position < targetCount; position++) {
					Bitmap previous = cards.itemBitmaps.get(position - 1);
					if (previous != null)
						top += previous.getHeight() / cards.stackDivisor;
					cards.targetOffsets.set(position, top);
				}
			} else {
				// With no earlier item, the last target is dropped and the remaining cards are
				// restacked from zero.
				int last = -1 + cards.itemBitmaps.size();
				if (last >= 0) {
					cards.targetOffsets.remove(last);
					int count = cards.itemBitmaps.size();
					int top = 0;
					for (int position = 0; position < count; position++) {
						cards.targetOffsets.set(position, top);
						Bitmap bitmap = cards.itemBitmaps.get(position);
						if (bitmap != null)
							top += bitmap.getHeight()
									/ cards.stackDivisor;
					}

				} else {
					// No card is left at all: report the close, clear the focus and run the layout
					// callback directly, since there is nothing to animate.
					if (cards.snapping && cards.adapter != null)
						cards.adapter.onItemClosed(index);
					cards.snapping = false;
					cards.focusIndex = -1;
					cards.layoutCallback.execute(null);
					return;
				}
			}
		}
		if (cards.snapping && cards.adapter != null)
			cards.adapter.onItemClosed(index);
		cards.fillOffsets(cards.targetOffsets);
		cards.snapping = false;
		cards.focusIndex = -1;
		// Animate the drawn offsets toward the targets in the default 12 steps; layoutCallback
		// runs when they arrive.
		cards.offsetAnimator.start(cards.itemOffsets,
				cards.targetOffsets, cards.layoutCallback);
	}
}
