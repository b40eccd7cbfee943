/*
 * Dispatches taps on the welcome screen's three regions by view id: one shares with a photo, one
 * copies a fixed account id, and one opens the product site in a browser. Taps on any other view
 * do nothing.
 */
package cn.meltavo.vpass;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import cn.meltavo.vpass.util.CommonUtils;

final class WelcomeRegionClickListener implements android.view.View.OnClickListener {
	final CardsActivity activity;
	
	WelcomeRegionClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.wc_wb_click:
                activity.shareWithPhoto();
                break;
            case R.id.wc_wx_click:
                ClipboardManager clipboard = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The id is copied before the install check, so it is on the clipboard either way.
                // With WeChat installed, dialog 8 is shown instead of the copied toast.
                clipboard.setText("exampleapp0000000000");
                if (activity.wxApi.isWXAppInstalled()) {
                    activity.showDialog(8);
                } else {
                    Toast.makeText(activity, "微信号已复制到剪切板！", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.wc_vpass_click:
                CommonUtils.openInBrowser(activity, "http://www.app.example");
                break;
        }
    }
}
