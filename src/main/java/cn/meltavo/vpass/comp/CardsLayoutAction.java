/*
 * Completion callback for an opening card: after the base unlock it reports the opened item to the
 * adapter as firstIndex plus focusIndex.
 */
package cn.meltavo.vpass.comp;

final class CardsLayoutAction extends CardsAction {


	CardsLayoutAction(CardsPackage cardsPackage) {
		super(cardsPackage);
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		int itemIndex = cards.firstIndex + cards.focusIndex;
		cards.adapter.onItemOpened(itemIndex);
	}

}
