/*
 * Follows a Weibo account in the background. onPreExecute shows the loading dialog and creates the
 * WeiboOauth helper on the UI thread, and doInBackground calls follow with the first name.
 * onPostExecute hides the dialog, then shows dialog 7 on success or a failure toast otherwise.
 */
package cn.meltavo.vpass;

import android.os.AsyncTask;
import android.widget.Toast;

import cn.meltavo.vpass.comp.WeiboAuthHelper;
import cn.meltavo.vpass.comp.WeiboOauth;

final class FollowWeiboTask extends AsyncTask<String, Object, Boolean>  {

	final CardsActivity activity;
	/**
	 * Created in onPreExecute, so it is ready before doInBackground runs.
	 */
	WeiboAuthHelper service;

	FollowWeiboTask(final CardsActivity activity) {
		this.activity = activity;
	}
	
	@Override
    protected final void onPreExecute() {
        activity.loadingDialog.setMessage("提交关注微博...");
        activity.loadingDialog.show();
        service = new WeiboOauth(activity);
    }
    
	@Override
    protected final Boolean doInBackground(String[] screenNames) {
    	// Only the first name is used. Executing with no arguments throws.
    	return service.follow(screenNames[0]);
    }
    
	@Override
    protected final void onPostExecute(Boolean followed) {
        activity.loadingDialog.hide();
        if (followed)
            activity.showDialog(7);
        else
            Toast.makeText(activity, "关注失败！", Toast.LENGTH_SHORT).show();
    }
    
}
