/*
 * Fills the card detail view from a query result: isEnabled shows the detail spinner before the
 * request, and onSuccess or onFailure hide it again. On success the terms text, the merchant block
 * and the branch list are filled from the result's "detail", "merchant" and "subs" entries.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class CardQueryCallback implements TaskCallback {
	private final CardsActivity activity;

	CardQueryCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isEnabled() {
		activity.detailProgressView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onSuccess(RequestParams result) {
		activity.detailProgressView.setVisibility(View.GONE);
		// A null result only hides the spinner, and the previous detail stays on screen.
		if (result == null) {
			return;
		}
		String contents = result.getString("detail");
		activity.termsView.setText(contents);
		// merchant
		RequestParams merchantRp = (RequestParams) result.get("merchant");
		// Without an "address" entry, distanceTo is given null.
		RequestParams addrRp = merchantRp.has("address")?(RequestParams) merchantRp.get("address") : null;
		activity.merchantLayout.bindItem(merchantRp, activity.merchantLayout,
				activity.merchantLayout.distanceTo(addrRp));

		// branches
		Object[] subs = result.has("subs") ? (Object[]) result
				.get("subs") : null;
		if (subs != null) {
			activity.branchLayout.setVisibility(View.VISIBLE);
			activity.branchLayout.setMerchants(subs);
		} else {
			activity.branchLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onFailure(String message) {
		activity.detailProgressView.setVisibility(View.GONE);
		Toast.makeText(
				activity,
				message,
				Toast.LENGTH_SHORT).show();
	}
}
