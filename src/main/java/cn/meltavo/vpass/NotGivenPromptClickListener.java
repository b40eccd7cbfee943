/*
 * Dialog button handler that stores the "notGivenPrompt" flag as true in UserPrefs. The
 * preferences instance is fetched first, and then the static setter is called.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

import cn.meltavo.vpass.account.UserPrefs;

final class NotGivenPromptClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	NotGivenPromptClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        UserPrefs.getInstance(activity);
        UserPrefs.setBoolean("notGivenPrompt", true);
    }
}
