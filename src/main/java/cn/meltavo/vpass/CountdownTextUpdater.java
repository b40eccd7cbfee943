package cn.meltavo.vpass;

import android.view.View;

/**
 * Touches views, so it must run on the UI thread. It shows the count fixed at construction.
 */
final class CountdownTextUpdater implements Runnable {
	private final int count;
	final CardsActivity activity;
	
	CountdownTextUpdater(CardsActivity cardsactivity, int i) {
		activity = cardsactivity;
		count = i;
	}

	@Override
	public final void run() {
        activity.msgCountView.setVisibility(View.VISIBLE);
        activity.msgCountView.setText(String.valueOf(count));
    }
}
