/*
 * Entry screen that lets the user pick a login method and then waits for its result. Each button
 * starts a login activity with request code 6 and records a tracking label. The three social
 * buttons all open WeiboBindActivity and differ only in the weiboType extra: 0, 1 or 2. On
 * RESULT_OK, onActivityResult either opens CardsActivity or, when started with fromSet, returns
 * isRefrush to its caller; either way this screen then closes.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class LoginActivity extends BaseActivity implements OnClickListener {
	private boolean fromSet;
	private Tracker tracker;
	private String trackLabel;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mobile:
			startActivityForResult(new Intent(this, LoginMobileActivity.class), 6);
			// The label is read later in onActivityResult, so each branch that starts a login must
			// set it.
			trackLabel = "login_mobile";
			break;
		case R.id.btn_vpass:
			startActivityForResult(new Intent(this, LoginVPassActivity.class), 6);
			trackLabel = "login_vpass";
			break;
		case R.id.btn_xlweibo:
			Intent intent = new Intent(this, WeiboBindActivity.class);
			intent.putExtra("fromLogin", true);
			intent.putExtra("weiboType", 0);
			startActivityForResult(intent, 6);
			trackLabel = "login_weibo";
			break;
		case R.id.btn_qq:
			intent = new Intent(this, WeiboBindActivity.class);
			intent.putExtra("fromLogin", true);
			intent.putExtra("weiboType", 1);
			startActivityForResult(intent, 6);
			trackLabel = "login_qq";
			break;
		case R.id.btn_rr:
			intent = new Intent(this, WeiboBindActivity.class);
			intent.putExtra("fromLogin", true);
			intent.putExtra("weiboType", 2);
			startActivityForResult(intent, 6);
			trackLabel = "login_renren";
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		findViewById(R.id.btn_mobile).setOnClickListener(this);
		findViewById(R.id.btn_xlweibo).setOnClickListener(this);
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_rr).setOnClickListener(this);
		findViewById(R.id.btn_vpass).setOnClickListener(this);
		fromSet = getIntent().getBooleanExtra("fromSet", false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is not checked, so an OK result from any child counts. A cancelled
		// login leaves this screen open for another try.
		if(resultCode == Activity.RESULT_OK) {
				if(!fromSet) {
					// tracker is assigned in onStart, which has already run by the time a result
					// is delivered.
					tracker.trackEvent("appointment_android", "select", trackLabel, 1L);
					startActivity(new Intent(this, CardsActivity.class));
					overridePendingTransition(R.anim.close_enter_right, R.anim.close_exit_right);
				} else {
					Intent result = new Intent();
					result.putExtra("isRefrush", true); 
					setResult(RESULT_OK, result);
				}
				finish();
		}
		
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
