/*
 * Shows the user's messages in a pull-to-refresh list, loading them from the server page by page.
 * When the screen closes it reports the remaining unread count and any cards created from a
 * message. onCreate requests the first page with a null anchor, and the footer's "more" row
 * requests the next page anchored on the last loaded id. Both requests report to loadCallback,
 * which works with the static helpers at the bottom to reset the loading views and detect bind
 * errors. A message opened from the list is marked read in onActivityResult through pendingIndex.
 * Back, the return button and a returned card list all leave through finishWithResult, which sends
 * the read ids to the server.
 */
package cn.meltavo.vpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.PullLinearLayout;
import cn.meltavo.vpass.comp.PullRefreshListener;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MsgsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Number of messages asked for per request, used for both the first page and each "more" page.
	 */
	public static int pageSize = 30;
	
	ProgressDialog progressDialog;
	
	ListView listView;
	ProgressBar refreshProgressBar;
	ProgressBar footProgressBar;
	
	TextView procTitleView;
	TextView updateTimeView;
	TextView footTextView;
	ImageView arrowImage;
	RotateAnimation arrowUpAnimation;
	RotateAnimation arrowDownAnimation;
	private View footView;
	TextView emptyView;
	
	PullLinearLayout pullLayout;
	 
	private Tracker tracker;

	private boolean fromMsg;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the screen opened for the message at pendingIndex. The message is
		// marked read whatever the result code, and pendingIndex goes back to -1 so that a later
		// result cannot mark it again.
		if(requestCode == 0) {
			if(pendingIndex >= 0) {
				Message msg = (Message)messages.get(pendingIndex);
				// Only a message that was still unread (status 0) is recorded, so reopening a read
				// message does not lower the unread count again. Keying the map by id also counts
				// each message once.
				if(msg.status == 0) {
					readMsgMap.put(msg.id, msg.body);
				}
				msg.status = 1;
				messages.set(pendingIndex, msg);
				pendingIndex = -1;
				adapter.notifyDataSetChanged();
			}
			if(resultCode == RESULT_OK) {
				ArrayList arrayListExtra = data.getParcelableArrayListExtra("createCardList");
				if(arrayListExtra != null && arrayListExtra.size() > 0) {
					// The list object is reused across results. A non-empty card list ends this
					// screen at once and hands the cards to the caller.
					if(createdCards == null) {
						createdCards = new ArrayList();
					} else {
						createdCards.clear();
					}
					createdCards.addAll(arrayListExtra);
					finishWithResult();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_return:
			finishWithResult();
			break;
		case R.id.rl_foot://more
			// With an empty list there is no last id to anchor on, so the "more" row does nothing.
			if(messages.size() > 0) {
				footProgressBar.setVisibility(View.VISIBLE);
				footTextView.setText("正在刷新...");
				// The id of the last loaded message anchors the request for the next page of
				// pageSize messages.
				PassApi.getMessageList(this, messages.get(messages.size() - 1).id, pageSize, loadCallback);
			}
			break;
		}
	}
	
	ArrayList<Message> messages = new ArrayList<Message> ();
	
	MsgsAdapter adapter = new MsgsAdapter(this);
	
	int[] iconIds = new int[] {
			R.drawable.msg_sys, R.drawable.msg_sys, R.drawable.msg_remind, R.drawable.msg_pass,
			R.drawable.msg_newactivity, R.drawable.msg_newactivity	 
	};
	boolean firstLoad = true;

	Runnable refreshTask = new MsgsEmptyCheckTask(this);

	int pendingIndex = -1;
	
	private AdapterView.OnItemClickListener itemClickListener = new MsgItemClickListener(this);

	private PullRefreshListener pullListener = new MsgsRefreshCallback(this);

	TaskCallback loadCallback = new MsgsLoadCallback(this);

	/**
	 * CRC-64 of a fixed string plus the app version code, so each app version gets a different
	 * key.
	 */
	long cacheKey;
	
	Handler handler = new Handler();
	/**
	 * Stays null until a result brings cards, and is put into the result intent even while null.
	 */
	private ArrayList createdCards = null;
	
	/**
	 * Maps each message id read on this screen to its body. Its size is the read count and its
	 * keys are sent to the server on exit.
	 */
	HashMap readMsgMap = new HashMap();
	/**
	 * finishWithResult subtracts the read count from this value. It starts at 0 here.
	 */
	int unreadCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if(intent != null) {
			fromMsg = intent.getBooleanExtra("fromMsg", false);
			if(fromMsg) {
				// Opened from a message with no logged-in user: the splash screen is started and
				// this one closed. finish() only schedules the close, so the rest of onCreate
				// still runs.
				if(UserPrefs.getInstance(this).getUser() == null) {//无登录用户
					startActivity(new Intent(this, SplashActivity.class));
					finish();
				}
			}
		}
		setContentView(R.layout.msgs);
		emptyView = (TextView)findViewById(R.id.tv_empty);		
		cacheKey = CommonUtils.crc64("MessageDataListKey"+getVersionCode());
		pullLayout = (PullLinearLayout)findViewById(R.id.ll_pull);
		progressDialog = new ProgressDialog(this);
		
		findViewById(R.id.btn_return).setOnClickListener(this);
		listView = (ListView)findViewById(R.id.clist_msgs);
		PassApi.getMessageList(this, null, pageSize, loadCallback);
		pullLayout.setOnPullListener(pullListener);
		View headView = LayoutInflater.from(this).inflate(R.layout.record_head, null);
		footView = LayoutInflater.from(this).inflate(R.layout.msg_foot, null);
		footView.findViewById(R.id.rl_foot).setOnClickListener(this);
		pullLayout.setHeadView(headView, footView);
		refreshProgressBar = (ProgressBar)headView.findViewById(R.id.pb_rush);
		arrowImage = (ImageView)headView.findViewById(R.id.iv_arrow_down);
		procTitleView = (TextView)headView.findViewById(R.id.tv_proc_title);
		updateTimeView = (TextView)headView.findViewById(R.id.tv_update_time);
		// The arrow turns about its own centre from 0 to -180 degrees in 250 ms. setFillAfter
		// keeps it at the final angle until arrowDownAnimation turns it back in 200 ms.
		arrowUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);		
		arrowUpAnimation.setInterpolator(new LinearInterpolator());
		arrowUpAnimation.setDuration(250);
		arrowUpAnimation.setFillAfter(true);
		arrowDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);		
		arrowDownAnimation.setInterpolator(new LinearInterpolator());
		arrowDownAnimation.setDuration(200);
		arrowDownAnimation.setFillAfter(true);
		footProgressBar = (ProgressBar)footView.findViewById(R.id.pb_foot_rush);
		footTextView = (TextView)footView.findViewById(R.id.tv_foot);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps it from outliving the activity's window.
		progressDialog.dismiss();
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
	
	/**
	 * Returns 0 when the package lookup fails, so the cache key then falls back to the string plus
	 * "0".
	 */
	private int getVersionCode() {		
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	private void finishWithResult() {
		progressDialog.hide();
		Intent data = new Intent();
		data.putExtra("createCardList", createdCards);
		int readCount = readMsgMap.size();
		// This is the unread count left for the caller. For example, 5 unread with 2 read here
		// gives 3.
		int resultMsgAmount = unreadCount - readCount;
		// The server is told only when at least one message was read here. For example, 2 read ids
		// go out in one call.
		if(readCount > 0) {
			String[] ids = new String[readCount];
			readMsgMap.keySet().toArray(ids);
			PassApi.updateMessageStatus(this, ids);
		}
		data.putExtra("readMsgCount", resultMsgAmount);
		if(fromMsg) {
			data.putExtra("fromMsg", true);
		}
		setResult(RESULT_OK, data);
		finish();
		// The slide-out transition is applied right after finish() so that it replaces the default
		// close animation.
		overridePendingTransition(R.anim.close_enter_right, R.anim.close_exit_right);
	}
	
	// today's messages show only the time, older ones also month and day
	static String formatTime(long time) {
		// Splits now and the message time into calendar fields, with month made 1-based.
		long now = System.currentTimeMillis();
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(now);
		int nowYear = nowCal.get(Calendar.YEAR);
		int nowMonth = nowCal.get(Calendar.MONTH) + 1;
		int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(time);
		int year = timeCal.get(Calendar.YEAR);
		int month = timeCal.get(Calendar.MONTH) + 1;
		int day = timeCal.get(Calendar.DAY_OF_MONTH);
		int days;
		if(nowYear == year && nowMonth == month && nowDay == day) {
			days = 0;
		} else if(nowYear == year && nowMonth == month) {
			// Within the same month the day difference is used. For example, now on the 15th and a
			// message on the 12th gives 3 and the long form. A message later this month gives a
			// negative value and so the short form.
			days = nowDay - day;
		} else {
			// Another day, though maybe less than 24 hours ago.
			days = Math.max(1, (int)((now - time) / 86400000L));
		}
		if(days > 0) {
			return String.format("%d月%d日 %d时%d分", Integer.valueOf(month),
					Integer.valueOf(day), Integer.valueOf(timeCal.get(Calendar.HOUR_OF_DAY)),
					Integer.valueOf(timeCal.get(Calendar.MINUTE)));
		}
		// Fields are not zero-padded: 9:05 becomes "9点5分".
		return String.format("%d点%d分", Integer.valueOf(timeCal.get(Calendar.HOUR_OF_DAY)),
				Integer.valueOf(timeCal.get(Calendar.MINUTE)));
	}
	
	/**
	 * Puts every loading indicator back to idle: the dialog, the pull header and the footer
	 * spinner and text.
	 */
	static void resetLoadingViews(MsgsActivity activity) {
		activity.progressDialog.hide();
		activity.pullLayout.onRefreshComplete();
		activity.footProgressBar.setVisibility(View.GONE);
		activity.footTextView.setText("显示更多");
	}
	
	static void updateMessageStatus(MsgsActivity activity, String[] ids) {
		PassApi.updateMessageStatus(activity, ids);
	}
	
	// returns to the cards page when the server reports a binding error
	static boolean handleBindError(MsgsActivity activity, String result) {
		// The marker may appear anywhere in the result text. On a match the whole text goes to
		// CardsActivity, activities above it are cleared, and this screen finishes without setting
		// a result.
		if(result.indexOf("errorbind:") >= 0) {
			Intent intent = new Intent(activity, CardsActivity.class);
			intent.putExtra("bindError", result);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			return true;
		}
		return false;
	}
	
	static void disableFirstLoad(MsgsActivity activity) {
		activity.firstLoad = false;
	}
	
}
