/*
 * Dialog button handler for the bind-later choice: it only records a page view and a
 * "click_bind_tomorrow" event, and starts nothing and changes no state.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

final class BindTomorrowClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	BindTomorrowClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        activity.tracker.trackView("page_mcard_detail");
        activity.tracker.trackEvent("appointment_android", "click", "click_bind_tomorrow", 1L);
    }
}
