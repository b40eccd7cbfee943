/*
 * Draws the intent's "code" string as a square QR image 70% of the screen width, with the text
 * below it. A tap on the background, the close icon or any other registered view closes the
 * screen, except a tap on the code itself.
 */
package cn.meltavo.vpass;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.meltavo.vpass.util.CommonUtils;

public class ShowQRCodeActivity  extends BaseActivity implements View.OnClickListener{

	private String code = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(getIntent()!=null){
			setContentView(R.layout.showqrcode);
			code = getIntent().getStringExtra("code");
			ImageView stampCode = (ImageView) findViewById(R.id.iv_stamp_code);
			// For example, a 1080-pixel-wide display gives 1080 * 7 / 10 = 756 for both sides.
			int stampCodeWidth = getWindowManager().getDefaultDisplay().getWidth() * 7/10;
			LayoutParams lParams = (LayoutParams) stampCode.getLayoutParams();
			if(lParams==null){
				lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
			lParams.width = stampCodeWidth;
			lParams.height = stampCodeWidth;
			stampCode.setLayoutParams(lParams);
			// The bitmap is generated at the view's own size, so it is not scaled when set as the
			// background.
			Bitmap b = CommonUtils.createQrCode(code, lParams.width, lParams.width);
			stampCode.setOnClickListener(this);
			findViewById(R.id.fl_bg).setOnClickListener(this);
			findViewById(R.id.iv_close).setOnClickListener(this);
			TextView stampCodeTv = (TextView) findViewById(R.id.tv_stamp_code);
			stampCode.setBackgroundDrawable(new BitmapDrawable(b));
			stampCodeTv.setText(code);	
		}else{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fl_bg:
		case R.id.iv_close:
			finish();
			break;
		// Taps on the code itself are ignored, so the screen stays open.
		case R.id.iv_stamp_code:
			break;
		default:
			finish();
			break;
		}
	}

	
	
	
}
