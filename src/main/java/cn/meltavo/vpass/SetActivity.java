/*
 * Settings screen whose rows open sub-screens, most of them only after CardsActivity.checkLogin
 * agrees. The exit button raises a confirmation dialog whose positive button goes to
 * SetDialogConfirmListener. unbindAndExit logs the user out and clears the stored user.
 * closeActivity returns either an exit flag or a refresh flag to the caller. onResume redraws the
 * user name and version on every resume, so changes made in sub-screens show up.
 */
package cn.meltavo.vpass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.vo.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class SetActivity extends BaseActivity implements View.OnClickListener {

	TextView usernameView;
	
	/**
	 * Uses tracker, which is only set in onStart. It records the click and success events, blanks
	 * the shown name, logs out with no callback, drops the stored user and closes with the exit
	 * flag.
	 */
	static void unbindAndExit(SetActivity activity) {
		activity.tracker.trackEvent("appointment_android", "click", "click_unbind", 1L);
		activity.usernameView.setText("");
		activity.isRefresh = false;
		activity.tracker.trackEvent("appointment_android", "select", "unbind_success", 1L);
		PassApi.logout(activity, null);
		UserPrefs.getInstance(activity).clearUser();
		activity.closeActivity(true);
	}
	
	/**
	 * Exactly one extra is set: "isExit" when leaving the account, otherwise "isRefrush" carrying
	 * the current isRefresh.
	 */
	final void closeActivity(boolean exitFlag) {
		Intent data = new Intent();
		if(exitFlag) {
			data.putExtra("isExit", exitFlag);
		}
		else {
			data.putExtra("isRefrush", isRefresh);
		}
		
		this.setResult(RESULT_OK, data);
		finish();		
		overridePendingTransition(R.anim.open_enter_left, R.anim.open_exit_left);
	}

	boolean isRefresh = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Overwritten on every result: only an OK result for request code 8 sets it, and any other
		// result clears it again.
		isRefresh = (requestCode == 8 && resultCode == RESULT_OK);
	}
	
	
	@Override
	public void onBackPressed() {
		closeActivity(false);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_return:
			closeActivity(false);
			break;
		case R.id.ll_upateuser:
			if(CardsActivity.checkLogin(this)) {
				startActivity(new Intent(this, AddUserInfoActivity.class));
			}
			break;
		case R.id.ll_account:
			if(CardsActivity.checkLogin(this)) {
				startActivity(new Intent(this, AccountActivity.class));
			}
			break;
		case R.id.ll_pin:
			if(CardsActivity.checkLogin(this)) {
				startActivity(new Intent(this, SetPinActivity.class));
			}
			break;
		case R.id.ll_thirdaccount:
			if(CardsActivity.checkLogin(this)) {
				startActivity(new Intent(this, ThirdAccountActivity.class));
			}
			break;
		// The records screen is the only row here that opens without a login check.
		case R.id.ll_record:
			startActivity(new Intent(this, RecordsActivity.class));
			break;
		case R.id.ll_feedback:
			if(CardsActivity.checkLogin(this)) {
				startActivity(new Intent(this, FeedbackActivity.class));
			}
			break;
		case R.id.btn_exit:
			// The button's id doubles as the dialog id that onCreateDialog matches.
			showDialog(R.id.btn_exit);
			break;
		}
	}
	
	private View exitView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.ll_upateuser).setOnClickListener(this);
		findViewById(R.id.ll_feedback).setOnClickListener(this);
		findViewById(R.id.ll_pin).setOnClickListener(this);
		exitView = findViewById(R.id.btn_exit);
		exitView.setOnClickListener(this);
		findViewById(R.id.ll_record).setOnClickListener(this);
		findViewById(R.id.ll_thirdaccount).setOnClickListener(this);
		findViewById(R.id.ll_account).setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在登出");
	}

	private ProgressDialog progressDialog;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog dialog;
		switch(id) {
		case R.id.btn_exit:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle("提示")
				.setMessage("您确定要退出吗？")
				.setPositiveButton("确定", new SetDialogConfirmListener(this))  
				.setNegativeButton("取消", null).create();
			return dialog;
		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		User user =  UserPrefs.getInstance(this).getUser();
		TextView versionView = (TextView)findViewById(R.id.tv_version);
		// Used when the package lookup fails.
		String version = "1.0";
		try {
			version = getPackageManager().getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		// A test-environment marker is appended when UserPrefs points at the test server.
		versionView.setText(String.format("微护照%s版%s", version, UserPrefs.getInstance(this).isTestServer() ? ("(测试环境)") : ""));
		usernameView = (TextView) findViewById(R.id.tv_username);
		// Without a user the exit button is hidden with INVISIBLE, so it keeps its space in the
		// layout.
		if(user != null) {
			usernameView.setText(user.userName);
			exitView.setVisibility(View.VISIBLE);
		}else {
			exitView.setVisibility(View.INVISIBLE);
			usernameView.setText("");
		}
	}
	
	Tracker tracker;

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
