/*
 * Runnable that ends the current load in CardsLBSActivity through onLoadFinished.
 */
package cn.meltavo.vpass;

final class ReloadTask implements Runnable {
	final CardsLBSActivity activity;

	ReloadTask(CardsLBSActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		CardsLBSActivity.onLoadFinished(this.activity);
	}
}
