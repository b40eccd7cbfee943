package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;
import android.view.View;

import cn.meltavo.vpass.util.CommonUtils;

/**
 * Loads the card after the one being removed. It appends cards until the visible height is filled,
 * then restacks target offsets and animates to them.
 */
final class CardsLoadAction extends CardsAction {
	final CardsPackage cards6;

	int index;
	int nextIndex;

	public CardsLoadAction(CardsPackage cardsPackage) {
		super(cardsPackage);
		cards6 = cardsPackage;
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		cards6.itemCount = cards6.adapter.getCount();
		// i and j are positions within the visible stack, not adapter indexes.
		int i = index - cards6.firstIndex;
		int j = nextIndex - cards6.firstIndex;
		// Past the end there is no next card, so the stack is filled from the front instead.
		if ((nextIndex < cards6.itemCount)) {
			Bitmap bitmap6 = cards6.itemBitmaps.get(j);
			int bitmapHeight = (bitmap6 == null) ? 0 : bitmap6.getHeight();

			int offset = (Integer) (cards6.snapping ? cards6.targetOffsets
					: cards6.itemOffsets).get(j);
			// The new card sits below the next card by its height over stackDivisor. Example:
			// offset 100, height 300, divisor 3 gives 200.
			int l = offset + bitmapHeight / cards6.stackDivisor;

			cards6.recycleItem(i);
			cards6.postInvalidate();
			cards6.adapter.reset();

			cards6.currentView = cards6.adapter.getView(nextIndex);
			View view = cards6.currentView;
			if (view != null) {
				// New cards start at the bottom edge and animate up to their target.
				cards6.itemOffsets.add(cards6.getMeasuredHeight());
				cards6.layoutItem(view, l, true);
				view.invalidate();
				cards6.itemBitmaps.add(CommonUtils.captureView(view));
			} else {
				cards6.itemOffsets.add(cards6.getMeasuredHeight());
				cards6.itemBitmaps.add(null);
			}

			Bitmap bitmap2 = cards6.itemBitmaps.get(cards6.findNearestBitmap(cards6.itemBitmaps.size() - 1, false));
			// Stack until the offset passes the view height plus one card height.
			int l1 = cards6.getMeasuredHeight() + bitmap2.getHeight();
			int i2 = l + bitmap2.getHeight() / cards6.stackDivisor;

			// stack further cards until the visible height is filled
			nextIndex++;
			while (i2 < l1) {
				if (nextIndex >= cards6.itemCount)
					break;
				cards6.currentView = cards6.adapter.getView(nextIndex);
				cards6.itemOffsets.add(cards6.getMeasuredHeight());
				cards6.targetOffsets.add(i2);
				cards6.startOffsets.add(cards6.getMeasuredHeight());

				View view1 = cards6.currentView;
				if (view1 != null) {
					i2 = cards6.layoutItem(view1, i2, true);
					view1.invalidate();
					cards6.itemBitmaps.add(CommonUtils.captureView(view1));
				} else {
					cards6.itemBitmaps.add(null);
				}
				nextIndex++;
			}

			// Rebuilds targets after the removed card, each one the previous target plus the
			// previous card's height over stackDivisor.
			int i4 = cards6.targetOffsets.get(i);
			int j4 = cards6.targetOffsets.size();
			for (int k4 = i + 1; k4 < j4; k4++) {
				Bitmap bitmap3 = cards6.itemBitmaps.get(k4 - 1);
				if (bitmap3 != null)
					i4 += bitmap3.getHeight() / cards6.stackDivisor;
				cards6.targetOffsets.set(k4, i4);
			}
		} else {
			cards6.recycleItem(i);
			cards6.postInvalidate();

			// Pulls the card before firstIndex in at the top and shifts the rest down.
			if (cards6.firstIndex > 0) {
				CardsPackage cards = cards6;
				cards.firstIndex = (-1 + cards.firstIndex);
				cards6.adapter.reset();
				cards6.currentView = cards6.adapter
						.getView(cards6.firstIndex);
				int j1 = (Integer) cards6.targetOffsets.get(0);
				cards6.itemOffsets.add(0, j1);
				View view2 = cards6.currentView;
				if (view2 != null) {
					cards6.layoutItem(view2, j1, true);
					view2.invalidate();
				}
				cards6.itemBitmaps.add(0, CommonUtils.captureView(view2));
				int k2 = cards6.targetOffsets.size();
				for (int l2 = 1; l2 < k2; l2++) {
					Bitmap bitmap7 = cards6.itemBitmaps.get(l2 - 1);
					if (bitmap7 != null)
						j1 += bitmap7.getHeight() / cards6.stackDivisor;
					cards6.targetOffsets.set(l2, j1);
				}
			} else {
				// No earlier card: drop the last target and re-stack from 0. With no cards left,
				// the layout callback runs directly without animation.
				int j5 = -1 + cards6.itemBitmaps.size();
				if (j5 >= 0) {
					cards6.targetOffsets.remove(j5);
					int m = cards6.itemBitmaps.size();
					int n = 0;
					for (int i1 = 0; i1 < m; i1++) {
						cards6.targetOffsets.set(i1, n);
						Bitmap bitmap4 = cards6.itemBitmaps.get(i1);
						if (bitmap4 != null)
							n += bitmap4.getHeight()
									/ cards6.stackDivisor;
					}

				} else {
					if (cards6.snapping && cards6.adapter != null)
						cards6.adapter.scrollBy(index);
					cards6.snapping = false;
					cards6.focusIndex = -1;
					cards6.layoutCallback.execute(null);
					return;
				}
			}
		}
		if (cards6.snapping && cards6.adapter != null)
			cards6.adapter.scrollBy(index);
		cards6.fillOffsets(cards6.targetOffsets);
		cards6.snapping = false;
		cards6.focusIndex = -1;
		cards6.offsetAnimator.start(cards6.itemOffsets,
				cards6.targetOffsets, cards6.layoutCallback);
	}
}
