/*
 * Handles claiming a location-based card from CardLBSDetailActivity. isEnabled sets the dialog
 * text to the claiming message and shows the dialog. On success with a passArray, a tracking event
 * is sent, templates are cached, the passes are added to createdCards and a success toast appears.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

// Callback function when claiming a card
final class CardLBSClaimCallback implements TaskCallback {

	final CardLBSDetailActivity cardLBSDetailActivity;

	CardLBSClaimCallback(CardLBSDetailActivity cardLBSDetailActivity) {
		this.cardLBSDetailActivity = cardLBSDetailActivity;
	}

	@Override
	public final void onSuccess(RequestParams params) {
		// A null or empty response, or one without passArray, ends silently: only the dialog is
		// hidden and no toast is shown.
		if (params != null && params.size() > 0) {
			Object[] passArray = (Object[]) params.get("passArray");
			if (passArray != null) {
				cardLBSDetailActivity.tracker.trackEvent("appointment_android", "select", "createcard_success_lbs", 1L);
				// cacheTemplates runs before the passes are converted into createdCards, matching
				// the order used by the scan flow.
				CardsActivity.cacheTemplates(params);
				CardsActivity.convertPasses(passArray, cardLBSDetailActivity.createdCards);

				Toast.makeText(cardLBSDetailActivity, "领取成功，快到首页去看看吧！",
						Toast.LENGTH_SHORT).show();
			}
		}
		this.cardLBSDetailActivity.progressDialog.hide();
	}

	@Override
	public final void onFailure(String message) {
		this.cardLBSDetailActivity.progressDialog.hide();
		Toast.makeText(this.cardLBSDetailActivity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final boolean isEnabled() {
		this.cardLBSDetailActivity.progressDialog.setMessage("正在领取...");
		this.cardLBSDetailActivity.progressDialog.show();
		return true;
	}
}
