/*
 * Handles claiming a nearby campaign's pass in CardsLBSActivity. A non-empty result with a
 * passArray is logged for tracking, and its templates are cached through CardsActivity. The passes
 * are then converted and inserted into the activity's createdCards, followed by a confirmation
 * toast. The progress dialog shown by isEnabled is hidden after any outcome.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

import java.util.ArrayList;

final class ReceivePassCallback implements TaskCallback {
	final CardsLBSActivity activity;

	ReceivePassCallback(CardsLBSActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onFailure(String message) {
		this.activity.progressDialog.hide();
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onSuccess(RequestParams result) {
		if (result != null) {
			if (result.size() > 0) {
				Object[] passArray = (Object[]) result.get("passArray");
				if (passArray != null) {
					activity.tracker.trackEvent("appointment_android", "select",
							"createcard_success_lbs", 1L);
					CardsActivity.cacheTemplates(result);
					ArrayList cardList = new ArrayList();
					CardsActivity.convertPasses(passArray, cardList);
					// Inserting at index 0 puts the new passes ahead of the older cards, keeping
					// the order in which they were returned.
					activity.createdCards.addAll(0, cardList);
					Toast.makeText(activity, "领取成功，快到首页去看看吧！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		activity.progressDialog.hide();
	}

	@Override
	public final boolean isEnabled() {
		this.activity.progressDialog.setMessage("正在领取...");
		this.activity.progressDialog.show();
		return true;
	}
}
