/*
 * Dialog button handler that opens SetPinActivity with "fromCards" set and request code 10, so its
 * outcome comes back to the activity under that code.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;
import android.content.Intent;

final class SetPinClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	SetPinClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        Intent intent = new Intent(activity, SetPinActivity.class);
        intent.putExtra("fromCards", true);
        activity.startActivityForResult(intent, 10);
    }
}
