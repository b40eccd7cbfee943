/*
 * Refreshes the card stack, then hides the activity's loading dialog.
 */
package cn.meltavo.vpass;

final class HideProgressTask implements Runnable {
	final CardsActivity activity;

	HideProgressTask (CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run () {
		this.activity.cardsPackage.refresh();
		this.activity.loadingDialog.hide();
	}
}
