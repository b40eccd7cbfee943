/*
 * Logs in with an account name and password. The login button checks both fields and posts them to
 * the login action, and LoginVPassCallback handles the server reply. A RESULT_OK from a child
 * screen is passed on to the caller and this screen closes.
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

public class LoginVPassActivity extends BaseActivity implements OnClickListener {
	private EditText usernameInput;
	private EditText passwordInput;
	private TaskCallback loginCallback = new LoginVPassCallback(this);
	ProgressDialog progressDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_login:
			String username = usernameInput.getText().toString();
			// The name is checked before the password, so only the first empty field is reported.
			// Neither value is trimmed, so a space counts as input.
			if(username != null && username.length() > 0) {
				String pwd = passwordInput.getText().toString();
				if(pwd != null && pwd.length() > 0) {
					RequestParams params = new RequestParams();
					params.put("loginname", username);
					params.put("password", pwd);
					PassApi.execute(this, params, "login", loginCallback);
				} else {
					Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请输入微护照账号名或手机号码！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_vpass);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		usernameInput = (EditText) findViewById(R.id.et_username);
		passwordInput = (EditText) findViewById(R.id.et_pwd);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在登录...");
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
	protected void onDestroy() {
		// The dialog always exists here because onCreate builds it, so it is dismissed without a
		// null check.
		progressDialog.dismiss();
		super.onDestroy();
	}
}
