/*
 * Scans QR codes through a live camera preview. onCreate opens the camera, picks portrait or
 * landscape from its scene modes, reveals the matching layout and registers for surface events.
 * surfaceChanged then calls startCameraPreview, which chooses a preview size near the screen size
 * and starts the preview. Autofocus runs through handler message 0, which scheduleAutoFocus queues
 * only while previewRunning holds. onPause stops and releases the camera and onResume reopens it,
 * restarting the preview only once a first surface has arrived; scanned text is kept in
 * scannedContent for dialogs 0 and 1.
 */
package cn.meltavo.vpass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.meltavo.vpass.comp.FindQRCodeView;
import cn.meltavo.vpass.comp.TaskCallback;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class CameraActivity extends BaseActivity implements Handler.Callback,
		SurfaceHolder.Callback, View.OnClickListener {

	ProgressDialog progressDialog;

	private Camera camera = null;
	int previewFormat = ImageFormat.UNKNOWN;
	/**
	 * portraitMode is decided once in onCreate; previewRunning gates the autofocus messages and is
	 * cleared in onPause.
	 */
	boolean portraitMode = false, previewRunning;

	/**
	 * True until the first surfaceChanged; onResume checks it so the preview is restarted only
	 * once a surface exists.
	 */
	private boolean firstSurface = true;
	/**
	 * Candidate heights for findClosestPresetSize, largest first.
	 */
	private int[] presetSizes = new int[] { 1920, 1280, 1184, 960, 800, 480,
			320 };

	Rect framingRect;
	Point previewSize, screenResolution;
	FindQRCodeView qrCodeFinder;
	Handler handler;
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		
		((VPassApp) getApplication()).configureTracking(this);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");
		// Tells the zxing decoder to read byte content in the GBK character set.
		decodeHints.put(DecodeHintType.CHARACTER_SET, "GBK");

		// Opened here so onCreate can query scene modes; onResume reuses it, or opens a new one
		// after onPause released it.
		if (camera == null) {
			camera = Camera.open();
		}

		Camera.Parameters parameters = camera.getParameters();
		String sceneValues = parameters.get("scene-mode-values");
		// Portrait is chosen when either the raw scene-mode list string or any supported scene
		// mode mentions "portrait", ignoring case.
		portraitMode = sceneValues != null
				&& sceneValues.toLowerCase().contains("portrait");
		// 不支持场景模式时返回 null
		if (!portraitMode && parameters.getSupportedSceneModes() != null) {
			for (String mode : parameters.getSupportedSceneModes()) {
				if (mode.toLowerCase().contains("portrait")) {
					portraitMode = true;
					break;
				}
			}
		}
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The screen height is snapped to the nearest preset, e.g. 1000 becomes 960, while the
		// width is kept as reported.
		int ss = findClosestPresetSize(display.getHeight());
		screenResolution = new Point(display.getWidth(), ss);
		int layoutID = R.id.main_landscape;
		int stubViewID = R.id.vs_main_l;
		// Orientation and the visible layout follow portraitMode; the later lookups go through the
		// chosen stub view, so the right copy of each id is found.
		if (portraitMode) {
			layoutID = R.id.main_portrait;
			stubViewID = R.id.vs_main_p;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		findViewById(layoutID).setVisibility(View.VISIBLE);
		View stubView = findViewById(stubViewID);
		qrCodeFinder = (FindQRCodeView) stubView.findViewById(R.id.v_find_qrcode);
		SurfaceView previewView = (SurfaceView) stubView
				.findViewById(R.id.sf_view);
		stubView.findViewById(R.id.btn_return).setOnClickListener(this);

		handler = new Handler(this);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 0 asks whether to open scannedContent as a link and dialog 1 only shows it; the
		// message text is built from scannedContent when the dialog is created.
		if (id == 0) {
			dialog = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(String.format("是否打开链接%s？", scannedContent))
					.setPositiveButton("确定", new CameraLinkOpenListener(this))
					.setNegativeButton("取消", new CameraLinkCancelListener(this))
					.create();
		} else if(id == 1){
			dialog = new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage(String.format("二维码内容为%s", scannedContent))
			.setPositiveButton("确定", new CameraDialogDismissListener(this))
			.create();
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Walks presetSizes in order and returns an exact match at once; otherwise minDelta holds the
	 * smallest gap so far, with 0 meaning unset. For 1000: 1920 (gap 920), 1280 (280), 1184 (184)
	 * and 960 (40) each improve it. 800 (gap 200) does not, so s is replaced by closest and 960 is
	 * kept and returned.
	 */
	private int findClosestPresetSize(int size) {
		int closest = 0;
		int minDelta = 0;
		for (int s : presetSizes) {
			if (s == size) {
				closest = s;
				break;
			}
			if (minDelta == 0) {
				minDelta = Math.abs(s - size);
			} else {
				int delta = Math.abs(s - size);
				if (delta < minDelta) {
					minDelta = delta;
				} else {
					s = closest;
				}
				if (minDelta == 0) {
					closest = s;
					break;
				}
			}
			closest = s;
		}
		return closest;
	}

	private static final Pattern commaPattern = Pattern.compile(",");

	/**
	 * Parses a "WxH,WxH" list and returns the entry with the smallest |W-cx|+|H-cy|, stopping at
	 * an exact match. Malformed entries are logged and skipped, and null means no entry was
	 * usable.
	 */
	private static Point parsePreviewSize(CharSequence previewSizeString,
			Point screenRes, boolean portrait) {
		int bestX = 0;
		int bestY = 0;
		int diff = Integer.MAX_VALUE;
		int cx = screenRes.x, cy = screenRes.y;
		// In portrait the target axes swap: screen (480, 800) becomes target 800x480, so
		// "640x480,800x480" gives differences 160 and 0 and returns 800x480.
		if (portrait) {
			cx = screenRes.y;
			cy = screenRes.x;
		}
		for (String previewSize : commaPattern.split(previewSizeString)) {

			previewSize = previewSize.trim();
			int dimPosition = previewSize.indexOf('x');
			if (dimPosition < 0) {
				Log.w("CameraActivity", "Bad preview-size: " + previewSize);
				continue;
			}

			int newX;
			int newY;
			try {
				newX = Integer.parseInt(previewSize.substring(0, dimPosition));
				newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
			} catch (NumberFormatException nfe) {
				Log.w("CameraActivity", "Bad preview-size: " + previewSize);
				continue;
			}

			int newDiff = Math
					.abs(newX - cx) + Math.abs(newY - cy);
			if (newDiff == 0) {
				bestX = newX;
				bestY = newY;
				break;
			} else if (newDiff < diff) {
				diff = newDiff;
				bestX = newX;
				bestY = newY;
			}

		}
		if (bestX > 0 && bestY > 0) {
			return new Point(bestX, bestY);
		}
		return null;
	}

	/**
	 * Scales the rwidth x rheight area by rx/px and ry/py (swapped when rotated) and centres the
	 * result in it. E.g. 800x480 with rx 400/px 800 and ry 240/py 480 gives Rect(200,120,600,360);
	 * multiplying before the integer division keeps precision.
	 */
	public static Rect centeredRect(int rx, int ry, int rwidth, int rheight,
			int px, int py, boolean rotated) {
		int bwidth, bheight;
		if (rotated) {
			bwidth = rwidth * ry / py;
			bheight = rheight * rx / px;
		} else {
			bwidth = rwidth * rx / px;
			bheight = rheight * ry / py;
		}
		int bx = (rwidth - bwidth) / 2;
		int by = (rheight - bheight) / 2;
		return new Rect(bx, by, bx + bwidth, by + bheight);
	}

	private void startCameraPreview() {
		if (camera != null) {
			try {
				// If attaching the display fails, the camera is released and nulled, so later
				// calls see no camera.
				camera.setPreviewDisplay(surfaceHolder);
				// setDisplayOrientation exists only from API level 8. Only the portrait screen turns
				// the camera's landscape image.
				if (portraitMode && Build.VERSION.SDK_INT > 7) {
					camera.setDisplayOrientation(90);
				}
			} catch (Exception e) {
				camera.release();
				camera = null;
				return;
			}

			Camera.Parameters parameters = camera.getParameters();
			previewFormat = parameters.getPreviewFormat();
			Point screen = screenResolution;
			boolean portrait = portraitMode;
			String previewSizeValueString = parameters
					.get("preview-size-values");
			if (previewSizeValueString == null) {
				previewSizeValueString = parameters.get("preview-size-value");
			}

			Point resolution = null;
			if (previewSizeValueString != null) {
				Log.d("", "preview-size-values parameter: "
						+ previewSizeValueString);
				resolution = parsePreviewSize(previewSizeValueString, screen,
						portrait);
			}
			// Fallback when no list was parsed; e.g. screen (480, 854) gives (480, 848).
			if (resolution == null) {
				// Ensure that the camera resolution is a multiple of 8, as the
				// screen may not be.
				resolution = new Point((screen.x >> 3) << 3, (screen.y >> 3) << 3);
			}
			previewSize = resolution;

			parameters.setPreviewSize(resolution.x, resolution.y);

			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			// Preview size, auto white balance and auto focus mode are applied in one
			// setParameters call before the preview starts.
			camera.setParameters(parameters);

			camera.startPreview();

			previewRunning = true;

			// previewRunning is raised only after startPreview; the posted runnable runs one
			// second later on this handler.
			handler.postDelayed(new CameraResumeRunnable(this), 1000);
		}
	}

	// 预览运行时，1.5 秒后再次自动对焦
	static void scheduleAutoFocus(CameraActivity activity) {
		// Message 0 is handled by handleMessage, which calls autoFocus; nothing is queued once
		// previewRunning is false, as after onPause.
		if (activity.previewRunning) {
			Message message = activity.handler.obtainMessage(0);
			activity.handler.sendMessageDelayed(message, 1500L);
		}
	}

	// 带回已创建的卡片列表并关闭界面
	static void finishWithCreatedCards(CameraActivity activity) {
		// createdCards travels as a Serializable extra under createCardList, with isRefrush false.
		Intent intent = new Intent();
		intent.putExtra("isRefrush", false);
		intent.putExtra("createCardList", activity.createdCards);
		activity.setResult(RESULT_OK, intent);
		activity.finish();
	}

	private SurfaceHolder surfaceHolder;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
		startCameraPreview();
		firstSurface = false;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	protected void onPause() {
		// Cleared first so autofocus scheduling stops; the camera is released so other apps can
		// open it.
		previewRunning = false;
		if (camera != null) {
			previewRunning = false;
			camera.stopPreview();
			camera.release();
			camera = null;
			System.gc();
		}
		super.onPause();
		qrCodeFinder.stopScan();
	}

	@Override
	protected void onResume() {
		// On first launch the preview starts from surfaceChanged instead of here.
		previewRunning = true;
		if (camera == null) {
			camera = Camera.open();
		}
		if (!firstSurface) {
			startCameraPreview();
		}
		qrCodeFinder.startScan();
		super.onResume();
	}

	private Camera.AutoFocusCallback autoFocusCallback = new CameraAutoFocusCallback(this);

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (camera != null) {
				camera.autoFocus(autoFocusCallback);
			}
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}

	com.google.zxing.MultiFormatReader decoder = new com.google.zxing.MultiFormatReader();
	Hashtable<DecodeHintType, Object> decodeHints = new Hashtable<DecodeHintType, Object>();
	
	Camera.PreviewCallback previewCallback = new QrPreviewCallback(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}
	
	String scannedContent = null;
	
	/**
	 * True only for non-null text starting with one of four fixed prefixes; the match is
	 * case-sensitive.
	 */
	public static final boolean isAppUrl(String qrCode){
		return qrCode != null && (qrCode.startsWith("http://i.staging.example/") 
					|| qrCode.startsWith("http://i.app.example/")
					|| qrCode.startsWith("http://h5.staging.example/")
					|| qrCode.startsWith("http://h5.app.example/"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null){
			progressDialog.dismiss();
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

	/**
	 * Raw list that finishWithCreatedCards hands back to the caller.
	 */
	ArrayList createdCards = new ArrayList<>();

	TaskCallback resultCallback = new CardCreateCallback(this);

}
