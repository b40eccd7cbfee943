/*
 * Handles cancelling the warning dialog by signing the user out: the saved user and the local
 * store are cleared, the splash activity is started with the activities above it cleared, and the
 * calling activity is finished.
 */
package cn.meltavo.vpass.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.SplashActivity;
import cn.meltavo.vpass.account.UserPrefs;

final class RestartOnCancelListener implements DialogInterface.OnCancelListener {
	private final Activity activity;
	
	RestartOnCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		
		UserPrefs.getInstance(activity).clearUser();
		AppInitializer.clearLocalStore();
		Intent intent = new Intent(activity, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
