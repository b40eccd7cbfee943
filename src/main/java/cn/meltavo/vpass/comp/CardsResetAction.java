package cn.meltavo.vpass.comp;

/**
 * Ends a reset move by finishing adapter loading and fixing the resting offsets.
 */
final class CardsResetAction extends CardsAction {
	final CardsPackage cards4;

	CardsResetAction(CardsPackage cards) {
		super(cards);
		cards4 = cards;
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		cards4.adapter.finishLoad();

		// Not snapping: target offsets become the current ones. Snapping: only the focused card is
		// pinned to 0.
		if (!cards4.snapping) {
			cards4.itemOffsets.clear();
			cards4.itemOffsets.addAll(cards4.targetOffsets);
			cards4.postInvalidate();
		} else {
			cards4.itemOffsets.set(cards4.focusIndex, 0);
			cards4.startOffsets.set(cards4.focusIndex, 0);
		}
	}
}
