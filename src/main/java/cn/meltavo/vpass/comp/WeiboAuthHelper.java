/*
 * Base for a sign-in helper tied to one account type. Its constructor restores any saved token
 * into an SDK client, and SdkAuthListener is handed to the SDK through getAuthListener. On cancel
 * or an SDK exception it clears the saved token and tells the registered WeiboAuthCallback.
 * Subclasses supply the app key, URLs, tag, and the sharing and user-info calls.
 */
package cn.meltavo.vpass.comp;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

import cn.meltavo.vpass.account.UserPrefs;

import org.json.JSONObject;

public abstract class WeiboAuthHelper{
    private WeiboAuthCallback listener;
    /**
     * One instance per helper, returned by each call to getAuthListener.
     */
    private final WeiboAuthListener weiboListener = new SdkAuthListener(this);
	
	/**
	 * These fields are package-private because SdkAuthListener reads and writes them directly.
	 */
	Weibo weiboClient;
	
	Activity activity;
	int accountType;
	String accessToken;
	String expiresIn;
	
	protected final void onCancel() {
        UserPrefs.getInstance(activity).setToken(accountType, null);
        
        if(this.listener != null){
        	this.listener.onCancelled();
        }
       
        Log.d(this.getTag(), "onCancel!!");
    }
	
	public abstract String getTag();
	
	public abstract void attachWebView(WebView webView);
	
	public abstract void clearSession();
    
    public final void setListener(WeiboAuthCallback listener) {
        this.listener = listener;
    }
    
    /**
     * True only when a token is saved in preferences and the SDK client holds a token object that
     * is still valid.
     */
    public final boolean isSessionValid() {
    	return UserPrefs.getInstance(activity).getToken(this.accountType) != null && this.weiboClient != null && this.weiboClient.accessToken != null && this.weiboClient.accessToken.isSessionValid(); 
    }
	
    public abstract String getUid();

    public abstract String getRedirectUrl();

    public abstract String getAuthorizeUrl();
    
    public abstract String getAppKey();
    
    public abstract boolean share(WeiboParameters params);

    /**
     * The default uploads nothing and returns null unless a subclass overrides it.
     */
    public String uploadImage(byte[] png) {
        return null;
    }
    
    public boolean follow(String screenName) {
    	return false;
    }
    
    public abstract JSONObject getUserInfo();
    
	public WeiboAuthHelper(Activity activity, int accountType) {
		this.activity = activity;
		this.accountType = accountType;
		accessToken = UserPrefs.getInstance(activity).getToken(this.accountType);
		expiresIn = UserPrefs.getInstance(activity).getExpiresIn(this.accountType);		

		// The abstract getters run here from the base constructor, so subclass overrides must not
		// rely on subclass fields, which are not yet set.
		this.weiboClient = new Weibo(this.getAppKey(), this.getRedirectUrl(), this.getAuthorizeUrl());
		
		// A saved token is wrapped with its saved expiry only when the client holds none, so
		// isSessionValid can pass without signing in again.
		if (accessToken != null && weiboClient.accessToken == null) {
			Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(
					accessToken, expiresIn);
			weiboClient.accessToken = oauth2AccessToken;
		}
	}
    
    protected final void onWeiboException(WeiboException weiboException) {
        // Like onCancel, this clears the saved token before telling the listener, but it reports
        // onError instead of onCancelled.
        UserPrefs.getInstance(this.activity).setToken(this.accountType, null);        
        if(this.listener != null){
        	this.listener.onError(weiboException.getMessage());
        }
        weiboException.printStackTrace();
    }
    
    public final WeiboAuthListener getAuthListener(){
    	return this.weiboListener;
    }	
    
    public final WeiboAuthCallback getListener() {
    	return this.listener;
    }
}
