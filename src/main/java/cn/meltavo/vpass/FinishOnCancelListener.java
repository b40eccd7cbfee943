/*
 * Closes CardsActivity whenever the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	final CardsActivity activity;
	
	FinishOnCancelListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
        activity.finish();
    }
}
