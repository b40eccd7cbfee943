/*
 * Reacts to share authorization results for WeiboShareActivity. Cancel, complete and error are
 * ignored; only onFailed reports, logging the message under the WeiboShareActivity tag and showing
 * it as a toast.
 */
package cn.meltavo.vpass;

import android.util.Log;
import android.widget.Toast;

import cn.meltavo.vpass.comp.WeiboAuthCallback;

// 微博回调函数，失败时提示错误信息
final class WeiboShareCallback implements WeiboAuthCallback {
	final WeiboShareActivity weiboShareActivity;
	WeiboShareCallback(WeiboShareActivity weiboShareActivity) {
		this.weiboShareActivity = weiboShareActivity;
	}

	@Override
	public final void onCancelled() {
	}

	@Override
	public final void onComplete() {
	}

	@Override
	public final void onError(String paramString) {
	}

	@Override
	public final void onFailed(String paramString) {
		Log.d("WeiboShareActivity", paramString);
		Toast.makeText(this.weiboShareActivity, paramString, Toast.LENGTH_SHORT).show();
	}
}
