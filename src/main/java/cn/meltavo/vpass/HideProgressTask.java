package cn.meltavo.vpass;

final class HideProgressTask implements Runnable {
	final CardsActivity activity;

	HideProgressTask (CardsActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public final void run () {
		this.activity.cardsPackage.reset();
		this.activity.loadingDialog.hide();
	}
}
