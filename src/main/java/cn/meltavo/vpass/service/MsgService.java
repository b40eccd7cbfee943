package cn.meltavo.vpass.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.CardsActivity;
import cn.meltavo.vpass.MsgsActivity;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.CommAsyncTask;
import cn.meltavo.vpass.comp.TaskCallback;

/**
 * The message service the cards screen binds: it asks the server for the unread messages and shows
 * their count on the screen's badge, and keeps the cards whose new flag was cleared, sending the
 * clears made offline once the network is back.
 */
public class MsgService extends Service {
	private final LocalBinder binder = new LocalBinder(this);
	/**
	 * Held in memory only, so cleared flags are gone once the service is destroyed.
	 */
	private final HashSet<String> readIds = new HashSet<String>();
	/**
	 * Kept free of duplicates by addPendingId, so each id goes once per batch.
	 */
	private final ArrayList<String> pendingIds = new ArrayList<String>();
	private CardsActivity activity;

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendPending();
		}
	};

	/** Counts one refresh's unread messages, page by page. */
	private final class UnreadCounter implements TaskCallback {
		/**
		 * A new counter per refresh, so counts from earlier refreshes never mix in.
		 */
		private int unread;

		public boolean isEnabled() {
			return UserPrefs.getInstance(MsgService.this).getUser() != null;
		}

		public void onFailure(String errorMsg) {
		}

		/** Counts the page's unread messages; a full page asks for the next, as the list's "show more" does. */
		public void onSuccess(RequestParams result) {
			// Every page adds to the same total; status 0 counts as unread.
			Object[] messages = (Object[]) result.get("messageArray");
			if (messages != null)
				for (Object message : messages)
					if (((RequestParams) message).getInt("status") == 0)
						unread++;
			// A page of exactly pageSize asks for the next, after its last message's _id; e.g. 45
			// messages at pageSize 20 take pages of 20, 20 and 5.
			if (messages != null && messages.length == MsgsActivity.pageSize)
				PassApi.getMessageList(MsgService.this, ((RequestParams) messages[MsgsActivity.pageSize - 1]).getString("_id"), MsgsActivity.pageSize, this);
			else if (unread > 0 && activity != null)
				activity.postCardChanged(unread);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every connectivity change, losing the network too, calls sendPending, which checks the
		// network first.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setActivity(CardsActivity activity) {
		// May be null; counts arriving then are dropped.
		this.activity = activity;
	}

	/** Asks for the unread count, and sends what waits for the network. */
	public void refresh() {
		sendPending();
		PassApi.getMessageList(this, null, MsgsActivity.pageSize, new UnreadCounter());
	}

	/** Whether the card's new flag has been cleared. */
	public boolean isRead(String cardId) {
		return readIds.contains(cardId);
	}

	/** Keeps a new-flag clear made offline, to send when the network is back. */
	public void addPendingId(String cardId) {
		// The card counts as read at once, before the server hears of it.
		readIds.add(cardId);
		if (!pendingIds.contains(cardId))
			pendingIds.add(cardId);
	}

	private void sendPending() {
		if (!pendingIds.isEmpty() && CommAsyncTask.isNetworkAvailable(this)) {
			// Sent as one batch; the ids leave the list as soon as the call is made.
			PassApi.updatePassNewFlag(this, pendingIds.toArray(new String[pendingIds.size()]));
			pendingIds.clear();
		}
	}
}
