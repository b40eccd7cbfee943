/*
 * Runs once the activity reports it is ready, and resets CardsActivity's input flow, card
 * controller and process panel to their starting look. Two flags request extra work:
 * pendingDismiss returns to the card list and pendingReload deletes the current card. Both flags
 * are false again after each run.
 */
package cn.meltavo.vpass;

import android.graphics.Color;
import android.view.View;

import cn.meltavo.vpass.comp.ReadyCallback;

final class ResetUiCallback implements ReadyCallback {
	boolean pendingDismiss;
	boolean pendingReload;
	final CardsActivity activity;

	ResetUiCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReady() {
		this.activity.inputFlow.reset();
		this.activity.cardController.reset();
		if (this.pendingDismiss) {
			this.activity.resetToList();
		}
		if (this.pendingReload) {
			this.activity.deleteCurrentCard();
			this.pendingReload = false;
		}
		this.pendingDismiss = false;
		this.activity.resetInput();
		this.activity.clearPinInput();
		this.activity.procPromptText.setTextColor(Color.WHITE);
		this.activity.procOkButton.setText("确定");
		this.activity.procCloseButton.setVisibility(View.GONE);
	}
}
