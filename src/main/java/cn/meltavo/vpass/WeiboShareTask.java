/*
 * Sends the share text off the main thread for WeiboShareActivity to one of three share targets
 * chosen by weiboType. onPreExecute shows the progress dialog. doInBackground builds parameters
 * for that target and hands them to shareProvider.share, returning its Boolean. onPostExecute
 * dismisses the dialog, picks a success or failure message by processType, returns it to the
 * caller in the "toast" extra and finishes the activity.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import cn.meltavo.vpass.util.CommonUtils;

import com.weibo.sdk.android.WeiboParameters;

// 微博分享处理函数
final class WeiboShareTask extends AsyncTask {
	final WeiboShareActivity weiboShareActivity;

	WeiboShareTask(WeiboShareActivity weiboShareActivity) {
		this.weiboShareActivity = weiboShareActivity;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		// The field is read inside doInBackground, and the text is kept in shareText for the
		// parameter builders below.
		this.weiboShareActivity.shareText = this.weiboShareActivity.editText.getText().toString();
		Boolean result;
		// Only processType 90 sends anything; any other value returns FALSE without calling
		// shareProvider.
		switch (this.weiboShareActivity.processType) {
		case 90:
			WeiboParameters params = new WeiboParameters();
			switch (this.weiboShareActivity.weiboType) {
			// Case 0 sends the text as status, plus a saved picture file path as pic when logoUrl
			// is set and savePicToFile returns a path.
			case 0:
				this.weiboShareActivity.tracker.trackEvent("appointment_android", "select", "weibo_share_sina", 1L);
				params.add("status", this.weiboShareActivity.shareText);
				if (this.weiboShareActivity.logoUrl != null) {
					this.weiboShareActivity.picPath = this.weiboShareActivity.savePicToFile();
					if (this.weiboShareActivity.picPath != null)
						params.add("pic", this.weiboShareActivity.picPath);
				}
				break;
			// Case 1 builds a link card from shopName, title and addressInfo joined by "|", sends
			// the text as both comment and content, and attaches a picture the same way as case 0.
			case 1:
				this.weiboShareActivity.tracker.trackEvent("appointment_android", "select", "weibo_share_qq", 1L);

				params.add("title", this.weiboShareActivity.shopName);
				params.add("summary", String.format("%s|%s|%s",
						this.weiboShareActivity.shopName, this.weiboShareActivity.title,
						this.weiboShareActivity.addressInfo));
				params.add("url", "http://m.cardpass.example");

				params.add("comment", this.weiboShareActivity.shareText);
				params.add("site", "微护照");
				params.add("fromurl", "http://m.cardpass.example");

				params.add("content", this.weiboShareActivity.shareText);
				if (this.weiboShareActivity.logoUrl != null) {
					this.weiboShareActivity.picPath = this.weiboShareActivity.savePicToFile();
					if (this.weiboShareActivity.picPath != null)
						params.add("pic", this.weiboShareActivity.picPath);
				}
				break;
			// Case 2 uses the activity's url as the target when present, otherwise the fixed site
			// link. Instead of a local file, it uploads a PNG of the generated share bitmap and
			// sends the returned value as imageUrl.
			case 2:
				this.weiboShareActivity.tracker.trackEvent("appointment_android", "select", "weibo_share_renren", 1L);
				params.add("subtitle", this.weiboShareActivity.title);
				params.add("description", String.format("%s", this.weiboShareActivity.addressInfo));
				params.add("targetUrl", this.weiboShareActivity.url != null ? this.weiboShareActivity.url
						: "http://m.cardpass.example");
				params.add("message", this.weiboShareActivity.shareText);

				params.add("title", this.weiboShareActivity.shopName);
				params.add("actionName", "微护照");
				params.add("actionTargetUrl", "http://m.cardpass.example");
				if (this.weiboShareActivity.logoUrl != null) {
					this.weiboShareActivity.picPath = this.weiboShareActivity.shareProvider
							.uploadImage(CommonUtils.bitmapToPngBytes(WeiboShareActivity.createShareBitmap(
									this.weiboShareActivity, this.weiboShareActivity.logoUrl,
									this.weiboShareActivity.url)));
					if (this.weiboShareActivity.picPath != null)
						params.add("imageUrl", this.weiboShareActivity.picPath);
				}
				break;
			default:
				// An unknown weiboType passes null parameters to share.
				params = null;
				break;
			}
			result = this.weiboShareActivity.shareProvider.share(params);
			break;
		default:
			result = Boolean.FALSE;
			break;
		}
		return result;
	}

	@Override
	protected final void onCancelled() {
		this.weiboShareActivity.progressDialog.dismiss();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Unboxing needs a non-null Boolean from doInBackground.
		boolean successful = (Boolean) result;
		this.weiboShareActivity.progressDialog.dismiss();
		Intent data = new Intent();
		int msgId;
		switch (this.weiboShareActivity.processType) {
		case 90:
			// Each known processType maps to its own pair of success and failure strings.
			msgId = successful ? R.string.send_sucess : R.string.send_failed;
			break;
		case 91:
			msgId = successful ? R.string.repost_sucess : R.string.repost_failed;
			break;
		case 92:
			msgId = successful ? R.string.comment_sucess : R.string.comment_failed;
			break;
		default:
			msgId = 0;
			break;
		}
		data.putExtra("toast", this.weiboShareActivity.getString(msgId));
		// The caller reads the "toast" extra whatever the result code.
		this.weiboShareActivity.setResult(successful ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		this.weiboShareActivity.finish();
	}

	@Override
	protected final void onPreExecute() {
		this.weiboShareActivity.progressDialog.show();
	}
}
