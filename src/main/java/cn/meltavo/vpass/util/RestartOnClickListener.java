/*
 * Handles the warning dialog's confirm button with the same sign-out as the cancel path: the saved
 * user and the local store are cleared, the splash activity is launched, and the calling activity
 * is finished, so either way of closing the dialog ends the session.
 */
package cn.meltavo.vpass.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.SplashActivity;
import cn.meltavo.vpass.account.UserPrefs;

final class RestartOnClickListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	RestartOnClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {

		UserPrefs.getInstance(activity).clearUser();
		AppInitializer.clearLocalStore();
		Intent intent = new Intent(activity, SplashActivity.class);
		// The existing splash instance is reused and the activities above it are removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();

	}
}
