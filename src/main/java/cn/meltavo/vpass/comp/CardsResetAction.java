/*
 * Completion callback after a reset animation: it tells the adapter that loading has finished.
 * Then it either snaps the drawn offsets to their targets or, while snapping, pins the focused
 * card's offsets at zero.
 */
package cn.meltavo.vpass.comp;

final class CardsResetAction extends CardsAction {

	CardsResetAction(CardsPackage cards) {
		super(cards);
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		cards.adapter.finishLoad();

		if (!cards.snapping) {
			cards.itemOffsets.clear();
			cards.itemOffsets.addAll(cards.targetOffsets);
			cards.postInvalidate();
		} else {
			cards.itemOffsets.set(cards.focusIndex, 0);
			cards.startOffsets.set(cards.focusIndex, 0);
		}
	}
}
