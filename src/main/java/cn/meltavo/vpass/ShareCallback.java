/*
 * Turns a share-info response into one share action for the current card, chosen by mode, which
 * has to be set before the request. Title, end time and address come from the response. Merchant
 * name and logo come from the current card's extras, under field names the response supplies.
 * Depending on mode it shares to WeChat, opens the Weibo share screen, composes an SMS or opens
 * the giving screen, and then hides the loading dialog.
 */
package cn.meltavo.vpass;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class ShareCallback implements TaskCallback {
	public int mode;
	final CardsActivity activity;
	
	ShareCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(RequestParams params) {
        String endTimeStr = params.getString("endTimeStr");
        String title = params.getString("title");
        String addressInfo = params.getString("addressInfo");
        // The response gives extras keys, not values: if mnameField is "shopName", the merchant
        // name is the card's "shopName" extra.
        String merchantName = activity.currentCard.extras.getString(params.getString("mnameField"));
        String logo = activity.currentCard.extras.getString(params.getString("logoField"));
        String url;
        // When the response has no url, a fixed site address is used instead.
        if (params.has("url"))
            url = params.getString("url");
        else
            url = "http://m.app.example";
        switch (mode) {
            // Modes -1 and -2 both share to WeChat and differ only in the last argument, which is
            // true for -2; giving is cleared first.
            case -2:
            case -1:
                activity.giving = false;
                activity.shareToWeixin(title, merchantName, addressInfo, url, logo, mode == -2);
                break;
            case 0:
            case 1:
            // Modes 0 to 2 are passed on as weiboType, and the result comes back under request
            // code 90.
            case 2: {
                Intent intent = new Intent(activity, WeiboShareActivity.class);
                intent.putExtra("weiboType", mode);
                intent.putExtra("endTimeStr", endTimeStr);
                intent.putExtra("title", title);
                intent.putExtra("addressInfo", addressInfo);
                intent.putExtra("mnameField", merchantName);
                intent.putExtra("logoField", logo);
                intent.putExtra("url", url);
                activity.startActivityForResult(intent, 90);
                break;
            }
            case 3: {
                // The text form depends on whether url is non-empty; both forms are filled with
                // the merchant name and title.
                String message;
                if (url != null && url.length() > 0)
                    message = String.format("分享 一张%s的%s电子券给你，领取方式：点击以下链接领取：%s  （示例卡包）",
                        merchantName, title, url);
                else
                    message = String.format("我有一张“%s”的“%s”电子券，你也想要吗？下载示例卡包就可以立马参与“%s”的活动获得他家的电子券哦！欢迎点击：http://m.app.example  （分享自示例卡包）",
                        merchantName, title, merchantName);
                Uri uri = Uri.parse("smsto:");
                // ACTION_SENDTO with an empty smsto: address opens a messaging app with sms_body
                // filled in and no recipient.
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                smsIntent.putExtra("sms_body", message);
                activity.startActivity(smsIntent);
                break;
            }
            case 4: {
                // Mode 4 opens GivenActivity with givenType 1 and the card id as "position", with
                // its result under request code 7. Any other mode only hides the dialog.
                Intent givenIntent = new Intent(activity, GivenActivity.class);
                givenIntent.putExtra("givenType", 1);
                givenIntent.putExtra("logoField", logo);
                givenIntent.putExtra("url", url);
                givenIntent.putExtra("position", activity.currentCard.cardId);
                activity.startActivityForResult(givenIntent, 7);
                break;
            }
            default:
                break;
        }
        activity.loadingDialog.hide();
    }

	@Override
	public final void onFailure(String message) {
        activity.loadingDialog.hide();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

	@Override
	public final boolean isEnabled() {
        activity.loadingDialog.setMessage(activity.getResources().getString(R.string.prompt_get_shareinfo));
        activity.loadingDialog.show();
        return true;
    }
}
