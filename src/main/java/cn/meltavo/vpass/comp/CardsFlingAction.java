package cn.meltavo.vpass.comp;

/**
 * Ends a fling: scrolls the adapter to the focused item, then releases tracking and refreshes.
 */
final class CardsFlingAction extends CardsAction {
	final CardsPackage cards3;

	CardsFlingAction(CardsPackage cards) {
		super(cards);
		cards3 = cards;
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		int index = cards3.focusIndex + cards3.firstIndex;
		cards3.adapter.scrollBy(index);
		cards3.snapping = false;
		cards3.focusIndex = -1;
	}
}
