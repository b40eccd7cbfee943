/*
 * Base callback run when a card animation ends: it unlocks the cards and cancels the animator's
 * queued frames.
 */
package cn.meltavo.vpass.comp;

public abstract class CardsAction {
	final CardsPackage cards;

	public CardsAction(CardsPackage cards) {
		this.cards = cards;
	}

	public void execute(CardsMoveAnimator animator) {
		cards.locked = false;
		cards.removeCallbacks(animator);
	}
}
