/*
 * Runnable that puts the activity's cardView into cardsPackage at currentIndex, reading both
 * fields when it runs rather than when it is built.
 */
package cn.meltavo.vpass;

final class CardListLoader implements Runnable {
	final CardsActivity activity;
	
	CardListLoader(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.cardsPackage.replaceItem(activity.cardView, activity.currentIndex);
    }
}
