/*
 * Shows one message passed in the selectCard extra. For message types 5 and 6 it also shows a
 * preview of the card the message carries and a receive button that claims the card by the message
 * code. Opening the screen reports the message id through updateMessageStatus and, for those
 * types, requests getPassInfoByCode with previewFlag 1; the replies go to the two callback
 * objects. The back key and the return button both leave through finishWithResult, which hands
 * createdCards back to the caller.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.CardImageCallback;
import cn.meltavo.vpass.comp.CardView;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import image.loader.core.ImageLoader;

public class MsgDetailActivity extends BaseActivity implements OnClickListener {
	private Message message;
	ProgressDialog progressDialog;
	ArrayList createdCards = null;
	Button receiveButton;
	CardView cardView;
	CardImageCallback cardPreview;
    Tracker tracker;
	
	private TaskCallback receiveCallback = new ClaimCardCallback(this);
	private TaskCallback infoCallback = new MsgDetailLoadCallback(this);
	
	/**
	 * Returns RESULT_OK with the list under createCardList only when the list holds at least one
	 * card. A null or empty list gives RESULT_CANCELED.
	 */
	final void finishWithResult() {
		progressDialog.hide();
		if(createdCards != null && createdCards.size() > 0) {
			Intent it = new Intent();
			it.putExtra("createCardList", createdCards);
			setResult(RESULT_OK, it);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.close_enter_right, R.anim.close_exit_right);
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finishWithResult();
			break;
		case R.id.btn_receive:
			// With no message the click does nothing, and a message without a code only shows a
			// toast.
			if(message != null) {
				String code = message.code;
				if(code != null) {
					PassApi.getPassByMessenger(this, code, receiveCallback);
				} else {
					Toast.makeText(this, "code不正确！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent data = getIntent();
		if(data != null) {
			message = data.getParcelableExtra("selectCard");

			setContentView(R.layout.msgdetail);
			cardView = (CardView)findViewById(R.id.cv_card);
			TextView contentText = (TextView)findViewById(R.id.tv_msgbody);
			receiveButton = (Button)findViewById(R.id.btn_receive);
			receiveButton.setOnClickListener(this);
			findViewById(R.id.btn_return).setOnClickListener(this);

			progressDialog = new ProgressDialog(this);

			if(message != null) {
				String ids[] = {message.id};
				PassApi.updateMessageStatus(this, ids);
				
				contentText.setText(message.body);
				if(message.type == 5 || message.type == 6) {
					// The button starts disabled and grey, and nothing in this class enables it.
					receiveButton.setEnabled(false);
					receiveButton.setTextColor(Color.GRAY);
					receiveButton.setVisibility(View.VISIBLE);
					cardView.setVisibility(View.VISIBLE);
					// The image loader's callback is pointed at this screen's card view. onDestroy
					// clears its card and cardView fields again, so the callback no longer refers
					// to this screen's view.
					cardPreview = (CardImageCallback) ImageLoader.getInstance(this).getCallback();
					cardPreview.cardView = cardView;
					
					String code = message.code;
					RequestParams params = new RequestParams();
					params.put("code", code);
					params.put("previewFlag", Integer.valueOf(1));
					PassApi.execute(this, params, "getPassInfoByCode", infoCallback);
				} else {
					receiveButton.setVisibility(View.GONE);
					cardView.setVisibility(View.GONE);
				}
			}
		} else {
			// Without an intent no layout is set and progressDialog stays null, which is why
			// onDestroy checks it.
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		if(cardPreview!= null) {
			cardPreview.card = null;
			cardPreview.cardView = null;
		}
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
