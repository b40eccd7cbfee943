package cn.meltavo.vpass.comp;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

import cn.meltavo.net.http.HttpConfig;
import cn.meltavo.vpass.account.UserPrefs;

import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.util.Utility;

/**
 * Sina Weibo sign-in and sharing, account slot 0: the implicit OAuth flow in a WebView, then the
 * Weibo API with the token. QqShareAuth builds the QQ flow on it.
 */
public class WeiboOauth extends WeiboAuthHelper {
	private static final String API = "https://api.weibo.com/";

	public WeiboOauth(Activity activity) {
		// Slot 0; subclasses pass their own slot to the other constructor.
		this(activity, 0);
	}

	public WeiboOauth(Activity activity, int accountType) {
		super(activity, accountType);
	}

	@Override
	public String getTag() {
		return "SinaWeibo";
	}

	@Override
	public String getAppKey() {
		return "YOUR_SINA_APP_KEY";
	}

	@Override
	public String getRedirectUrl() {
		return "http://www.callback.example/sina";
	}

	/** The authorize page. */
	@Override
	public String getAuthorizeUrl() {
		return API + "oauth2/authorize";
	}

	/**
	 * The multipart field name of the picture in share; subclasses may rename it.
	 */
	protected String getImageFieldName() {
		return "pic";
	}

	public WeiboParameters getAuthParams() {
		WeiboParameters params = new WeiboParameters();
		params.add("client_id", getAppKey());
		// A token response type puts the token in the redirect itself, which handleRedirect reads;
		// no code exchange follows.
		params.add("response_type", "token");
		params.add("redirect_uri", getRedirectUrl());
		params.add("display", "mobile");
		return params;
	}

	/** Loads the authorize page; its redirect back carries the token to handleRedirect. */
	@Override
	public void attachWebView(WebView webView) {
		// Must come before SdkAuthListener's CookieSyncManager.getInstance(), which needs an
		// instance to exist.
		CookieSyncManager.createInstance(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect url itself.
				return handleRedirect(url);
			}
		});
		webView.loadUrl(getAuthorizeUrl() + "?" + query(getAuthParams()));
	}

	/** Forgets the held token and the sign-in page's cookies, so the next binding signs in anew. */
	@Override
	public void clearSession() {
		weiboClient.accessToken = null;
		accessToken = null;
		// Clears every WebView cookie the app has, not only this service's.
		CookieManager.getInstance().removeAllCookie();
	}

	/** Takes the token from a redirect to getRedirectUrl(); other urls load as usual. */
	public boolean handleRedirect(String url) {
		// A prefix match: any url starting with the redirect url counts.
		if (!url.startsWith(getRedirectUrl()))
			return false;
		// The later of # and ? wins, so for cb?a=1#access_token=x only access_token=x is parsed;
		// with neither, no values are parsed.
		int mark = Math.max(url.indexOf('#'), url.indexOf('?'));
		android.os.Bundle values = Utility.parseQuery(mark >= 0 ? url.substring(mark + 1) : "");
		String error = values.getString("error");
		// No error param counts as success even without a token; SdkAuthListener then checks
		// validity.
		if (error == null) {
			// Stored before onComplete so getUid finds it without an API call.
			if (values.getString("uid") != null)
				UserPrefs.getInstance(activity).setUid(accountType, values.getString("uid"));
			getAuthListener().onComplete(values);
		} else if ("access_denied".equals(error)) {
			getAuthListener().onCancel();
		} else {
			getAuthListener().onError(new WeiboDialogError(error, 0, values.getString("error_description")));
		}
		// Every redirect is consumed, whatever its outcome.
		return true;
	}

	/**
	 * Keys and values are encoded as UTF-8 and a null value becomes empty, e.g. a=1&b=.
	 */
	static String query(WeiboParameters params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.values.entrySet()) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			// Java requires UTF-8 support, so encoding cannot fail here.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}

	/** Sends params by GET or as a POST form; returns the reply's body. */
	protected String request(String url, WeiboParameters params, String method) throws IOException {
		// The token is added only when the caller has not set access_token.
		if (accessToken != null && params.getValue("access_token") == null)
			params.add("access_token", accessToken);
		String query = query(params);
		boolean get = "GET".equals(method);
		// GET sends the query in the url; other methods send it as the form body.
		HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
		// 20 seconds each to connect and to read.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod(method);
		if (!get) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		// From status 400 on, the error stream is read and its body becomes the IOException
		// message that callers pass to onFailed.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		// A missing stream gives an empty body.
		String body = in == null ? "" : new String(HttpConfig.readBytes(in, conn.getContentLength()), "UTF-8");
		if (conn.getResponseCode() >= 400)
			throw new IOException(body);
		return body;
	}

	/** The user's Weibo uid: the stored one, or asked of the API. */
	@Override
	public String getUid() {
		String uid = UserPrefs.getInstance(activity).getUid(accountType);
		// Only the uid from the redirect is stored; one fetched here is fetched again on the next
		// call.
		if (uid == null) {
			try {
				uid = new JSONObject(request(API + "2/account/get_uid.json", new WeiboParameters(), "GET"))
						.getString("uid");
			} catch (Exception e) {
				if (getListener() != null)
					getListener().onFailed(e.getMessage());
			}
		}
		return uid;
	}

	/** The user's profile, with screen_name. */
	@Override
	public JSONObject getUserInfo() {
		String uid = getUid();
		if (uid == null)
			return null;
		WeiboParameters params = new WeiboParameters();
		params.add("uid", uid);
		try {
			return new JSONObject(request(API + "2/users/show.json", params, "GET"));
		} catch (Exception e) {
			if (getListener() != null)
				getListener().onFailed(e.getMessage());
			return null;
		}
	}

	/** Posts a status, with the picture at "pic" when given; true once Weibo has it. */
	@Override
	public boolean share(WeiboParameters params) {
		if (params == null || accessToken == null)
			return false;
		try {
			String pic = params.getValue("pic");
			String result;
			// An empty pic counts as none and posts text only.
			if (pic != null && pic.length() > 0) {
				android.os.Bundle fields = new android.os.Bundle();
				fields.putString("access_token", accessToken);
				fields.putString("status", params.getValue("status"));
				// The whole file is read into memory before the upload.
				result = Utility.uploadFile(API + "2/statuses/upload.json", fields, getImageFieldName(),
						"share.png", "image/png", readFile(pic));
			} else {
				result = request(API + "2/statuses/update.json", params, "POST");
			}
			// Success means the reply has an id; a null upload result counts as failure.
			return result != null && new JSONObject(result).has("id");
		} catch (Exception e) {
			if (getListener() != null)
				getListener().onFailed(e.getMessage());
			return false;
		}
	}

	/**
	 * The stream is closed even when reading fails.
	 */
	static byte[] readFile(String path) throws IOException {
		java.io.FileInputStream in = new java.io.FileInputStream(path);
		try {
			return HttpConfig.readBytes(in, 0);
		} finally {
			in.close();
		}
	}

	/** Follows the account with this screen name; true on success. */
	@Override
	public boolean follow(String screenName) {
		WeiboParameters params = new WeiboParameters();
		params.add("screen_name", screenName);
		try {
			return new JSONObject(request(API + "2/friendships/create.json", params, "POST")).has("id");
		} catch (Exception e) {
			// Failures here return false without reaching the listener.
			return false;
		}
	}
}
