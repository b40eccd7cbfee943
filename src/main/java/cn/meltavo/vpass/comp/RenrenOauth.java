package cn.meltavo.vpass.comp;

import android.app.Activity;

import org.json.JSONObject;

import cn.meltavo.vpass.account.UserPrefs;

import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.util.Utility;

/** Renren sign-in and sharing, account slot 2, on the same OAuth flow as WeiboOauth. */
public final class RenrenOauth extends WeiboOauth {
	private static final String API = "https://api.renren.com/v2/";

	public RenrenOauth(Activity activity) {
		// Slot 2 keys this account's token and uid in UserPrefs.
		super(activity, 2);
	}

	@Override
	public String getTag() {
		return "Renren";
	}

	@Override
	public String getAppKey() {
		return "YOUR_RENREN_APP_KEY";
	}

	@Override
	public String getRedirectUrl() {
		return "http://www.callback.example/renren";
	}

	@Override
	public String getAuthorizeUrl() {
		return "https://graph.renren.com/oauth/authorize";
	}

	@Override
	public String getUid() {
		// A stored uid comes first; a uid fetched from the API is not stored here.
		String uid = UserPrefs.getInstance(activity).getUid(accountType);
		if (uid == null) {
			JSONObject user = getUserInfo();
			// Null when the reply has no id.
			uid = user == null ? null : user.optString("id", null);
		}
		return uid;
	}

	/** The signed-in user: id and name. */
	@Override
	public JSONObject getUserInfo() {
		try {
			// Renren's data sits under response; a reply without it throws and is reported through
			// onFailed.
			return new JSONObject(request(API + "user/login/get", new WeiboParameters(), "GET"))
					.getJSONObject("response");
		} catch (Exception e) {
			if (getListener() != null)
				getListener().onFailed(e.getMessage());
			return null;
		}
	}

	/** Uploads a PNG as a photo; returns its url, or null. */
	@Override
	public String uploadImage(byte[] png) {
		android.os.Bundle fields = new android.os.Bundle();
		// The token goes as a form field of the upload, since request() is not used here.
		fields.putString("access_token", accessToken);
		String result = Utility.uploadFile(API + "photo/upload", fields, "file", "share.png", "image/png", png);
		try {
			return result == null ? null : new JSONObject(result).getJSONObject("response").getJSONObject("images")
					.getString("url");
		} catch (Exception e) {
			return null;
		}
	}

	/** Puts a feed entry; true once Renren has it. */
	@Override
	public boolean share(WeiboParameters params) {
		// Without a token nothing is sent.
		if (params == null || accessToken == null)
			return false;
		try {
			// Success means only that the reply has a response member.
			return new JSONObject(request(API + "feed/put", params, "POST")).has("response");
		} catch (Exception e) {
			if (getListener() != null)
				getListener().onFailed(e.getMessage());
			return false;
		}
	}
}
