/*
 * Lets a user whose stored account has no login name set one together with a password, and
 * otherwise just shows the current login name. onCreate reads the stored user once to decide
 * first-time setup and which of two layouts to show, and onResume re-reads it for the account
 * label. The save button checks the three inputs in a fixed order, stopping with a toast at the
 * first failure. Only after every check passes does it send one request, whose result goes to
 * saveCallback.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * 更新账户信息界面
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate from whether the stored login name is empty; while it is false, the save
	 * button does nothing.
	 */
	boolean isFirstSetup = false;

	EditText accountInput, pwdInput;
	private EditText pwdAgainInput;
	ProgressDialog progressDialog;
	Tracker tracker;
	/**
	 * The first character must be a letter, followed by 5 to 19 characters from the bracketed
	 * class, so 6 to 20 in all; e.g. "abc_12" matches and "1abcde" does not.
	 */
	String loginNamePattern = "^[a-zA-Z]([[a-zA-Z0-9]|_|-]){5,19}";// 字母数字_-组成，大小写字母开头
	String loginName;
	View strengthIcon;
	/**
	 * Four drawables at positions 0 to 3; this class itself never reads them or strengthIcon.
	 */
	int[] strengthIcons = { R.drawable.pwd_strength0,
			R.drawable.pwd_strength1, R.drawable.pwd_strength2,
			R.drawable.pwd_strength3 };
	private TextWatcher pwdWatcher = new PasswordStrengthWatcher(this);

	private TaskCallback saveCallback = new AccountCallback(this);
	private TextView accountLabel;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_modify_pwd:
		    startActivity(new Intent(AccountActivity.this, AccountPwdActivity.class));
			break;
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_save:
			if (isFirstSetup) {
				loginName = accountInput.getText().toString();
				String pwd = pwdInput.getText().toString();
				String pwdAgain = pwdAgainInput.getText().toString();
				// Length is counted on the trimmed text, so "  abcd  " (4 after trimming) is
				// refused; loginName is cleared so a rejected name is not kept.
				if (loginName == null || loginName.trim().length() < 6) {
					loginName = null;
					Toast.makeText(this, "账号名字符数不足6位，请重新输入！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// matches() tests the untrimmed text against the whole pattern, so a name with
				// surrounding spaces that passed the length check still fails here.
				if (!loginName.matches(loginNamePattern)) {
					loginName = null;
					Toast.makeText(this, "请输入正确的账号名！", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (pwd == null || pwd.trim().length() <= 0) {
					Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (pwd.trim().length() < 6) {
					Toast.makeText(this, "密码不足6位，请重新设置！", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (pwdAgain == null || pwdAgain.trim().length() <= 0) {
					Toast.makeText(this, "请输入确认密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Compares the untrimmed strings, so "secret1" and "secret1 " differ even though
				// both passed the trimmed checks.
				if (!pwd.equals(pwdAgain)) {
					Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				RequestParams params = new RequestParams();
				if (loginName != null) {
					params.put("loginname", loginName);
				}
				if (pwd != null) {
					params.put("password", pwd);
				}
				// The password is sent exactly as typed, not trimmed.
				PassApi.execute(this, params, "setLoginnameAndPassword",
						this.saveCallback);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);

		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.ll_modify_pwd).setOnClickListener(this);

		User user = UserPrefs.getInstance(this).getUser();
		// 第一次设置账户信息
		isFirstSetup = user.loginName.length() <= 0;
		if (isFirstSetup) {
			findViewById(R.id.ll_first).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_second).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ll_first).setVisibility(View.GONE);
			findViewById(R.id.ll_second).setVisibility(View.VISIBLE);
		}

		strengthIcon = findViewById(R.id.iv_pwd_strength);

		accountLabel = (TextView) findViewById(R.id.tv_account);
		accountInput = (EditText) findViewById(R.id.et_account);
		pwdInput = (EditText) findViewById(R.id.et_pwd);
		pwdInput.addTextChangedListener(pwdWatcher);
		pwdInput.setOnFocusChangeListener(new PasswordFocusListener(this));
		pwdAgainInput = (EditText) findViewById(R.id.et_pwd_again);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");
		accountInput
				.setOnFocusChangeListener(new AccountNameFocusListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume so the label follows the stored user after returning from another
		// screen.
		User user = UserPrefs.getInstance(this).getUser();
		accountLabel.setText(String.format("微护照账号：%s", user.loginName));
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
