/*
 * Completion callback for a closing card: after the base unlock it reports the closed item to the
 * adapter as focusIndex plus firstIndex, then clears snapping and the focus.
 */
package cn.meltavo.vpass.comp;

final class CardsFlingAction extends CardsAction {

	CardsFlingAction(CardsPackage cards) {
		super(cards);
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
		int index = cards.focusIndex + cards.firstIndex;
		cards.adapter.onItemClosed(index);
		cards.snapping = false;
		cards.focusIndex = -1;
	}
}
