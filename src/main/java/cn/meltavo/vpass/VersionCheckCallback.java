/*
 * Compares the server's latest version code with the installed one and offers an update when the
 * app is older. A response without "code" is ignored, and tips defaults to null and forceFlag to 0
 * when they are absent. Failures are only logged.
 */
package cn.meltavo.vpass;

import android.content.pm.PackageManager;
import android.util.Log;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class VersionCheckCallback implements TaskCallback {
	final CardsActivity activity;
	
	VersionCheckCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(RequestParams result) {
        if (!result.has("code"))
            return;
        int latestVersionCode = result.getInt("code");
        String name = result.getString("name");
        String url = result.getString("url");
        String tips;
        if (result.has("tips"))
            tips = result.getString("tips");
        else
            tips = null;
        int forceFlag;
        if (result.has("forceFlag"))
            forceFlag = result.getInt("forceFlag");
        else
            forceFlag = 0;
        try {
            // The installed package is looked up by this class's Java package name, so the lookup
            // works only when that name is the application's package name.
            android.content.pm.PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_CONFIGURATIONS);
            // Example: installed 12 and server 13 shows the dialog; an equal or higher installed
            // code, or a finishing activity, shows nothing.
            if (packageInfo.versionCode < latestVersionCode && !activity.isFinishing())
                activity.showUpdateDialog(name, url, tips, forceFlag);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

	@Override
	public final boolean isEnabled() {
        return true;
    }

	@Override
	public final void onFailure(String message) {
        Log.d("checkVersion", message);
    }
}
