/*
 * Callback for a card-delete request. isEnabled shows the loading dialog with the delete prompt
 * and lets the request run, and both outcomes hide the dialog again.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class DeleteCardCallback implements TaskCallback {
	final CardsActivity activity;
	
	DeleteCardCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(RequestParams q) {
		activity.loadingDialog.hide();
		// Success only sets pendingReload on resetUiCallback and calls showTopMenu(false); the
		// card list itself is not changed here.
		activity.resetUiCallback.pendingReload = true;
		activity.showTopMenu(false);
	}

	@Override
	public final void onFailure(String message) {
		activity.loadingDialog.hide();
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final boolean isEnabled() {
		activity.loadingDialog.setMessage(activity.getResources().getText(R.string.prompt_delete_card));
		activity.loadingDialog.show();
		return true;
	}
}
