/*
 * Confirm-button handler that sends a "deletePass" request for the current card's id, with
 * deleteCallback handling the dialog and the result. currentCard has to be set when the button is
 * pressed.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;

final class DeletePassClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	DeletePassClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        RequestParams params = new RequestParams();
        params.put("passId", activity.currentCard.cardId);
        PassApi.execute(activity, params,
        		"deletePass", activity.deleteCallback);
    }
}
