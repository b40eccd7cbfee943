package cn.meltavo.vpass.comp;

/**
 * Ends a move with only the base unlock and callback removal.
 */
final class CardsIdleAction extends CardsAction {
	final CardsPackage cards5;

	CardsIdleAction(CardsPackage cards) {
		super(cards);
		cards5 = cards;
	}

	@Override
	public final void execute(CardsMoveAnimator animator) {
		super.execute(animator);
	}
}
