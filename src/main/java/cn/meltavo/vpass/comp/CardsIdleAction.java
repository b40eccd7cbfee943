/*
 * Completion callback that only does the base unlock and cancel.
 */
package cn.meltavo.vpass.comp;

final class CardsIdleAction extends CardsAction {

	CardsIdleAction(CardsPackage cards) {
		super(cards);
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
	}
}
