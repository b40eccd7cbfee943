/*
 * Dialog button handler that opens the account's profile in the Weibo app through a view intent on
 * its own scheme when that package is installed. Otherwise it opens the mobile profile page in a
 * browser. Both paths name the account by nickname.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.meltavo.vpass.util.CommonUtils;

final class WeiboFollowClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	
	WeiboFollowClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
        if (CommonUtils.isPackageInstalled(activity, "com.sina.weibo")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("sinaweibo://userinfo?nick=exampleapp示例卡包"));
            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
        } else {
            CommonUtils.openInBrowser(activity, "http://weibo.cn/qr/userinfo?nick=exampleapp示例卡包");
        }
    }
}
