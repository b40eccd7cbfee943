/*
 * Drives a vertical fling of the card stack one frame at a time. fling() seeds a Scroller and
 * posts this runnable on the cards view. Each run() reads the scroller's new Y, scrolls the
 * content by the change since the last frame and posts itself again. It stops, clearing
 * flingPending and settling the cards, when the scroller finishes, no items or bitmaps are loaded,
 * or flingPending was cleared elsewhere.
 */
package cn.meltavo.vpass.comp;

import android.widget.Scroller;

final class CardsFlinger implements Runnable {
	final CardsPackage cards;
	private Scroller scroller;
	private int targetY;

	public CardsFlinger(CardsPackage cardsPackage) {
		super();
		this.cards = cardsPackage;
		scroller = new Scroller(cardsPackage.getContext());
	}

	private void stopFling() {
		cards.flingPending = false;
		cards.removeCallbacks(this);
		cards.settle();
	}

	public final void fling(int velocity) {
		// A negative velocity starts at the top of the range so Y can count down; a positive one
		// starts at zero and counts up.
		if (velocity < 0) {
			targetY = Integer.MAX_VALUE;
		} else {
			targetY = 0;
		}

		scroller.fling(0, targetY, 0, velocity, 0, Integer.MAX_VALUE, 0,
				Integer.MAX_VALUE);
		cards.flingPending = true;
		cards.post(this);
	}

	@Override
	public final void run() {
		if (cards.itemCount == 0) {
			stopFling();
		} else if (cards.itemBitmaps.size() == 0) {
			stopFling();
		} else if (!cards.flingPending) {
			stopFling();
		} else {
			Scroller scroller = this.scroller;
			boolean flag = scroller.computeScrollOffset();
			int mCurrentValue = scroller.getCurrY();
			int mDiffValue = targetY - mCurrentValue;
			// never move more than one visible height per frame
			if (mDiffValue > 0) {
				mDiffValue = Math.min(cards.getHeight()
						- cards.getPaddingBottom() - cards.getPaddingTop() - 1,
						mDiffValue);
			} else {
				mDiffValue = -Math.min(cards.getHeight()
						- cards.getPaddingBottom() - cards.getPaddingTop() - 1,
						-mDiffValue);
			}

			if (flag) {
				cards.scrollContent(mDiffValue);
				// targetY now holds this frame's Y, so the next frame's difference is the change
				// since this one.
				targetY = mCurrentValue;
				cards.post(this);
			} else {
				stopFling();
			}
		}
	}
}
