/*
 * Changes the signed-in user's password. The save button checks the old, new and confirmation
 * inputs in a fixed order and stops with a toast at the first failure. Only then does it send a
 * "changePassword" request, whose outcome goes to saveCallback. The new-password field carries a
 * strength watcher and a length focus listener, both built with this activity.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class AccountPwdActivity extends BaseActivity implements View.OnClickListener {

	ProgressDialog progressDialog;
	EditText newPwdInput;
	private EditText oldPwdInput, confirmPwdInput;
	Tracker tracker;

	private TaskCallback saveCallback = new AccountPwdCallback(this);
	View strengthIcon;
	private TextWatcher pwdWatcher = new AccountPwdStrengthWatcher(this);
	/**
	 * Four drawables at positions 0 to 3; this class itself never reads them or strengthIcon.
	 */
	int[] strengthIcons = { R.drawable.pwd_strength0,
			R.drawable.pwd_strength1, R.drawable.pwd_strength2,
			R.drawable.pwd_strength3 };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_save:
			String newPwd = newPwdInput.getText().toString();
			String confirmPwd = confirmPwdInput.getText().toString();
			String oldPwd = oldPwdInput.getText().toString();

			if (oldPwd == null || oldPwd.trim().length() <= 0) {
				Toast.makeText(this, "请输入旧密码！", Toast.LENGTH_SHORT).show();
				return;
			}

			if (newPwd == null || newPwd.trim().length() <= 0) {
				Toast.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
				return;
			}

			// The trimmed length is checked but the untrimmed text is sent; "ab 12 " trims to 5
			// characters and is refused.
			if (newPwd.trim().length() < 6) {
				Toast.makeText(this, "密码不足6位，请重新设置！", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (confirmPwd == null || confirmPwd.trim().length() <= 0) {
				Toast.makeText(this, "请输入确认新密码！", Toast.LENGTH_SHORT).show();
				return;
			}

			// Runs before the confirmation match, so with old "abc123" and both new fields
			// "abc123" the user sees the same-as-old message.
			if (newPwd.equals(oldPwd)) {
				Toast.makeText(this, "您输入的密码与旧密码一致，请重新输入！",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (!newPwd.equals(confirmPwd)) {// 新密码和确认新密码必须一致
				Toast.makeText(this, "新密码与确认新密码不一致！", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Both passwords go out exactly as typed, under the keys oldPassword and password.
			RequestParams params = new RequestParams();
			params.put("oldPassword", oldPwd);
			params.put("password", newPwd);
			PassApi.execute(this, params, "changePassword", saveCallback);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_pwd);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		newPwdInput = (EditText) findViewById(R.id.et_pwd);
		confirmPwdInput = (EditText) findViewById(R.id.et_pwd_again);
		oldPwdInput = (EditText) findViewById(R.id.et_pwd_old);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");
		newPwdInput.addTextChangedListener(pwdWatcher);
		strengthIcon = findViewById(R.id.iv_pwd_strength);
		newPwdInput
				.setOnFocusChangeListener(new PasswordLengthFocusListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog does not stay attached once the activity is gone.
		progressDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getInstance().getTracker();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
