/*
 * Animates the per-card offsets toward a target list in fixed-size steps, one step per posted
 * frame, then runs a completion action. start() records each card's remaining distance and step
 * size and locks the cards. run() reads and writes cards.itemOffsets directly, moving every card
 * by its step and shortening the last step so it lands exactly. It posts itself again until every
 * remaining distance is zero.
 */
package cn.meltavo.vpass.comp;

import java.util.ArrayList;

final class CardsMoveAnimator implements Runnable {
	final CardsPackage cards;
	ArrayList deltas;
	int count;
	CardsAction action;
	ArrayList fromPositions;
	/**
	 * One-shot delay before the first frame; start() resets it to zero once it has been used.
	 */
	long delay;
	ArrayList steps;
	ArrayList toPositions;

	CardsMoveAnimator(CardsPackage cardsPackage) {
		cards = cardsPackage;
		deltas = new ArrayList();
		steps = new ArrayList();
		fromPositions = null;
		toPositions = null;
		delay = 0L;
	}

	/**
	 * Unlocking and clearing the step state before the action runs lets the action start a new
	 * animation, since start() refuses while locked.
	 */
	private void finishAnimation() {
		cards.locked = false;
		steps.clear();
		deltas.clear();
		count = 0;
		if (action != null)
			action.execute(this);
		cards.invalidate();
	}

	public final void start(ArrayList from, ArrayList to, int howManySteps,
			CardsAction action) {
		fromPositions = from;
		toPositions = to;
		// A new animation starts only when the cards are unlocked and both lists have the same
		// length. Calling start while locked instead cancels the running animation and finishes it
		// at once with its previously stored action.
		if (!cards.locked
				&& fromPositions.size() == toPositions.size()) {
			count = toPositions.size();
			this.action = action;
			deltas.clear();
			steps.clear();
			for (int i = 0; i < count; i++) {
				int delta = ((Integer) toPositions.get(i)).intValue()
						- ((Integer) fromPositions.get(i)).intValue();
				deltas.add(Integer.valueOf(delta));
				// a distance shorter than the step count is covered in one step
				int step = Math.abs(delta / howManySteps);
				// Example: delta -30 over 12 steps gives step 2 by integer division, so about 15
				// frames; delta 5 gives 0 and becomes a single 5-pixel step.
				if ((step == 0) && (delta != 0)) {
					steps.add(Integer.valueOf(Math.abs(delta)));
				} else {
					steps.add(Integer.valueOf(step));
				}
			}

			cards.locked = true;
			if (delay > 0L) {
				cards.postDelayed(this, delay);
				delay = 0L;
			} else {
				cards.post(this);
			}
		} else if (cards.locked) {
			cards.removeCallbacks(this);
			finishAnimation();
		}
	}

	public final void start(ArrayList from, ArrayList to, CardsAction action) {
		start(from, to, 12, action);
	}

	@Override
	public final void run() {
		// An emptied card list or a cleared lock ends the animation at once.
		if ((cards.itemCount != 0)
				&& (cards.itemBitmaps.size() != 0)
				&& (cards.locked)) {
			int sameCount = 0;
			for (int i = 0; i < count; i++) {
				int step = ((Integer) steps.get(i)).intValue();
				int from = ((Integer) cards.itemOffsets.get(i))
						.intValue();
				int delta = ((Integer) deltas.get(i)).intValue();
				if (delta > 0) {
					delta -= step;
					// Shorten the final step: 3 remaining with step 5 moves only 3 and leaves 0.
					if (delta < 0) {
						step += delta;
						delta = 0;
					}
					cards.itemOffsets.set(i, from + step);
				} else if (delta < 0) {
					delta += step;
					if (delta > 0) {
						step -= delta;
						delta = 0;
					}
					cards.itemOffsets.set(i, from - step);
				} else {
					sameCount++;
				}
				deltas.set(i, Integer.valueOf(delta));
			}

			// The animation ends only when every card reported no distance left in the same frame.
			if (sameCount < count) {
				cards.postInvalidate();
				cards.post(this);
			} else {
				finishAnimation();
			}
		} else {
			finishAnimation();
		}
	}
}
