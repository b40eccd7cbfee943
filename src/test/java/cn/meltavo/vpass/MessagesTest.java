package cn.meltavo.vpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.vo.Card;

/** The message list: paging, pulling, reading, and claiming a card from a message. */
public class MessagesTest extends CardsTestBase {
	CardsActivity cards;
	ActivityController<MsgsActivity> list;

	/**
	 * Opens the list from the cards screen's message button, then waits until the first page is
	 * shown and the progress dialog has closed.
	 */
	MsgsActivity openMessages() {
		cards = startSignedIn();
		cards.findViewById(R.id.btn_msg).performClick();
		ShadowActivity.IntentForResult started = shadowOf(cards).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		list = Robolectric.buildActivity(MsgsActivity.class, started.intent).setup();
		MsgsActivity messages = list.get();
		waitFor(() -> server.log.contains("getMessageList") && messages.adapter.getCount() > 0 && !messages.progressDialog.isShowing());
		idle(100);
		return messages;
	}

	static String body(MsgsActivity messages, int row) {
		return messages.messages.get(row).body;
	}

	/** Taps the list's row, as a finger does. */
	static void tapRow(MsgsActivity messages, int row) {
		ListView view = messages.listView;
		// Uses a fresh view from the adapter, so the row can be tapped even when it is off screen.
		view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
	}

	/**
	 * Read messages with ids old0, old1 and so on, each a minute older than the last and all older
	 * than the seeded ones, so they sort after them.
	 */
	void addMessages(int count) {
		for (int i = 0; i < count; i++) {
			RequestParams message = new RequestParams();
			message.put("_id", "old" + i);
			message.put("status", 1);
			message.put("time", 1700000000000L - i * 60000L);
			message.put("type", 1);
			message.put("messageBody", "旧消息" + i);
			server.messages.get("u1").add(message);
		}
	}

	@Test
	public void theListShowsTheServersMessagesNewestFirstWithUnreadMarked() {
		MsgsActivity messages = openMessages();
		// The three messages the server starts with.
		assertEquals(3, messages.adapter.getCount());
		assertEquals("豆香咖啡送您一张新人咖啡券，点击领取", body(messages, 0));
		assertEquals("您的咖啡卡有新的优惠", body(messages, 1));
		assertEquals("欢迎使用微护照", body(messages, 2));
		View unread = messages.adapter.getView(2, null, messages.listView);
		View read = messages.adapter.getView(1, null, messages.listView);
		assertEquals(View.VISIBLE, unread.findViewById(R.id.iv_new).getVisibility());
		assertEquals(View.INVISIBLE, read.findViewById(R.id.iv_new).getVisibility());
	}

	@Test
	public void showMoreAppendsTheNextPage() {
		// 32 added plus 3 seeded makes 35. The first page holds 30: the 3 seeded and old0 to
		// old26. That is why sinceId is old26.
		addMessages(32);
		MsgsActivity messages = openMessages();
		assertEquals(30, messages.messages.size());
		ListView view = messages.listView;
		// Scrolls to the end so the footer is inside the window to be tapped.
		view.setSelection(view.getCount() - 1);
		idle(100);
		tapInWindow(messages, messages.findViewById(R.id.rl_foot));
		waitFor(() -> messages.messages.size() == 35);
		assertEquals("旧消息31", messages.messages.get(34).body);
		assertEquals("old26", server.lastRequest.get("getMessageList").getString("sinceId"));
	}

	@Test
	public void pullingDownReloadsTheList() {
		MsgsActivity messages = openMessages();
		View pull = messages.findViewById(R.id.ll_pull);
		for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), (int) step[0], 50,
					step[1], 0));
		// The pull's request is the third getMessageList in the log.
		waitFor(() -> Collections.frequency(server.log, "getMessageList") == 3);
		waitFor(() -> "下拉刷新".equals(messages.procTitleView.getText().toString()));
		assertEquals(3, messages.messages.size());
	}

	@Test
	public void readMessagesAreReportedAndTheUnreadCountReturns() {
		MsgsActivity messages = openMessages();
		// Row 2 is the unread message, the first one in the server's list.
		tapRow(messages, 2);
		waitFor(() -> server.messages.get("u1").get(0).getInt("status") == 1);
		messages.onBackPressed();
		assertTrue(messages.isFinishing());
		Intent result = shadowOf(messages).getResultIntent();
		assertEquals(1, result.getIntExtra("readMsgCount", -1));
		// One message was read, so the badge drops from 2 to 1.
		shadowOf(cards).receiveResult(new Intent(cards, MsgsActivity.class), Activity.RESULT_OK, result);
		assertEquals("1", cards.msgCountView.getText().toString());
	}

	MsgDetailActivity openDetail(MsgsActivity messages) {
		tapRow(messages, 0);
		Intent detail = shadowOf(messages).getNextStartedActivityForResult().intent;
		MsgDetailActivity screen = Robolectric.buildActivity(MsgDetailActivity.class, detail).setup().get();
		waitFor(() -> server.log.contains("getPassInfoByCode") && !screen.progressDialog.isShowing());
		return screen;
	}

	@Test
	public void aMessagesCardIsPreviewedAndClaimedOnce() {
		MsgsActivity messages = openMessages();
		// Both screens load the same message's card before either one claims it.
		MsgDetailActivity first = openDetail(messages);
		MsgDetailActivity second = openDetail(messages);
		assertEquals(View.VISIBLE, first.cardView.getVisibility());
		assertEquals("消息赠券", first.cardPreview.card.extras.getString("title"));
		waitFor(() -> first.receiveButton.isEnabled());
		first.receiveButton.performClick();
		waitFor(first::isFinishing);
		Intent claimed = shadowOf(first).getResultIntent();
		assertEquals(1, claimed.getParcelableArrayListExtra("createCardList").size());

		// The second claim is refused and its screen stays open.
		second.receiveButton.performClick();
		waitFor(() -> "您已经领取过了".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());

		// A claim ends the list screen and passes the new card on to the cards screen, which puts
		// it first.
		shadowOf(messages).receiveResult(new Intent(messages, MsgDetailActivity.class), Activity.RESULT_OK, claimed);
		assertTrue(messages.isFinishing());
		shadowOf(cards).receiveResult(new Intent(cards, MsgsActivity.class), Activity.RESULT_OK, shadowOf(messages).getResultIntent());
		waitFor(() -> "消息赠券".equals(((Card) cards.cards.get(0)).extras.getString("title")));
		// A freshly opened list shows the card as already claimed.
		MsgDetailActivity again = openDetail(Robolectric.buildActivity(MsgsActivity.class).setup().get());
		assertEquals("已领取", again.receiveButton.getText().toString());
	}
}
