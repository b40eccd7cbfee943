package cn.meltavo.vpass.comp;

/**
 * After the move, releases the view of the focused item by its absolute index.
 */
final class CardsLayoutAction extends CardsAction {

	final CardsPackage cards2;

	CardsLayoutAction(CardsPackage cardsPackage) {
		super(cardsPackage);
		cards2 = cardsPackage;
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		// Absolute adapter index = first visible index + focus position within the stack.
		int itemIndex = cards2.firstIndex + cards2.focusIndex;
		cards2.adapter.recycle(itemIndex);
	}

}
