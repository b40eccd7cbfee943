/*
 * Checks an SMS verification code for the stored user's mobile number. onCreate asks the server
 * for a code for that number as soon as the screen opens, and the next button sends the typed code
 * to checkVerifyCode. Replies go to the callback objects built from this activity, and the
 * package-visible fields are open to other classes in this package. Dialog 0 offers two buttons
 * after the check.
 */
package cn.meltavo.vpass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import cn.meltavo.vpass.vo.User;

public class ForgetPwdActivity extends BaseActivity implements OnClickListener {
	private EditText verifyCodeInput;
	ProgressDialog progressDialog;
	boolean fromCards = false;
	private TaskCallback userCallback = new SendCodeCallback(this);
	private TaskCallback verifyCallback = new VerifyCodeCallback(this);
	TaskCallback sendCallback = new ResetPasswordCallback(this);
	String verifyCode;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_next:
			// Stored in the field rather than a local, so the value that was sent stays reachable
			// from this package. The trim check refuses whitespace-only input, but the untrimmed
			// text is what gets sent.
			verifyCode = verifyCodeInput.getText().toString();
			if (verifyCode != null && verifyCode.trim().length() > 0) {
				String mobile = UserPrefs.getInstance(this).getUser().mobileNo;
				RequestParams params = new RequestParams();
				params.put("mobile", mobile);
				params.put("verifyCode", verifyCode);
				PassApi.execute(this, params, "checkVerifyCode", verifyCallback);
			} else {
				Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpwd);
		verifyCodeInput = (EditText) findViewById(R.id.et_verifycode);
		findViewById(R.id.btn_next).setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");

		// Without a stored user there is no number to send a code to, so the screen closes. The
		// return listener and fromCards are set only on the other path. The dialog is built above,
		// so onDestroy still has one to dismiss.
		User user = UserPrefs.getInstance(this).getUser();
		if (user == null) {
			finish();
		} else {
			findViewById(R.id.btn_return).setOnClickListener(this);
			PassApi.getVerifyCode(this, user.mobileNo, "false", userCallback);
			if (getIntent() != null) {
				fromCards = getIntent().getBooleanExtra("fromCards", false);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("验证码正确！").setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("重置密码", new ResendCodeListener(this))
					.setNegativeButton("继续使用", new CancelResetListener(this)).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}


}
