package cn.meltavo.vpass;

import android.content.pm.PackageManager;
import android.util.Log;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class VersionCheckCallback implements TaskCallback {
	final CardsActivity activity;
	
	VersionCheckCallback(CardsActivity cardsactivity) {
		activity = cardsactivity;
	}

	@Override
	public final void onSuccess(RequestParams requestparams) {
        // Without a code there is nothing to compare, so no dialog is shown.
        if (!requestparams.has("code"))
            return;
        int latestVersionCode = requestparams.getInt("code");
        String name = requestparams.getString("name");
        String url = requestparams.getString("url");
        String tips;
        // tips defaults to null and forceFlag to 0 when absent.
        if (requestparams.has("tips"))
            tips = requestparams.getString("tips");
        else
            tips = null;
        int forceFlag;
        if (requestparams.has("forceFlag"))
            forceFlag = requestparams.getInt("forceFlag");
        else
            forceFlag = 0;
        try {
            // Looked up by this class's Java package name. Installed 12 with server 13 shows the
            // dialog; equal or higher does not.
            android.content.pm.PackageInfo packageinfo = activity.getPackageManager().getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_CONFIGURATIONS);
            // Skipped while the activity is finishing, so no dialog is raised on a closing screen.
            if (packageinfo.versionCode < latestVersionCode && !activity.isFinishing())
                activity.showUpdateDialog(name, url, tips, forceFlag);
        } catch (android.content.pm.PackageManager.NameNotFoundException namenotfoundexception) {
            namenotfoundexception.printStackTrace();
        }
    }

	@Override
	public final boolean isEnabled() {
        return true;
    }

	@Override
	public final void onFailure(String s) {
        // Errors are only logged. The user sees nothing.
        Log.d("checkVersion", s);
    }
}
