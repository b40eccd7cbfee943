/*
 * Lists the user's phone number and their Sina Weibo, QQ and Renren bindings. Each platform button
 * either opens WeiboBindActivity to bind or unbinds at once. Platforms use the indexes 0, 1 and 2
 * everywhere: in the uid fields, the UserPrefs lookups, the weiboType extra and pendingWeiboType.
 * onCreate and onResume copy the stored uids into the fields and call refreshBindingState, which
 * sets the labels and may null a field. onClick then picks bind or unbind from those fields. A
 * newly bound account appears because onResume re-reads UserPrefs, not through onActivityResult.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.QqShareAuth;
import cn.meltavo.vpass.comp.RenrenOauth;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.comp.WeiboAuthHelper;
import cn.meltavo.vpass.comp.WeiboOauth;
import cn.meltavo.vpass.vo.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class ThirdAccountActivity extends BaseActivity implements View.OnClickListener {
	
	private Button mobileButton;
	private TextView mobileText;
	private Button sinaButton;
	private Button qqButton;
	private Button renrenButton;
	
	private TextView sinaText;
	private TextView qqText;
	private TextView renrenText;
	
	private WeiboAuthHelper sinaBinder;
	private WeiboAuthHelper qqBinder;
	private WeiboAuthHelper renrenBinder;
	
	private Tracker tracker;
	
	private String sinaUid=null;
	private String qqUid = null;
	private String renrenUid = null;
	
	ProgressDialog progressDialog;
	
	/**
	 * Platform index that unbindWeibo acts on (0 Sina, 1 QQ, 2 Renren), with -1 meaning none.
	 * onClick sets it just before calling unbindWeibo.
	 */
	int pendingWeiboType = -1;
	/**
	 * Logs the unbind event, drops the in-memory uid and the helper's session for the pending
	 * platform, clears its stored account in UserPrefs, then redraws the labels. If the value is
	 * outside 0 to 2, no case runs and no toast is shown.
	 */
	final void unbindWeibo() {
		String message = null;
		switch(pendingWeiboType) {
		case 0:
			tracker.trackView("page_weibo_bind");
			tracker.trackEvent("appointment_android", "select", 
					"weibo_unbind_sina", 1L);
			sinaUid=null;
			sinaBinder.clearSession();
			message = "解绑成功！";
			break;
		case 1:
			tracker.trackView("page_weibo_bind");
			tracker.trackEvent("appointment_android", "select", 
					"weibo_unbind_qq", 1L);
			qqUid=null;
			qqBinder.clearSession();
			message = "解绑成功！";
			break;
		case 2:
			tracker.trackView("page_weibo_bind");
			tracker.trackEvent("appointment_android", "select", 
					"weibo_unbind_renren", 1L);
			renrenUid=null;
			renrenBinder.clearSession();
			message = "解绑成功！";
			break;
			
		}
		
		UserPrefs.getInstance(this).clearAccount(pendingWeiboType);
		refreshBindingState();
		
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		// Reset so that a later unbind acts only on a type that onClick sets again.
		pendingWeiboType = -1;
	}
	
	// 清除待解绑的账号类型
	static void clearPendingWeiboType(ThirdAccountActivity activity) {
		activity.pendingWeiboType = -1;
	}
	
	private TaskCallback bindListener = new ThirdAccountCallback(this);
	
	/**
	 * A platform counts as bound only when both its uid field and its stored screen name are
	 * non-null. Otherwise the field is set to null, so the next click on that button opens the
	 * bind screen instead of unbinding.
	 */
	private void refreshBindingState() {
		UserPrefs userPrefs = UserPrefs.getInstance(this);
		
		boolean isSinaBind = sinaUid!=null && userPrefs.getScreenName(0)!=null;
		
		if(isSinaBind) {
			sinaButton.setText("解绑");
			sinaText.setText(userPrefs.getScreenName(0));
		} else {
			sinaButton.setText("绑定");
			sinaText.setText("新浪微博");
			sinaUid = null;
		}
	
		
		boolean isQqBind = qqUid!=null && userPrefs.getScreenName(1)!=null;
		if (isQqBind) {
			qqButton.setText("解绑");
			qqText.setText(userPrefs.getScreenName(1));
		} else {
			qqButton.setText("绑定");
			qqText.setText("QQ");
			qqUid = null;
		}
		
		boolean isRrBind = renrenUid!=null && userPrefs.getScreenName(2)!=null;
		if (isRrBind) {
			renrenButton.setText("解绑");
			renrenText.setText(userPrefs.getScreenName(2));
		} else {
			renrenButton.setText("绑定");
			renrenText.setText("人人");
			renrenUid = null;
		}
		
		// The mobile row keeps the first three characters and everything from index 7 on, so
		// 13800001234 shows as 138****1234 with a change label. An empty number shows the
		// placeholder and a bind label.
		User user = userPrefs.getUser();
		if (user.mobileNo.length() > 0) {
			String maskingStr = String.format("%s****%s", user.mobileNo.substring(0, 3), user.mobileNo.substring(7));
			mobileText.setText(maskingStr);
			mobileButton.setText("更换");
		} else {
			mobileText.setText("手机号码");
			mobileButton.setText("绑定");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.thirdacount);

		mobileButton = (Button)findViewById(R.id.btn_mobile);
		mobileButton.setOnClickListener(this);
		
		findViewById(R.id.btn_xlweibo).setOnClickListener(this);
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_rr).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		
		mobileText = (TextView)findViewById(R.id.tv_mobile);
		sinaText = (TextView)findViewById(R.id.tv_xlweibo);
		qqText = (TextView)findViewById(R.id.tv_qq);
		renrenText = (TextView)findViewById(R.id.tv_rr);
		
	
		sinaButton = (Button)findViewById(R.id.btn_xlweibo);
		qqButton = (Button)findViewById(R.id.btn_qq);
		renrenButton = (Button)findViewById(R.id.btn_rr);
		
		
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		User user = UserPrefs.getInstance(this).getUser();
		// The heading changes only when a Sina uid is stored.
		if (UserPrefs.getInstance(this).getUid(0) != null) {
			tvTitle.setText("第三方账号绑定");
		}
		
		UserPrefs userPrefs =UserPrefs.getInstance(this);
		sinaUid= userPrefs.getUid(0);
		qqUid = userPrefs.getUid(1);
		renrenUid = userPrefs.getUid(2);
		refreshBindingState();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在解绑...");
		
		// These helpers are kept so that unbindWeibo can clear each platform's session.
		sinaBinder = new WeiboOauth(this);
		qqBinder = new QqShareAuth(this);
		renrenBinder = new RenrenOauth(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		// Re-reads the uids each time the screen returns to the front, so an account saved while
		// WeiboBindActivity was open now shows as bound.
		UserPrefs userPrefs = UserPrefs.getInstance(this);
		sinaUid = userPrefs.getUid(0);
		qqUid = userPrefs.getUid(1);
		renrenUid = userPrefs.getUid(2);
		refreshBindingState();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		 EasyTracker.getInstance().activityStart(this);
		 // The tracker is fetched here; unbindWeibo relies on it being set by the time a click
		 // arrives.
		 tracker = EasyTracker.getTracker();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.ll_mobile:
		case R.id.btn_mobile:
			Intent bindMobile = new Intent(this, LoginMobileActivity.class);
			startActivity(bindMobile);
			
			
			break;
		case R.id.btn_xlweibo:
		case R.id.ll_xlweibo:
			// A null uid means bind, which starts WeiboBindActivity with this platform's weiboType
			// and request code 6. Otherwise the account is unbound immediately, with no
			// confirmation.
			if (sinaUid == null) {
				Intent bindWeibo = new Intent(this, WeiboBindActivity.class);
				bindWeibo.putExtra("weiboType", 0);
				startActivityForResult(bindWeibo, 6);
			} else {
				pendingWeiboType = 0;
				unbindWeibo();
			}
			break;
		case R.id.btn_qq:
		case R.id.ll_qq:
			if (qqUid == null) {
				Intent bindWeibo = new Intent(this, WeiboBindActivity.class);
				bindWeibo.putExtra("weiboType", 1);
				startActivityForResult(bindWeibo, 6);
			} else {
				pendingWeiboType = 1;
				unbindWeibo();
			}
			break;
		case R.id.btn_rr:
		case R.id.ll_rr:
			if (renrenUid == null) {
				Intent bindWeibo = new Intent(this, WeiboBindActivity.class);
				bindWeibo.putExtra("weiboType", 2);
				startActivityForResult(bindWeibo, 6);
			} else {
				pendingWeiboType = 2;
				unbindWeibo();
			}
			break;
		}
		
	}

	@Override
	protected void onStop() {
		 super.onStop();      
		 EasyTracker.getInstance().activityStop(this);
	}
	
}
