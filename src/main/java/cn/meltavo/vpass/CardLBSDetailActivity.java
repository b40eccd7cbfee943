/*
 * Shows one nearby campaign's card preview and description, and lets the user claim its pass.
 * onCreate reads the Campaign from the "selectCard" extra and hands this screen's CardView to the
 * image loader's shared CardImageCallback. It then requests "getPassPreviewData" for the
 * campaign's passDefineId, and CardLBSDetailCallback handles the reply. A claim goes through
 * PassApi.getPassByIssueId to CardLBSClaimCallback. Back and return both close through
 * finishWithResult, which reports createdCards and the refresh flag to the caller.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.CardImageCallback;
import cn.meltavo.vpass.comp.CardView;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.Campaign;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import image.loader.core.ImageLoader;

public class CardLBSDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private TaskCallback receiveListener;
	/**
	 * Passes gathered on this screen; only a non-empty list makes the close report RESULT_OK.
	 */
	ArrayList createdCards;
	private Campaign campaign;
	/**
	 * Set once a request-code 8 child returns OK; sent back to the caller as "isRefrush".
	 */
	private boolean needRefresh;
	Tracker tracker;
	ProgressDialog progressDialog;
	CardView cardView;
	private TaskCallback passPreviewListener;
	/**
	 * The loader's shared callback; this screen points it at its own CardView and clears it again
	 * in onDestroy.
	 */
	CardImageCallback cardPreview;

	public CardLBSDetailActivity() {
		createdCards = new ArrayList();
		// Both callbacks receive this activity so they can reach its package-visible fields.
		this.passPreviewListener = new CardLBSDetailCallback(this);
		this.receiveListener = new CardLBSClaimCallback(this);
	}

	/**
	 * Reports RESULT_OK only when at least one pass was created, so the caller refreshes only
	 * on real change; otherwise the caller sees RESULT_CANCELED and no extras.
	 */
	private void finishWithResult() {
		// The dialog is only hidden here; onDestroy dismisses it.
		progressDialog.hide();
		if (createdCards.size() > 0) {
			Intent data = new Intent();
			data.putExtra("isRefrush", needRefresh);
			data.putExtra("createCardList", createdCards);
			data.putExtra("fromeLBS", true);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// For request code 8 only the OK code matters: the flag is set and the returned data
			// is not read.
			case 8:
				needRefresh = true;
				break;
			}
		}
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
			// A claim needs a logged-in user and a loaded campaign; with a null issueId a toast is
			// shown instead of a request.
			if (CardsActivity.checkLogin(this) && this.campaign != null) {
				String code = this.campaign.issueId;
				if (code != null) {
					PassApi.getPassByIssueId(this, code, this.receiveListener);
				} else {
					Toast.makeText(this, "code不正确！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lbs_card_detail);
		Intent intent = getIntent();
		// Without a launching intent there is no campaign to show, so the screen closes before any
		// view is wired.
		if (intent == null) {
			finish();
			return;
		}
		cardView = (CardView) findViewById(R.id.cv_card);
		TextView msgBodyView = (TextView) findViewById(R.id.tv_msgbody);
		findViewById(R.id.btn_receive).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		this.campaign = (Campaign) intent.getParcelableExtra("selectCard");
		if (this.campaign != null) {
			msgBodyView.setText(this.campaign.description);
			// The cast expects the loader's current callback to be a CardImageCallback; setting
			// its cardView makes the loaded preview render into this screen.
			cardPreview = (CardImageCallback) ImageLoader.getInstance(this).getCallback();
			cardPreview.cardView = cardView;
			RequestParams params = new RequestParams();
			params.put("passDefineId", this.campaign.passDefineId);
			PassApi.execute(this, params, "getPassPreviewData", this.passPreviewListener);
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (cardPreview != null) {
			// Clearing both references stops the shared callback from holding this destroyed
			// screen's view and card.
			cardPreview.card = null;
			cardPreview.cardView = null;
		}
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
