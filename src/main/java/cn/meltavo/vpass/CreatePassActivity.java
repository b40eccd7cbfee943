/*
 * Hub for adding passes. The user can open the nearby list (request 1) or the camera scanner
 * (request 0, login required). A logged-in user also sees a QR code built from ZenvaVanManager's
 * extra info. The manager is initialized in onCreate with CreatePassCallback and verify data made
 * from the user id and stored token, and it receives onNewIntent, onResume and onPause. Child
 * results merge into createdCards and the refresh flag, and finishWithResult resets the manager
 * and returns them with RESULT_OK.
 */
package cn.meltavo.vpass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class CreatePassActivity extends BaseActivity implements View.OnClickListener {
	ZenvaVanManager qrManager;
	ArrayList createdCards;
	private boolean needRefresh;
	Tracker tracker;
	private ImageView qrView;
	private VerifyListener qrCallback;
	/**
	 * True when the passes arrived through the nearby list; sent back as "fromeLBS".
	 */
	private boolean fromLbs;
	{
		this.createdCards = new ArrayList();
		this.fromLbs = false;
		this.qrCallback = new CreatePassCallback(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The refresh flag is read from any returning child, even a canceled one, and once true it
		// stays true.
		if (!this.needRefresh) {
			this.needRefresh = data == null ? false : data.getBooleanExtra("isRefrush", false);
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A scan closes this screen only when it created at least one pass; an empty result
			// leaves the user here.
			case 0:
				ArrayList list = data.getParcelableArrayListExtra("createCardList");
				if (list != null && list.size() > 0) {
					this.createdCards.addAll(list);
					this.finishWithResult();
				}
				break;
			// The nearby list closes this screen on any OK result, even one with no passes.
			case 1:
				list = data.getParcelableArrayListExtra("createCardList");
				if (list != null && list.size() > 0) {
					this.createdCards.addAll(list);
				}
				this.fromLbs = (data == null ? false : data.getBooleanExtra("fromeLBS", false));
				this.finishWithResult();
				break;
			case 8:
				this.needRefresh = true;
			}
		}
	}

	final void finishWithResult() {
		// The manager is reset before leaving. The result is RESULT_OK with all three extras even
		// when createdCards is empty, and the exit uses the dialog_exit animation.
		this.qrManager.reset();
		Intent data = new Intent();
		data.putExtra("isRefrush", this.needRefresh);
		data.putExtra("createCardList", this.createdCards);
		data.putExtra("fromeLBS", this.fromLbs);
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(0, R.anim.dialog_exit);
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_return:
			finishWithResult();
			return;
		case R.id.ll_nearby:
			intent = new Intent(this, CardsLBSActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_code:
			// Scanning requires login; opening the nearby list does not.
			if (!CardsActivity.checkLogin(this)) {
				return;
			}
			intent = new Intent(this, CameraActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.createpass);
		findViewById(R.id.ll_nearby).setOnClickListener(this);
		findViewById(R.id.ll_code).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		View stampArea = findViewById(R.id.ll_stamp_area);
		this.qrView = (ImageView) this.findViewById(R.id.iv_stamp_code);
		this.qrManager = ZenvaVanManager.getInstance();
		UserPrefs prefs = UserPrefs.getInstance(this);
		this.qrManager.init(this, this.qrCallback, prefs.isTestServer());
		// The stored token bytes are read through the static getter and passed to the manager with
		// the user id.
		byte[] token = UserPrefs.getBytes("userToken");
		User user = prefs.getUser();
		String userId = null;
		if (user != null) {
			userId = user.userId;
			stampArea.setVisibility(View.VISIBLE);
			// The label is "userid:" followed by the id, e.g. "userid:42" for user 42; with no
			// user, the stamp area and QR code stay unset.
			this.qrManager.setVerifyData(String.format("userid:%s", userId), token, userId);
			String qrinfo = this.qrManager.getExtraInfo();
			if (qrinfo != null) {
				// the QR code is drawn as a square half the screen wide
				Display display = getWindowManager().getDefaultDisplay();
				int dWidth = display.getWidth();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.qrView.getLayoutParams();
				if (params == null) {
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				// For example, a 720 px wide display gives a 360 by 360 px view and a bitmap of
				// the same size.
				params.width = (dWidth / 2);
				params.height = params.width;
				this.qrView.setLayoutParams(params);
				Bitmap bmp = CommonUtils.createQrCode(qrinfo, params.width, params.width);
				this.qrView.setBackgroundDrawable(new BitmapDrawable(bmp));
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		this.qrManager.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.qrManager.onPause(this);
	}

	@Override
	protected void onResume() {
		// The manager resumes before super.onResume and pauses after super.onPause.
		this.qrManager.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
