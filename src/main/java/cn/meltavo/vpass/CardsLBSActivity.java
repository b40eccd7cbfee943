/*
 * Lists campaigns near the user's location and lets the user claim passes from the rows. onCreate
 * starts a Baidu LocationClient. With a cached fix it converts the coordinates, requests the first
 * page through getNearCampaigns, stops the client and saves the location; without one it asks for
 * a fresh fix and LocationCallback takes over. List replies go to CampaignListCallback,
 * onLoadFinished updates the footer and empty view, and the footer click loads the next page.
 * Passes returned from child screens collect in createdCards and go back to the caller on close.
 * onResume and onPause switch the loader's shared callback between the list and the card preview.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.CardImageCallback;
import cn.meltavo.vpass.comp.ListAdapterHolder;
import cn.meltavo.vpass.comp.PullLinearLayout;
import cn.meltavo.vpass.comp.PullRefreshListener;
import cn.meltavo.vpass.comp.StampSize;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Campaign;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import image.loader.core.ImageLoader;

public class CardsLBSActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Page size sent with every getNearCampaigns request, for the first page and for footer pages
	 * alike.
	 */
	static int pageSize = 100;
	RotateAnimation rotateUpAnim;
	PullLinearLayout pullLayout;
	RotateAnimation rotateDownAnim;
	TextView headTitle;
	TextView updateTimeView;
	ImageView arrowView;
	ListView listView;
	View footView;
	View emptyView;
	/**
	 * Starts true and is set false only through clearInitialLoad.
	 */
	boolean initialLoad;
	ArrayList cards;
	CampaignAdapter adapter;
	ProgressDialog progressDialog;
	String keyword;
	LocationClient locationClient;
	private BDLocationListener locationListener;
	ImageLoader imageLoader;
	private CardImageCallback cardPreview;
	ProgressBar headProgressBar;
	ProgressBar footProgressBar;
	TextView footText;
	ArrayList createdCards;
	private ListAdapterHolder listAdapterHolder;
	Runnable refreshRunnable;
	private PullRefreshListener pullListener;
	/**
	 * Degrees times 10^6, truncated to long; for example 116.397128 degrees becomes 116397128.
	 */
	long longitude;
	long latitude;
	String city;
	Tracker tracker;
	TaskCallback listListener;
	private TaskCallback receiveListener;
	private boolean needRefresh;
	Handler handler;
	{
		// Instance initializer: builds the list state, and each callback receives this activity so
		// it can read and write these fields.
		cards = new ArrayList();
		adapter = new CampaignAdapter(this);
		initialLoad = true;
		keyword = null;
		createdCards = new ArrayList();
		listAdapterHolder = new ListAdapterHolder();
		locationListener = new LocationCallback(this);
		refreshRunnable = new ReloadTask(this);
		handler = new Handler();
		pullListener = new PullRefreshCallback(this);
		listListener = new CampaignListCallback(this);
		receiveListener = new ReceivePassCallback(this);
	}

	/**
	 * Persists the current fix so restoreLocationState can read it back; call it only after
	 * longitude, latitude and city are set.
	 */
	final void saveLocationState() {
		UserPrefs prefs = UserPrefs.getInstance(this);
		prefs.setLatitude(latitude);
		prefs.setLongitude(longitude);
		prefs.setCity(city);
	}

	static void restoreLocationState(CardsLBSActivity activity) {
		// The instance is fetched before the static getters are read, and the returned object
		// itself is not kept.
		UserPrefs.getInstance(activity);
		activity.longitude = UserPrefs.getLongitude();
		activity.latitude = UserPrefs.getLatitude();
		activity.city = UserPrefs.getCity();
	}

	// Sends the user back to the card list when the server reports a binding error
	static boolean checkBindError(CardsLBSActivity activity, String message) {
		boolean handled;
		// The marker may appear anywhere in the message, e.g. "x errorbind: y"; a match reopens
		// CardsActivity with CLEAR_TOP, closes this screen and returns true so the caller stops
		// its own handling.
		if (message.indexOf("errorbind:") >= 0) {
			Intent intent = new Intent(activity, CardsActivity.class);
			intent.putExtra("bindError", message);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	private void finishWithResult() {
		Intent data = new Intent();
		// Unlike the detail screen, the refresh flag goes out on both outcomes, so a caller that
		// gets RESULT_CANCELED can still read isRefrush.
		data.putExtra("isRefrush", needRefresh);
		if (createdCards.size() > 0) {
			data.putExtra("createCardList", createdCards);
			data.putExtra("fromeLBS", true);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	static void onLoadFinished(CardsLBSActivity activity) {
		// Runs when a list load ends: hides the dialog and closes the pull header. With cards, the
		// empty view is hidden and the footer returns to its idle label; with none, only the empty
		// view is shown.
		activity.progressDialog.hide();
		activity.pullLayout.onRefreshComplete();
		if (activity.cards.size() > 0) {
			activity.emptyView.setVisibility(View.GONE);
			activity.footProgressBar.setVisibility(View.GONE);
			activity.footText.setText("显示更多");
		} else {
			activity.emptyView.setVisibility(View.VISIBLE);
		}
	}

	static void clearInitialLoad(CardsLBSActivity activity) {
		activity.initialLoad = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Request 1 returns passes created on a child screen, and they are appended; once
				// needRefresh is true it stays true.
				ArrayList list = data.getParcelableArrayListExtra("createCardList");
				createdCards.addAll(list);
				if (!needRefresh) {
					needRefresh = data == null ? false : data.getBooleanExtra("isRefrush", false);
				}
				break;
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
		int id = v.getId();
		if (id == R.id.btn_return) {
			finishWithResult();
		} else if (id == R.id.rl_foot) {
            // Paging needs at least one loaded campaign, because the last one's issueId goes where
            // the first request passes keyword (null).
            if (cards.size() > 0) {
                footProgressBar.setVisibility(View.VISIBLE);
                footText.setText("正在刷新...");
                PassApi.getNearCampaigns(this, longitude, latitude, city,
                        ((Campaign) cards.get(cards.size() - 1)).issueId, pageSize, listListener);
            }
        } else if (id == R.id.btn_receive) {
            if (CardsActivity.checkLogin(this)) {
                // Each row's claim button carries its Campaign as the view tag.
                PassApi.getPassByIssueId(this, ((Campaign) v.getTag()).issueId, receiveListener);
            }
        }

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lbs_cards);
		pullLayout = (PullLinearLayout) findViewById(R.id.ll_pull);
		progressDialog = new ProgressDialog(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.clist_msgs);
		emptyView = findViewById(R.id.tv_nodatas);
		pullLayout.setOnPullListener(this.pullListener);
		View headView = LayoutInflater.from(this).inflate(R.layout.record_head, null);
		footView = LayoutInflater.from(this).inflate(R.layout.msg_foot, null);
		footText = (TextView) footView.findViewById(R.id.tv_foot);
		footView.findViewById(R.id.rl_foot).setOnClickListener(this);
		pullLayout.setHeadView(headView, footView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.pb_rush);
		arrowView = (ImageView) headView.findViewById(R.id.iv_arrow_down);
		headTitle = (TextView) headView.findViewById(R.id.tv_proc_title);
		updateTimeView = (TextView) headView.findViewById(R.id.tv_update_time);
		// Header arrow flips: up turns from 0 to -180 degrees about its center in 250 ms, and down
		// turns back in 200 ms; fillAfter keeps the end angle.
		rotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnim.setInterpolator(new LinearInterpolator());
		rotateUpAnim.setDuration(250);
		rotateUpAnim.setFillAfter(true);
		rotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnim.setInterpolator(new LinearInterpolator());
		rotateDownAnim.setDuration(200);
		rotateDownAnim.setFillAfter(true);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.pb_foot_rush);
		listView.setAdapter(adapter);
		imageLoader = ImageLoader.getInstance(this);
		cardPreview = (CardImageCallback) imageLoader.getCallback();
		// The loader's StampSize is set to a square 50 dp on each side, converted to pixels.
		StampSize size = (StampSize) imageLoader.getStampSize();
		size.width = CommonUtils.dipToPx(this, 50.0f);
		size.height = size.width;
		progressDialog.setMessage("正在获取位置信息...");
		progressDialog.show();
		if (locationClient == null) {
			locationClient = new LocationClient(this);
		}
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		// GPS on, gcj02 coordinates, and a scan span of 5000 ms between location updates.
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
		locationClient.start();
		// With a cached fix, the first page is requested at once, the client is stopped and the
		// fix is saved. Otherwise requestLocation asks for a fresh fix, and its result reaches
		// locationListener.
		if (locationClient != null && locationClient.isStarted()) {
			BDLocation location = locationClient.getLastKnownLocation();
			if (location != null) {
				// coordinates are sent as degrees multiplied by 10^6
				longitude = (long) (Math.pow(10.0, 6.0) * location.getLongitude());
				latitude = (long) (Math.pow(10.0, 6.0) * location.getLatitude());
				city = location.getCity();
				PassApi.getNearCampaigns(this, this.longitude, this.latitude, this.city, this.keyword, pageSize,
						this.listListener);
				locationClient.stop();
				saveLocationState();
			} else {
				locationClient.requestLocation();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The client is stopped here as well, since a fresh-fix start may still be running when
		// the screen closes.
		locationClient.stop();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The detail screen casts the loader's callback to CardImageCallback in its onCreate, so
		// the card preview is restored here before the next screen starts.
		imageLoader.setCallback(cardPreview);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this list is visible, loaded images go to the list adapter through the holder.
		listAdapterHolder.adapter = adapter;
		imageLoader.setCallback(listAdapterHolder);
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
