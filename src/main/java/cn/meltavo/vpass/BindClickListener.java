/*
 * Dialog button handler that opens SplashActivity with the "bindUser" extra set to true, then
 * records a page view and a bind-click event through the activity's tracker.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;
import android.content.Intent;

final class BindClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	BindClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.putExtra("bindUser", true);
        activity.startActivity(intent);
        activity.tracker.trackView("page_mcard_detail");
        activity.tracker.trackEvent("appointment_android", "click", "click_bind", 1L);
    }
}
