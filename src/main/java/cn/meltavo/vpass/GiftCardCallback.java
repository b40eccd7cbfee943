/*
 * Used by CardsActivity to share its current card as a gift. isEnabled shows the loading dialog.
 * onSuccess reads the title, address and url from the reply, and takes the shop name and logo from
 * the current card's extras. It marks the activity as giving, then acts according to the mode
 * field and hides the dialog in every case.
 */
package cn.meltavo.vpass;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

/**
 * Fetches gift-card info for the current card, then sends it to WeChat or by SMS, depending on
 * mode.
 */
final class GiftCardCallback implements TaskCallback {
	int mode;
	final CardsActivity activity;

	GiftCardCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.loadingDialog.setMessage(this.activity.getResources()
				.getString(R.string.prompt_get_giveninfo));
		this.activity.loadingDialog.show();
		return true;
	}

	@Override
	public final void onFailure(String message) {
		this.activity.loadingDialog.hide();
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onSuccess(RequestParams data) {
		data.getString("endTimeStr");
		String title = data.getString("title");
		String addressInfo = data.getString("addressInfo");
		// mnameField and logoField hold key names, not values. The shop name and logo are
		// therefore looked up in the card's own extras.
		String shopName = this.activity.currentCard.extras.getString(data.getString("mnameField"));
		String shopLogo = this.activity.currentCard.extras.getString(data
				.getString("logoField"));
		// Without a url key a fixed default link is used. The fallback SMS text below is chosen
		// only when the url is empty or null.
		String giveUrl = data.has("url") ? data.getString("url")
				: "http://m.coupons.example";
		this.activity.giving = true;
		// Only -1 (WeChat) and 3 (SMS) act; any other mode only hides the dialog.
		switch (mode) {
		case -1: {
			this.activity.shareToWeixin(title, shopName,
					addressInfo, giveUrl, shopLogo, false);
			break;
		}
		case 3:
			String message;
			if (giveUrl == null || giveUrl.length() <= 0) {
				message = String
						.format("我有一张“%s”的“%s”电子券，你也想要吗？下载微护照就可以立马参与“%s”的活动获得他家的电子券哦！欢迎点击：http://m.coupons.example  （分享自微护照）",
								shopName, title, shopName);
			} else {
				message = String
						.format("赠送一张 %s的%s电子券给你， 领取方式：点击以下链接领取：%s （微护照）",
								shopName, title, giveUrl);
			}

			// shareUrl keeps the link on the activity. The SMS composer then opens for a result
			// under request code 11, with the message prefilled through the sms_body extra.
			this.activity.shareUrl = giveUrl;
			Uri uri = Uri.parse("smsto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", message);
			activity.startActivityForResult(intent, 11);
			break;
		default:
			break;
		}
		this.activity.loadingDialog.hide();
	}
}
