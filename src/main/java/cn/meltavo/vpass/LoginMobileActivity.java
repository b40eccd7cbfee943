/*
 * Logs in with a mobile number and an SMS code in two steps. The code button asks the server to
 * send a code to the typed number, and the next button sends the number and code to
 * loginWithMobileSMS through LoginMobileCallback. Both steps refuse a number that
 * CommonUtils.isMobileNumber rejects. A RESULT_OK from a child screen is passed up unchanged and
 * this screen closes, so its caller sees the login as finished.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.util.CommonUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class LoginMobileActivity extends BaseActivity implements OnClickListener {
	private EditText codeInput;
	private TaskCallback verifyCallback = new LoginMobileCallback(this);
	ProgressDialog progressDialog;
	EditText mobileInput;
	private Tracker tracker;
	String title = "登录";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_next:
			boolean isValidate = true;
			String mobile = mobileInput.getText().toString();
			String verifyCode = codeInput.getText().toString();
			// The code is checked only once the number is valid, so at most one toast appears.
			// isValidate stays true only if both checks pass.
			if(mobile != null && mobile.length() > 0 && CommonUtils.isMobileNumber(mobile)) {
				if(verifyCode == null || verifyCode.length() <= 0) {
					isValidate = false;
					Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
				}
			} else {
				isValidate = false;
				Toast.makeText(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
			}
			
			if(isValidate) {
				RequestParams params = new RequestParams();
				params.put("mobile", mobile);
				params.put("verifyCode", verifyCode);
				PassApi.execute(this, params, "loginWithMobileSMS", verifyCallback);
				// tracker is set in onStart, so it exists by the time a click arrives.
				tracker.trackView("page_bind");
				tracker.trackEvent("appointment_android", "select",
						"submit_bind_user", 1L);
			}
			
			break;
		case R.id.btn_code:
			mobile = mobileInput.getText().toString();
			//调试用，切换服务器
			if(mobile != null && mobile.trim().equals("......")) {
				UserPrefs pref = UserPrefs.getInstance(this);
				pref.toggleTestServer();
				Toast.makeText(this, String.format("已经切换到%s环境！", pref.isTestServer() ? "测试" : "正式"), Toast.LENGTH_SHORT).show();
				return;
			} 
			
			if(mobile != null && mobile.length() > 0 && CommonUtils.isMobileNumber(mobile)) {
				// A new MobileLoginCallback is built for each request, unlike the login callback,
				// which is held in a field.
				PassApi.getVerifyCode(this, mobile, "false", new MobileLoginCallback(this));
			} else {
				Toast.makeText(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_mobile);
		mobileInput = (EditText) findViewById(R.id.et_mobileno);
		codeInput = (EditText) findViewById(R.id.et_code);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_code).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		
		progressDialog = new ProgressDialog(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker = EasyTracker.getTracker();
	}
	
	@Override
	protected void onDestroy() {
		// No null check is needed, because onCreate always builds the dialog.
		progressDialog.dismiss();
		super.onDestroy();
	}

}
