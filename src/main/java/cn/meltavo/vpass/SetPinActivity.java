/*
 * Turns a numeric PIN lock on or off and changes the PIN, all through a PinPad dialog. The
 * dialog's digits go to SetPinInputListener, and pinCallback (SetPinSaveCallback) is ready for the
 * save request. firstPin, secondPin and changingPin carry the entry state between clicks, dialogs
 * and results. When started with "fromCards", ForgetPwdActivity opens at once with request code 0.
 * Its success clears the PIN and either reopens the set dialog or returns RESULT_OK to the caller.
 */
package cn.meltavo.vpass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.vpass.comp.PinDialog;
import cn.meltavo.vpass.comp.PinListener;
import cn.meltavo.vpass.comp.PinPad;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.account.UserPrefs;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class SetPinActivity extends BaseActivity implements View.OnClickListener {

	boolean changingPin;
	ProgressDialog progressDialog;
	
	Tracker tracker;
	/**
	 * A stored PIN decides the icon, whether the change row shows, and whether the keyboard shows
	 * the forgot-password label.
	 */
	final void refreshPinState() {
		UserPrefs.getInstance(this);
		boolean hasPin = UserPrefs.getPin() != null ;
		pinIcon.setImageResource(hasPin ? R.drawable.pin_yes : R.drawable.pin_no);
		pinLayout.setVisibility(hasPin ? View.VISIBLE :View.GONE);
		pinKeyboard.label = hasPin ? forgetPwdHint : "";
	}
	
	/**
	 * Forgets both entered values and the stored PIN, then redraws so the screen shows protection
	 * as off.
	 */
	private void clearPin() {
		firstPin = null;
		secondPin = null;
		UserPrefs.getInstance(this);
		UserPrefs.setPin(null);
		refreshPinState();
	}

	static void resetChangingPin(SetPinActivity activity) {
		activity.changingPin = false;
	}

	PinPad pinKeyboard;
	String firstPin;
	String secondPin;
	TextView hintView;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result while changing the PIN, or when started from cards, resets the prompt and
		// clears the PIN. With "reset" the set dialog reopens; otherwise a from-cards start
		// returns OK. Any other OK result turns protection off. Cancel only closes a from-cards
		// start.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if(changingPin || fromCards) {
					if(hintView != null) {
						hintView.setText("请设置密码");
						pinKeyboard.label = "";
						if(pinKeyboard.labelView != null) {
							pinKeyboard.labelView.setText(null);
						}
					}
					changingPin = false;
					clearPin();
					if(data != null && data.getBooleanExtra("reset", false)) {
						showDialog(DLG_SETPIN);
					}
					else if(fromCards){
						setResult(RESULT_OK);
						finish();
					}
				}
				else {
					changingPin = false;
					clearPin();
					pinKeyboard.dismissAndReset();
					Toast.makeText(this, "您已关闭密码保护！", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				if(fromCards){
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	boolean fromCards = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.ll_pin:
			// Changing starts by asking for the old PIN, with both entered values cleared.
			changingPin = true;
			firstPin = null;
			secondPin = null;
			if(hintView != null) {
				hintView.setText("请输入旧密码");
			}
			showDialog(DLG_SETPIN);
			break;
		case R.id.iv_pin:
			boolean hasPin = UserPrefs.getInstance(this).getPin() != null;
			if(hintView != null){
				if(hasPin) {
					hintView.setText ("请输入密码");
				} else {
					hintView.setText("请设置密码");
				}
			}
			secondPin = null;
			firstPin = null;
			// The icon is flipped at once to the state being moved to, before any PIN is
			// confirmed. refreshPinState later redraws it from the stored value.
			pinIcon.setImageResource(hasPin ? R.drawable.pin_no : R.drawable.pin_yes);
			showDialog(DLG_SETPIN);
			// With no PIN yet, the hint dialog opens on top of the set dialog.
			if (!hasPin) { //激活安全的数字密码
				showDialog(DLG_PINHINT);
			}
			break;
		}
	}

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DLG_SETPIN = 0;
	private static final int DLG_PINHINT = 2;
	private String forgetPwdHint = "忘记密码？";
	private static final int DLG_PINERROR = 3;
	private static final int DLG_FORGETPIN = 1;
	private View pinLayout;
	private ImageView pinIcon;
	
	private PinListener inputListener = new SetPinInputListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setpin);
		findViewById(R.id.btn_return).setOnClickListener(this);
		pinLayout = findViewById(R.id.ll_pin);
		pinLayout.setOnClickListener(this);
		pinIcon = (ImageView) findViewById(R.id.iv_pin);
		pinIcon.setOnClickListener(this);
		pinKeyboard = new PinPad(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");
		Intent intent = getIntent();
		if(intent != null) {
			fromCards = intent.getBooleanExtra("fromCards", false);
			if(fromCards) {
				Intent it = new Intent(this,ForgetPwdActivity.class);
				it.putExtra("fromCards", fromCards);
				startActivityForResult(it, 0);
			}
		}
	}

	TaskCallback pinCallback = new SetPinSaveCallback(this);
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog dialog;
		switch (id) {
		// The framework creates each dialog id once and reuses it, so these prompt texts apply
		// only to the first creation. That is why onClick and onActivityResult set hintView before
		// showing it again.
		case DLG_SETPIN:
			PinDialog pinDialog = pinKeyboard.setListener(inputListener).createDialog();
			hintView = pinKeyboard.getPromptView();
			pinDialog.getWindow().setWindowAnimations(R.style.pin_dialog_anim);
			UserPrefs.getInstance(this);
			boolean isPinInitialized =  UserPrefs.getPin() != null;
			if(isPinInitialized) {
				hintView.setText("请输入密码");
				pinKeyboard.label = forgetPwdHint;
			}
			else {
				hintView.setText("请设置密码");
				pinKeyboard.label = "";
			}
			// Changing the PIN overrides the prompt chosen above.
			if(changingPin) {
				hintView.setText("请输入旧密码");
			}
			pinDialog.setOnDismissListener(new SetPinDismissListener(this));
			return pinDialog;
		case DLG_FORGETPIN:
			builder= new AlertDialog.Builder(this);
			dialog = builder.setTitle("忘记密码").setMessage("发送验证码到您的手机找回密码？")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("确定", new ForgotPinClickListener(this))//忘记密码
					.setNegativeButton("取消", null)
					.create();
			return dialog;
		case DLG_PINHINT:
			builder= new AlertDialog.Builder(this);
			dialog = builder.setTitle("温馨提示")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("使用您熟悉的数字作为密码，如您的生日。便于您记忆和找回密码")
				.setPositiveButton("我知道了", new PinCloseClickListener(this)).create();
			return dialog;
		case DLG_PINERROR:
			builder= new AlertDialog.Builder(this);
			dialog = builder.setTitle("警告")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("状态异常，将退出凭证使用密码设置页面!")
				.setPositiveButton("确定",null).create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UserPrefs.getInstance(this);
		// A first entry held in memory with no stored PIN counts as a broken state: the warning
		// dialog opens and the redraw is skipped.
		if (firstPin != null && UserPrefs.getPin() == null) {
			showDialog(DLG_PINERROR);
			return;
		}
		// The PIN state is redrawn only for a logged-in user.
		boolean login = CardsActivity.checkLogin(this);
		if(login) {
			refreshPinState();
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
