/*
 * Collects free-text feedback and uploads it with device details through PassApi "uploadFeedback",
 * and FeedbackCallback receives the reply. The send button trims the text, checks its length and
 * intercepts three debug keywords. Any other text becomes os, version, deviceInfo and content
 * parameters, and an analytics event is logged. The limit label doubles as a clear control behind
 * a confirmation dialog, and FeedbackTextWatcher watches every edit. The progress dialog is set up
 * in onCreate and dismissed in onDestroy.
 */
package cn.meltavo.vpass;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.zenvavan.plugin.SoundPlayer;
import cn.zenvavan.plugin.ZenvaVanPlugin;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	EditText contentInput;
	TextView clearView;
	ProgressDialog progressDialog;
	ImageButton sendButton;
	private Tracker tracker;
	/**
	 * Built during field initialization with this activity, so the callback exists before onCreate
	 * runs.
	 */
	private TaskCallback uploadListener = new FeedbackCallback(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		// The limit label acts as the clear control: FeedbackClearListener runs only when the user
		// confirms, and cancel does nothing.
		case R.id.tv_limit:
			new AlertDialog.Builder(this).setTitle("注意").setMessage("是否要清除所有内容？")
					.setPositiveButton("确定", new FeedbackClearListener(this))
					.setNegativeButton("取消", null).create().show();

			break;
		case R.id.btn_send:
			String content = contentInput.getText().toString().trim();
			int length = content.length();
			// The trimmed length must be 1 to 199 characters. 200 or more characters, or empty or
			// all-space text, shows a toast and sends nothing.
			if (length >= 200) {
				Toast.makeText(this, "内容超过200个字限制！", Toast.LENGTH_SHORT).show();
			} else if (length == 0) {
				Toast.makeText(this, "内容不能为空！", Toast.LENGTH_SHORT).show();
			} else {
				// hidden debug commands: switch the audio sample rate or the server
				if (content.equals("8000")) {
					ZenvaVanPlugin.sampleRate = 8000;
					SoundPlayer.getInstance().getAudioPlayer().reset();
					Toast.makeText(this, "change rate to 8k!", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (content.equals("44100")) {
					ZenvaVanPlugin.sampleRate = 44100;
					SoundPlayer.getInstance().getAudioPlayer().reset();
					Toast.makeText(this, "change rate to 44100!",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Each keyword is matched against the whole trimmed text, so extra words around it
				// send normal feedback instead.
				if (content.equals("changeserver")) {
					UserPrefs userPrefs = UserPrefs.getInstance(this);
					userPrefs.toggleTestServer();
					Toast.makeText(
							this,
							"changeServer test=" + userPrefs.isTestServer(),
							Toast.LENGTH_SHORT).show();
					// After the server is toggled, the screen closes without uploading anything.
					finish();
					return;
				}
				// Keeps "1.0" if the lookup throws NameNotFoundException; the package name is
				// taken from this class's Java package.
				String versionName = "1.0";
				try {
					PackageManager pm = getPackageManager();
					PackageInfo info = pm.getPackageInfo(
							this.getClass().getPackage().getName(),
							PackageManager.GET_CONFIGURATIONS);
					versionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				DisplayMetrics dm = this.getResources().getDisplayMetrics();
				// Resolution is width then height, e.g. "1080X1920"; deviceInfo then joins model,
				// OS release and resolution with '#'.
				String res = String.format("%dX%d", dm.widthPixels,
						dm.heightPixels);
				String deviceInfo = String.format("%s#%s#%s", Build.MODEL,
						Build.VERSION.RELEASE, res);
				RequestParams params = new RequestParams();
				params.put("os", "android");
				params.put("version", versionName);
				params.put("deviceInfo", deviceInfo);
				params.put("content", content);
				PassApi.execute(this, params, "uploadFeedback", this.uploadListener);

				// tracker is assigned in onStart, which runs before the screen can take clicks.
				this.tracker.trackEvent("appointment_android", "select",
						"submit_feedback", 1L);
			}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		contentInput = (EditText) findViewById(R.id.et_feedback);
		clearView = (TextView) findViewById(R.id.tv_limit);
		sendButton = (ImageButton) findViewById(R.id.btn_send);
		clearView.setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		sendButton.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交反馈...");
		// The watcher gets this activity, so it can reach the package-visible input and label
		// fields.
		contentInput.addTextChangedListener(new FeedbackTextWatcher(this));
	}

	@Override
	protected void onDestroy() {
		// The dialog always exists here, because onCreate builds it unconditionally.
		progressDialog.dismiss();
		super.onDestroy();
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
