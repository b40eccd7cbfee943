/*
 * OAuth login and posting against the QQ open graph endpoints, built on WeiboOauth with type 1,
 * which is also the UserPrefs key for the stored token and uid. handleRedirect parses the browser
 * redirect and passes the result to the auth listener. share() then posts text, or reads a local
 * picture and uploads it as multipart. Both paths and getUserInfo() first resolve the openid
 * through getUid(). Request failures mostly end as null or false, with messages passed to onFailed
 * when a listener is set.
 */
package cn.meltavo.vpass.comp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

import cn.meltavo.vpass.account.UserPrefs;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.util.Utility;

public final class QqShareAuth extends WeiboOauth {
	public String graphUrl = "https://graph.qq.com/";
	private String appId = "YOUR_QQ_APP_ID";
	private String redirectUrl = "http://www.callback.example";
	private String authUrl = "https://openmobile.qq.com/oauth2.0/m_authorize";
	private String platformName = "TencentQQ";
	/**
	 * Multipart field name for the picture, shared by uploadPicture and getImageFieldName.
	 */
	private String picField = "pic";

	public QqShareAuth(Activity activity) {
		super(activity, 1);
	}

	/**
	 * Reads the whole file into memory in 50 KB chunks, then posts it with the token, openid and
	 * app id to t/add_pic_t. It returns the raw response, or null if reading fails or no openid is
	 * found.
	 */
	private String uploadPicture(String path, String content) {
		String result = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		FileInputStream input = null;
		byte[] picture = null;
		try {
			input = new FileInputStream(path);
			byte[] buffer = new byte[1024 * 50];
			int length = 0;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			picture = output.toByteArray();
		} catch (Exception e) {
			if (getListener() != null) {
				getListener().onFailed(e.getMessage());
			}
		} finally {
			try {
				output.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}

		}
		// A read failure leaves picture null, so no upload is attempted.
		if (picture != null) {
			String openId = getUid();
			if (openId != null) {
				String url = graphUrl + "t/add_pic_t";
				Bundle bundle = new Bundle();
				bundle.putString("access_token", accessToken);
				bundle.putString("openid", openId);
				bundle.putString("oauth_consumer_key", appId);
				bundle.putString("content", content);
				// The file is always sent as newimage.png with type image/png, whatever its real
				// format.
				result = Utility.uploadFile(url, bundle, picField,
						"newimage.png", "image/png", picture);
			}
		}
		return result;
	}

	@Override
	protected final String getImageFieldName() {
		return this.picField;
	}

	@Override
	public final String getAuthorizeUrl() {
		return this.authUrl;
	}

	@Override
	public final boolean share(WeiboParameters params) {
		boolean status = false;
		// Validation errors are shown as toasts rather than reported to the listener.
		if (TextUtils.isEmpty(accessToken)) {
			Toast.makeText(activity, "token can not be null!",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (params == null) {
			Toast.makeText(activity, "weibo content can not be null!",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		String openId = getUid();
		if (openId != null) {
			try {
				String result;
				// A non-empty pic value selects the picture upload, which uses only the content
				// value; params is cleared afterwards.
				String picPath = params.getValue("pic");
				if (!TextUtils.isEmpty(picPath)) {
					String content = params.getValue("content");
					result = uploadPicture(picPath, content);
					params.clear();
				} else {
					// Text posts add the token, openid and app id to the caller's params before
					// posting to t/add_t.
					params.add("access_token", accessToken);
					params.add("openid", openId);
					params.add("oauth_consumer_key", appId);
					result = request(graphUrl + "t/add_t", params, "POST");
				}
				if (result != null) {
					JSONObject node = new JSONObject(result);
					// ret 0 means success; otherwise the server's msg goes to the listener.
					if (node.getInt("ret") == 0)
						status = true;
					else {
						if (getListener() != null) {
							getListener().onFailed(node.getString("msg"));
						}
					}

				}
			} catch (Exception e) {
				// Parse or network errors are only printed, leaving status false.
				e.printStackTrace();
			}
		}
		return status;
	}

	@Override
	public final boolean handleRedirect(String url) {
		if (url.startsWith(this.redirectUrl)) {
			// The implicit grant returns its values in the URL fragment, so everything after # is
			// parsed as a query string.
			int index = url.indexOf("#");
			if (index > 0) {
				url = url.substring(index + 1);
			}
			Bundle values = Utility.parseQuery(url);
			String error = values.getString("error");
			String errorCode = values.getString("error_code");
			// No error fields means success; access_denied is a cancel; other errors carry the
			// numeric error_code when present, else 0.
			if ((error == null) && (errorCode == null)) {
				getAuthListener().onComplete(values);
			} else if ("access_denied".equals(error)) {
				getAuthListener().onCancel();
			} else if (errorCode == null) {
				getAuthListener().onWeiboException(new WeiboException(error, 0));
			} else {
				getAuthListener().onWeiboException(
						new WeiboException(error, Integer.parseInt(errorCode)));
			}
			// Any URL under the redirect prefix is consumed whatever its outcome; other URLs
			// return false so callers handle them.
			return true;
		}
		return false;
	}

	@Override
	public final String getAppKey() {
		return this.appId;
	}

	/**
	 * The uid here is the QQ openid. A uid stored for slot 1 wins; otherwise it is
	 * fetched from oauth2.0/me, loading the stored token first if none is held.
	 */
	@Override
	public final String getUid() {
		String result = UserPrefs.getInstance(activity).getUid(1);
		if (null == result) {
			if (null == accessToken) {
				accessToken = UserPrefs.getInstance(activity).getToken(1);
			}
			WeiboParameters params = new WeiboParameters();
			try {
				result = request(graphUrl + "oauth2.0/me", params, "GET");
				if (result != null) {
					int i = result.indexOf("callback(");
					int j = result.lastIndexOf(")");
					if (i >= 0) {
						// skip the "callback( " prefix of the JSONP answer
						result = result.substring(i + 10, j);
					}
					JSONObject json = new JSONObject(result);
					result = json.getString("openid");
				}
			} catch (Exception e) {
				if (getListener() != null) {
					getListener().onFailed(e.getMessage());
				}
				// Any failure yields null, which makes share return false and getUserInfo return
				// null without sending their requests.
				result = null;
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public final JSONObject getUserInfo() {
		JSONObject result = null;
		String openId = getUid();
		if (openId != null) {
			WeiboParameters params = new WeiboParameters();
			params.add("access_token", accessToken);
			params.add("openid", openId);
			params.add("oauth_consumer_key", appId);
			try {
				String json = request(
						"https://openmobile.qq.com/user/get_simple_userinfo",
						params, "GET");
				if (json != null) {
					result = new JSONObject(json);
					// A non-zero ret becomes a null result after its msg is passed to the
					// listener.
					if (result.getInt("ret") != 0) {
						if (getListener() != null) {
							getListener().onFailed(result.getString("msg"));
						}
						result = null;
					}
				}
			} catch (Exception e) {
				if (getListener() != null) {
					getListener().onFailed(e.getMessage());
				}
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public final String getRedirectUrl() {
		return this.redirectUrl;
	}

	@Override
	public final String getTag() {
		return this.platformName;
	}

	@Override
	public final WeiboParameters getAuthParams() {
		// response_type token asks for the token in the redirect fragment that handleRedirect
		// parses.
		WeiboParameters params = new WeiboParameters();
		params.add("client_id", this.appId);
		params.add("response_type", "token");
		params.add("redirect_uri", this.redirectUrl);
		params.add("state", "test");
		params.add("display", "mobile");
		params.add("scope", "all");
		return params;
	}
}
