/*
 * Dialog button handler that asks the activity's wxApi to open the WeChat app.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

final class OpenWeChatClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	OpenWeChatClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        activity.wxApi.openWXApp();
    }
}
