/*
 * Composes a coupon share post for one of three services picked by the weiboType extra, each
 * backed by its own WeiboAuthHelper. onCreate reads the coupon fields from the intent, prefills
 * the editor, and shows a preview when a picture file exists. Sending checks a 140-character limit
 * and a valid session before starting WeiboShareTask, and the provider reports to
 * WeiboShareCallback. createShareBitmap and savePicToFile build a QR-code picture carrying the
 * shop logo and store it as a PNG file. Analytics tracking starts and stops with the activity.
 */
package cn.meltavo.vpass;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.comp.QqShareAuth;
import cn.meltavo.vpass.comp.RenrenOauth;
import cn.meltavo.vpass.comp.WeiboAuthCallback;
import cn.meltavo.vpass.comp.WeiboAuthHelper;
import cn.meltavo.vpass.comp.WeiboOauth;
import cn.meltavo.vpass.util.CommonUtils;
import image.loader.core.ImageLoader;

public class WeiboShareActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 0, 1 or 2 selects the service and its share text in onCreate.
	 */
	int weiboType = 0;
	/**
	 * A null path makes savePicToFile generate a picture; any other value is returned as is.
	 * onCreate overwrites this with the intent extra.
	 */
	String picPath = "";
	private WeiboAuthCallback shareCallback = new WeiboShareCallback(this);
	WeiboAuthHelper shareProvider;
	TextView textLimitView;
	EditText editText;
	View sendButton;
	ProgressDialog progressDialog;
	FrameLayout picFrame;
	Tracker tracker;
	
	String shareText = "";
	int processType;
	String addressInfo;
	String title;
	String shopName;
	String logoUrl;
	String url;

	// QR code of the url with the logo framed in its center; the logo alone when there is no url
	static final Bitmap createShareBitmap (Context context, String logoField, String url) {
		// The image cache's in-memory lookup comes first, with loadBitmap as the fallback when it
		// has no entry.
		Bitmap logoBitmap = ImageLoader.getInstance(context).getCache().getBitmap(logoField);
		if(logoBitmap == null) {
			logoBitmap = ImageLoader.getInstance(context).getCache().loadBitmap(logoField);
		}
		
		Bitmap resultBitmap;
		// Without a url only the logo is returned, and that is null if neither lookup produced it,
		// so callers must check.
		if((url != null) && (url.length() > 0)) {
			Bitmap qrBitmap = CommonUtils.createQrCode(url, 300, 300);
			if(logoBitmap != null) {
				Bitmap frameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_frame);
				int frameWidth = frameBitmap.getWidth();
				int frameHeight = frameBitmap.getHeight();
				// The result matches the QR code's size and is filled white before the code and
				// frame are drawn on it.
				resultBitmap = Bitmap.createBitmap(qrBitmap.getWidth(), qrBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(resultBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(qrBitmap, 0, 0, null);

				// The logo stays in the image cache, which its other users draw from.
				Bitmap scaledBitmap = CommonUtils.scaleBitmap(logoBitmap, frameWidth-10, frameHeight-10);
				
				// Centers the frame. For example, a 300-pixel code and an 80-pixel frame give
				// offset 110; the logo, scaled to 70, is drawn at 115, leaving a 5-pixel border on
				// each side.
				int xOffset = (qrBitmap.getWidth() - frameWidth) / 2;
				int yOffset = (qrBitmap.getHeight()- frameHeight) / 2;
				
				canvas.drawBitmap(frameBitmap, xOffset, yOffset, null);
				canvas.drawBitmap(scaledBitmap, xOffset+5, yOffset+5, null);
			} else {
				resultBitmap = qrBitmap;
			}
		} else {
			resultBitmap = logoBitmap;
		}

		return resultBitmap;
	}

	final String savePicToFile () {
		// The picture is generated only when picPath is null.
		if (this.picPath == null) {
			Bitmap shareBitmap = createShareBitmap(this, this.logoUrl, this.url);

			if (shareBitmap != null) {
				// Always the same temp.png in the wall-image directory, so each generation
				// overwrites the last one.
				this.picPath = AppInitializer.getDirPath("wall-image") + "/temp.png";
				
				FileOutputStream fos = null;
				try {
					byte[] imageBytes = CommonUtils.bitmapToPngBytes(shareBitmap);
					fos = new FileOutputStream(this.picPath);
					fos.write(imageBytes, 0, imageBytes.length);
				} catch (Exception e) {
					e.printStackTrace();
					// After a failed write picPath goes back to null, so the method returns null
					// and the next call tries again.
					this.picPath = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return this.picPath;
	}
	
	@Override
	public void onClick (View v) {
		switch (v.getId()) {
			case R.id.btn_return: {
				// Leaving through the return button reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);

				finish();
				break;
			}
			case R.id.btn_send: {
				try {
					// length() counts UTF-16 units, so each Chinese character counts once toward
					// the 140 limit. Over the limit a toast is shown and nothing is sent.
					int inputLength = this.editText.getText().toString().length();
					if (inputLength > 140) {
						Toast.makeText(this, "内容超过140个字限制！", Toast.LENGTH_SHORT).show();
					} else if(this.shareProvider.isSessionValid()){
						new WeiboShareTask(this).execute(new String[]{""});
					} else {
						Toast.makeText(this, this.getString(R.string.please_login), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			case R.id.ll_text_limit_unit: {
				// Clearing the text asks for confirmation first; ClearContentClickListener runs
				// only on OK.
				new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.delete_all)
						.setPositiveButton(R.string.ok, new ClearContentClickListener(this))
						.setNegativeButton(R.string.cancel, null).create().show();
				break;
			}
			case R.id.ivDelPic: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.del_pic);
				// Removing the picture also asks first; HideViewClickListener runs only on OK.
				builder.setPositiveButton(R.string.ok, new HideViewClickListener(this)).setNegativeButton(R.string.cancel, null);
				builder.create().show();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_share);

		TextView titleView = (TextView) findViewById(R.id.tv_top_title);
		Intent intent = getIntent();
		if (intent != null) {
			this.weiboType = intent.getIntExtra("weiboType", 0);
			this.picPath = intent.getStringExtra("com.weibo.android.pic.uri");
			// The extra key is spelled proccType; 90 is used when it is absent.
			this.processType = intent.getIntExtra("proccType", 90);
			this.title = intent.getStringExtra("title");
			this.addressInfo = intent.getStringExtra("addressInfo");
			this.shopName = intent.getStringExtra("mnameField");
			this.logoUrl = intent.getStringExtra("logoField");
			this.url = intent.getStringExtra("url");
			switch (this.weiboType) {
			case 0:
				titleView.setText("新浪微博");
				shareProvider = new WeiboOauth(this);

				// With a url the text carries the claim link; without one it invites the reader to
				// download the app and names the shop twice.
				if((url != null) && (url.length() > 0)) {
					shareText = String.format("我有一张“%s”的“%s”电子券，分享给你。领取方式：用示例券包app扫描二维码获取，或者" +
							"点击以下链接领取：%s（分享自@examplecoupon示例券包）", shopName, title, url);
				} else {
					shareText = String.format("我有一张“%s”的“%s”电子券，你也想要吗？下载示例券包就可以立马参与“%s”的活动获得他家的电子券哦！" +
							"下载点击：http://m.coupon.example（分享自@examplecoupon示例券包）", shopName, title, shopName);
				}

				break;
			case 1:
				titleView.setText("腾讯微博");
				if((url != null) && (url.length() > 0)) {
					shareText = String.format("我有一张“%s”的“%s”电子券，分享给你。领取方式：用示例券包app扫描二维码获取，或者" +
							"点击以下链接领取：%s（分享自示例券包）", shopName, title, url);
				} else {
					shareText = String.format("我有一张“%s”的“%s”电子券，你也想要吗？下载示例券包就可以立马参与“%s”的活动获得他家的电子券哦！" +
							"下载点击：http://m.coupon.example（分享自示例券包）", shopName, title, shopName);
				}
				shareProvider = new QqShareAuth(this);
				break;
			case 2:
				titleView.setText("人人网");				
				if((url != null) && (url.length() > 0)) {
					shareText = String.format("我有一张“%s”的“%s”电子券，分享给你。领取方式：用示例券包app扫描二维码获取，或者" +
							"点击以下链接领取：%s（分享自示例券包）", shopName, title, url);
				} else {
					shareText = String.format("我有一张“%s”的“%s”电子券，你也想要吗？下载示例券包就可以立马参与“%s”的活动获得他家的电子券哦！" +
							"下载点击：http://m.coupon.example（分享自示例券包）", shopName, title, shopName);
				}
				shareProvider = new RenrenOauth(this);

				break;
			default:
				break;
			}

			// Runs after the switch, so shareProvider must have been set by one of the three
			// cases.
			shareProvider.setListener(shareCallback);

			findViewById(R.id.btn_return).setOnClickListener(this);
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在提交...");
			sendButton = findViewById(R.id.btn_send);
			sendButton.setOnClickListener(this);
			findViewById(R.id.ll_text_limit_unit).setOnClickListener(this);
			textLimitView = ((TextView) findViewById(R.id.tv_text_limit));
			findViewById(R.id.ivDelPic).setOnClickListener(this);
			editText = (EditText) findViewById(R.id.etEdit);
			// The watcher is added before setText, so the prefilled text passes through it too.
			editText.addTextChangedListener(new WeiboContentWatcher(this));
			editText.setText(shareText);

			picFrame = ((FrameLayout) findViewById(R.id.flPic));
			// The preview appears only for a non-empty path whose file exists; otherwise the frame
			// stays hidden.
			if (!TextUtils.isEmpty(picPath)) {
				picFrame.setVisibility(View.VISIBLE);
				if (new File(picPath).exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(picPath);
					((ImageView) findViewById(R.id.ivImage)).setImageBitmap(bitmap);
				} else {
					picFrame.setVisibility(View.GONE);
				}
			} else {
				picFrame.setVisibility(View.GONE);
			}
			sendButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its activity window.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the screen is tracked only while visible.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
