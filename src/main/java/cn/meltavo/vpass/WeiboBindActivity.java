/*
 * Runs the sign-in for one platform, chosen by the weiboType extra (0 Sina Weibo, 1 QQ, 2 Renren),
 * inside an embedded WebView. It returns RESULT_OK with weiboType, or RESULT_CANCELED, to its
 * caller. onCreate builds the matching auth helper with authListener; for Sina and QQ it wraps the
 * helper in an SSO object whose authorize() starts at once, while Renren's helper drives the
 * WebView itself. saveBoundAccount stores the screenName and openUid fields in UserPrefs under
 * weiboType, and onStop clears the WebView cookies.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.QqShareAuth;
import cn.meltavo.vpass.comp.RenrenOauth;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.comp.WeiboAuthHelper;
import cn.meltavo.vpass.comp.WeiboOauth;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.weibo.sdk.android.auth.SsoAuth;
import com.weibo.sdk.android.auth.QzoneSsoAuth;
import com.weibo.sdk.android.auth.SsoBinding;

public class WeiboBindActivity extends BaseActivity implements View.OnClickListener {
	
	
	private WebView webView = null;
	boolean alreadyBound = false;
	boolean fromLogin = false;
	private SsoAuth weiboAuth;
	boolean onlyShare;
	String screenName;
	String openUid;

	int weiboType;
	
	WeiboAuthHelper bindHelper;
	
	ProgressDialog progressDialog;
	
	Tracker tracker;
	
	/**
	 * Both arrays are indexed by weiboType, so their order must stay Sina, QQ, Renren.
	 */
	String[] platformNames = {"sinaweibo", "qq", "renren"}; 
	String[] successMessages = {"绑定成功！", "绑定成功！", "绑定成功！"};
	
	private WeiboBindAuthCallback authListener = new WeiboBindAuthCallback(this);
	
	TaskCallback bindListener = new WeiboBindCallback(this);
	
	// 保存当前平台的授权信息
	static void saveBoundAccount(WeiboBindActivity activity) {
		UserPrefs userPrefs = UserPrefs.getInstance(activity);
		userPrefs.setScreenName(activity.weiboType, activity.screenName);
		userPrefs.setUid(activity.weiboType, activity.openUid);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				// The profile screen answers RESULT_OK with no Intent.
				if (data == null)
					data = new Intent();
				// Adding weiboType lets the caller tell which platform's flow finished.
				data.putExtra("weiboType", weiboType);
			    setResult(RESULT_OK, data);
			    finish();
			}
		} else {
			// Any other request code belongs to the SSO flow. For Renren, weiboAuth is never set,
			// so nothing is forwarded.
			if(weiboAuth!= null)
				weiboAuth.handleActivityResult(requestCode, resultCode, data); 
		}
		
	}
	
	
	@Override
	public void onBackPressed()
	{
	  if (webView != null)
	  {
	    webView.stopLoading();
	  }
	  setResult(RESULT_CANCELED);
	  super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
	  if (webView != null)
	  {
	    webView.stopLoading();
	  }
	  setResult(RESULT_CANCELED);
	  finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.weibo_bind);
		
		webView = (WebView)this.findViewById(R.id.wv_login);
		
		// With no cache, each visit loads the sign-in pages fresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		alreadyBound = UserPrefs.getInstance(this).getUser()!=null;
		fromLogin = getIntent().getBooleanExtra("fromLogin", false);
		onlyShare = getIntent().getBooleanExtra("onlyShare", false);
		// If the extra is missing, this falls back to 0, Sina Weibo.
		weiboType = getIntent().getIntExtra("weiboType", 0);
		
		
		// onlyShare overrides fromLogin. For example, weiboType 1 with neither flag gives the
		// title QQ账号绑定, and with either flag it gives QQ账号登录.
		String bindTitle = fromLogin ? "登录" : "绑定";
		if (onlyShare) {
			bindTitle = "登录";
		}
		
		webView.setVisibility(View.VISIBLE);
		webView.clearView();
		webView.clearFocus();
		
		TextView title = (TextView)findViewById(R.id.tv_bindtitle);
		
		switch (weiboType) {
		case 0:
			title.setText(String.format("微博%s", bindTitle));
			bindHelper = new WeiboOauth(this);
			bindHelper.setListener(authListener);
			
			weiboAuth = new SsoBinding(this, ((WeiboOauth)bindHelper), webView);
			weiboAuth.authorize();
			break;
		case 1:
			title.setText(String.format("QQ账号%s", bindTitle));
			bindHelper = new QqShareAuth(this);
			bindHelper.setListener(authListener);
			
			weiboAuth = new QzoneSsoAuth(this, ((QqShareAuth)bindHelper), webView);
			weiboAuth.authorize();
			break;
		case 2:
			title.setText(String.format("人人账号%s", bindTitle));
			bindHelper = new RenrenOauth(this);
			bindHelper.setListener(authListener);
			// Renren has no SSO object, so weiboAuth stays null and the helper loads its own pages
			// in the WebView.
			bindHelper.attachWebView(webView);
			break;
		}
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在绑定...");
		
		findViewById(R.id.btn_return).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		if (progressDialog!=null) {
			progressDialog.dismiss();
		}
		
		if (webView != null)
		{
		  webView.destroy();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}
	
	@Override
	protected void onStop() {
		// Removes every WebView cookie of the app, so a later authorization starts without the
		// previous sign-in cookies.
		CookieManager.getInstance().removeAllCookie();
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
	
	


}
