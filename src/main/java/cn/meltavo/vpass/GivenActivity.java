/*
 * Offers two ways to give a pass to someone else, chosen by the givenType extra: 1 shows a QR code
 * and 2 asks for a mobile number. Any other value leaves both views as the layout sets them, and
 * only the return button is wired. In both modes the pass id comes from the position extra and
 * goes with the request. Server replies go to the QR and mobile callback objects, which can reach
 * the package-visible image view, dialog and bitmap fields. onDestroy recycles whatever bitmap
 * qrBitmap holds at that point.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.util.CommonUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class GivenActivity extends BaseActivity implements OnClickListener {
	
	ImageView qrImage;
	private EditText mobileInput;
	ProgressDialog progressDialog;
	Tracker tracker; 
	private TextView titleView;
	private TaskCallback qrCallback = new GivenQrCallback(this);
	private TaskCallback mobileCallback = new GivenMobileCallback(this);
	private String passId;
	Bitmap qrBitmap;

	@Override
	public void onClick(View v) {
		// Only the return and mobile buttons register this listener, so every other click here is
		// the return button.
		if(v.getId() == R.id.btn_mobile) {
			
			String mobile  = mobileInput.getText().toString();
			// The number must be non-empty and pass CommonUtils.isMobileNumber before a request
			// goes out; otherwise only a toast is shown.
			if(mobile != null && mobile.length() > 0 && CommonUtils.isMobileNumber(mobile)) {
				RequestParams params = new RequestParams();
				params.put("mobile", mobile);
				// passId is set only in onCreate; the mobile button is wired up only for type 2,
				// where passId is read.
				params.put("passId", passId);
				PassApi.execute(this, params, "mobileGiveTo", mobileCallback);
				
			} else {
				Toast.makeText(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
			}
		} else {
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.given);

		qrImage = (ImageView) findViewById(R.id.iv_qrcode);
		titleView = (TextView) findViewById(R.id.tv_title);
		mobileInput = (EditText) findViewById(R.id.et_mobileno);
		findViewById(R.id.btn_return).setOnClickListener(this);
		
		Intent data = getIntent();
		View mobileView = findViewById(R.id.ll_mobile);
		View qrView = findViewById(R.id.rl_qrcode);
		int type = data.getIntExtra("givenType", 0);
		progressDialog = new ProgressDialog(this);
		if(type == 1) {
			findViewById(R.id.ll_root).setBackgroundResource(R.color.white);
			titleView.setText("二维码");
			qrView.setVisibility(View.VISIBLE);
			mobileView.setVisibility(View.GONE);
			passId = data.getStringExtra("position");
			
			// The pixel size of a 255 dp square, sent as both width and height when the server
			// draws the code.
			int size = (int)CommonUtils.dipToPx(this, 255.0F);
			String codeContent = data.getStringExtra("logoField");
			
			// A non-empty logoField extra means the code content is already known. The bitmap is
			// then drawn locally, with the url extra as the logo, and no request is made.
			if(codeContent != null && codeContent.length() > 0) {
				String logoUrl = data.getStringExtra("url");
				qrBitmap = WeiboShareActivity.createShareBitmap(this, codeContent, logoUrl);
				qrImage.setImageBitmap(qrBitmap);
			} else {
				RequestParams params = new RequestParams();
				params.put("width", Integer.valueOf(size));
				params.put("height", Integer.valueOf(size));
				params.put("passId", passId);
				PassApi.execute(this, params, "qrGiveTo", qrCallback);
				
			}
			
		} else if(type == 2) {
			titleView.setText("手机号");
			findViewById(R.id.ll_root).setBackgroundResource(R.drawable.pagebg);
			qrView.setVisibility(View.GONE);
			mobileView.setVisibility(View.VISIBLE);
			passId = data.getStringExtra("position");
			findViewById(R.id.btn_mobile).setOnClickListener(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		// Recycling frees the pixel memory, and nulling the field keeps the recycled bitmap from
		// being used again.
		if(qrBitmap != null) {
			qrBitmap.recycle();
			qrBitmap = null;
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
