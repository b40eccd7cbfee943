/*
 * Collects a display name and a gender and submits them through the profile update API. onCreate
 * fills the form from the stored user and pre-selects a gender when the stored value is one of the
 * two recognised strings. Tapping either half of the male/female segment swaps the background
 * images and records the choice in gender. The OK button requires a non-blank name, then sends
 * name, gender and the fixed birthday with AddUserInfoCallback and logs an analytics event.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.vo.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class AddUserInfoActivity extends BaseActivity implements View.OnClickListener {

	private ImageView maleIcon;
	private ImageView femaleIcon;
	private RelativeLayout maleLayout;
	private RelativeLayout femaleLayout;
	private EditText usernameInput;
	User user;
	ProgressDialog progressDialog;
	/**
	 * Stays empty unless a stored gender matches or the user taps a segment; in that untouched
	 * case the empty string is what gets sent.
	 */
	String gender = "";
	String username = "";
	/**
	 * Never changed in this class, so every submission carries this default birthday.
	 */
	String birthday = "1980-1-1";
	private Tracker tracker;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_return:
				// Leaving by the return button still reports RESULT_OK to the caller.
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.rl_male:
				femaleLayout.setBackgroundResource(R.drawable.right_normal);
				maleLayout.setBackgroundResource(R.drawable.left_touch);
				maleIcon.setBackgroundResource(R.drawable.select_hook);
				femaleIcon.setBackgroundResource(R.drawable.female);
				gender = "男";
				break;
			case R.id.rl_female:
				femaleLayout.setBackgroundResource(R.drawable.right_touch);
				maleLayout.setBackgroundResource(R.drawable.left_normal);
				maleIcon.setBackgroundResource(R.drawable.male);
				femaleIcon.setBackgroundResource(R.drawable.select_hook);
				gender = "女";
				break;
			case R.id.btn_ok:
				username = usernameInput.getText().toString();
				// Whitespace-only names are refused, but the untrimmed text is what gets
				// submitted.
				if(username == null || username.trim().length() == 0){
					Toast.makeText(this, "请输入用户名称！", Toast.LENGTH_SHORT).show();
					return;
				}
				PassApi.updateUserProfile(this, username, gender, birthday, null, new AddUserInfoCallback(this));
				// tracker was set in onStart, which runs before any click can arrive.
				tracker.trackEvent("appointment_android", "select", "submit_userinfo", 1L);
				break;
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adduserinfo);

		findViewById(R.id.btn_return).setOnClickListener(this);

		user = UserPrefs.getInstance(this).getUser();


		usernameInput = (EditText) findViewById(R.id.et_username);
		maleLayout = (RelativeLayout) findViewById(R.id.rl_male);
		femaleLayout = (RelativeLayout) findViewById(R.id.rl_female);
		femaleIcon = (ImageView) findViewById(R.id.iv_female_select);
		maleIcon = (ImageView) findViewById(R.id.iv_male_select);

		usernameInput.setText(user.userName);
		
		// Makes the same image changes as the click cases; any other non-empty stored value leaves
		// both segments unselected and gender empty.
		if (user.gender.length() > 0) {
			if (user.gender.equals("男")) {
				femaleLayout.setBackgroundResource(R.drawable.right_normal);
				maleLayout.setBackgroundResource(R.drawable.left_touch);
				maleIcon.setBackgroundResource(R.drawable.select_hook);
				femaleIcon.setBackgroundResource(R.drawable.female);
				gender = "男";
			} else if (user.gender.equals("女")) {
				femaleLayout.setBackgroundResource(R.drawable.right_touch);
				maleLayout.setBackgroundResource(R.drawable.left_normal);
				maleIcon.setBackgroundResource(R.drawable.male);
				femaleIcon.setBackgroundResource(R.drawable.select_hook);
				gender = "女";
			}
		}

		TextView mobileView = (TextView) findViewById(R.id.tv_mobile);
		mobileView.setText(String.format("手机号码：%s", user.mobileNo));

		findViewById(R.id.btn_ok).setOnClickListener(this);
		usernameInput.setOnClickListener(this);
		maleLayout.setOnClickListener(this);
		femaleLayout.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交更新用户信息...");

	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog does not outlive the window.
		progressDialog.dismiss();
		super.onDestroy();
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
