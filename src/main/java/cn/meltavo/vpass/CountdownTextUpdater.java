/*
 * Runnable that shows the message count view with the count fixed at construction, so one instance
 * always shows the same number.
 */
package cn.meltavo.vpass;

import android.view.View;

final class CountdownTextUpdater implements Runnable {
	private final int count;
	final CardsActivity activity;
	
	CountdownTextUpdater(CardsActivity activity, int count) {
		this.activity = activity;
		this.count = count;
	}

	@Override
	public final void run() {
        activity.msgCountView.setVisibility(View.VISIBLE);
        activity.msgCountView.setText(String.valueOf(count));
    }
}
