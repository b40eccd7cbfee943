package cn.meltavo.vpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.wxapi.WXEntryActivity;

/** An open card's details, records, sharing, gift and delete; deep links; the welcome card; WeChat's answer. */
public class CardActionsTest extends CardsTestBase {
	/**
	 * Throws NullPointerException if no view has the id, and ClassCastException if that view is
	 * not a TextView.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Uses the view's current size, so the view must already be laid out: createBitmap throws for
	 * a width or height of zero.
	 */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void detailsShowTheMerchantAndItsBranchesByDistance() {
		// Permission and a last known position are set before the screen starts, so the distances
		// below are measured from this fixed point.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(121.48);
		here.setLatitude(31.2304);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		CardsActivity activity = startSignedIn();
		// A tap at y 10 lands on the top card, p1.
		tap(activity, 10);
		activity.findViewById(R.id.tv_detail).performClick();
		waitFor(() -> activity.termsView.getText().length() > 0);
		assertEquals("凭此卡可在豆香咖啡各门店使用，每次扣减一次。", activity.termsView.getText().toString());
		assertEquals("豆香咖啡（人民广场店）", text(activity.merchantLayout, R.id.tv_merchant_name));
		assertEquals("0.6KM", text(activity.merchantLayout, R.id.tv_distance));
		// Branch rows start at child 1, nearest first: 1.4KM comes before 1.9KM.
		View first = activity.branchLayout.getChildAt(1);
		View second = activity.branchLayout.getChildAt(2);
		assertEquals("外滩店", text(first, R.id.tv_merchant_shortname));
		assertEquals("1.4KM", text(first, R.id.tv_distance));
		assertEquals("南京西路店", text(second, R.id.tv_merchant_shortname));
		assertEquals("1.9KM", text(second, R.id.tv_distance));
		// A branch's name shows its details alone; the address copies to the clipboard.
		first.findViewById(R.id.tv_branch_name).performClick();
		// A branch row's fourth child holds its details; opening one leaves the others closed.
		assertEquals(View.VISIBLE, ((ViewGroup) first).getChildAt(3).getVisibility());
		assertEquals(View.GONE, ((ViewGroup) second).getChildAt(3).getVisibility());
		activity.merchantLayout.findViewById(R.id.btn_copy_addr).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("上海市黄浦区人民大道100号", clipboard.getText().toString());
		activity.merchantLayout.findViewById(R.id.tv_merchant_tel).performClick();
		assertEquals("tel:021-60000001", shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void withNoLocationTheBranchesShowWithoutDistances() {
		// No location permission is granted here, so no distance can be worked out, but the
		// branches are still listed.
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.findViewById(R.id.tv_detail).performClick();
		waitFor(() -> activity.termsView.getText().length() > 0);
		assertEquals(View.GONE, activity.merchantLayout.findViewById(R.id.tv_distance).getVisibility());
		assertEquals(View.VISIBLE, activity.branchLayout.getChildAt(2).getVisibility());
	}

	@Test
	public void recordsListTheCardsLogs() {
		CardsActivity activity = startSignedIn();
		// Five pixels below the second card's top edge, so the tap opens p2.
		tap(activity, activity.cardsPackage.getItemOffset(1) + 5);
		activity.findViewById(R.id.tv_pay_record).performClick();
		assertEquals(View.VISIBLE, activity.recordList.getVisibility());
		assertEquals(1, activity.logAdapter.getCount());
		View row = activity.logAdapter.getView(0, null, activity.recordList);
		assertEquals("2026-11-20 09:30 充值200元", ((TextView) row).getText().toString());
	}

	@Test
	public void sharingReachesWeChatAndSmsWithTheServersText() {
		// The list of sent requests is static and outlives each test, so it is cleared first.
		WXAPIFactory.sent.clear();
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.shareCardButton.performClick();
		activity.findViewById(R.id.iv_share_wx).performClick();
		// The request is sent only after the share text arrives from the server, hence the wait.
		waitFor(() -> !WXAPIFactory.sent.isEmpty());
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(0);
		assertEquals(0, req.scene);
		assertTrue(req.message.mediaObject.webpageUrl.startsWith("http://i.app.example/share/"));
		assertEquals("豆香咖啡|咖啡十次卡|豆香咖啡", req.message.description);
		// WeChat answers through WXEntryActivity, and the cards screen reads the answer on return.
		Intent answer = shadowOf(activity).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		controller.pause().resume();
		assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
		// A request from WeChat opens the cards screen.
		WXEntryActivity fromWeChat = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("wx_req_type", 3)).setup().get();
		assertEquals(CardsActivity.class.getName(), shadowOf(fromWeChat).getNextStartedActivity().getComponent().getClassName());

		// Peeking does not take the intent off the queue, so the SMS intent is still there for
		// getNextStartedActivity once it shows up.
		activity.findViewById(R.id.iv_share_sms).performClick();
		waitFor(() -> {
			Intent sms = shadowOf(activity).peekNextStartedActivity();
			return sms != null && Intent.ACTION_SENDTO.equals(sms.getAction());
		});
		String body = shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body");
		assertTrue(body, body.contains("豆香咖啡的咖啡十次卡") && body.contains("http://i.app.example/share/"));
	}

	/**
	 * The SMS intent from giftBySms; the SMS app's result is delivered against it.
	 */
	Intent smsApp;

	/**
	 * Opens p2, ticks the gift box and sends by SMS. By the time the SMS app is open, the server
	 * has already dropped p2 from u1.
	 */
	CardsActivity giftBySms() {
		CardsActivity activity = startSignedIn();
		tap(activity, activity.cardsPackage.getItemOffset(1) + 5);
		assertEquals("p2", activity.currentCard.cardId);
		activity.shareCardButton.performClick();
		activity.findViewById(R.id.cb_given).performClick();
		activity.findViewById(R.id.iv_share_sms).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(11, started.requestCode);
		smsApp = started.intent;
		assertNull(server.pass("u1", "p2"));
		return activity;
	}

	@Test
	public void aGiftBySmsRemovesTheCard() {
		CardsActivity activity = giftBySms();
		// Type 2 is a sent message in the SMS store; the message is stored before the result
		// arrives, as the SMS app would leave it.
		ContentValues sent = new ContentValues();
		sent.put("type", 2);
		sent.put("body", "赠送");
		activity.getContentResolver().insert(Uri.parse("content://sms"), sent);
		shadowOf(activity).receiveResult(smsApp, Activity.RESULT_OK, null);
		assertEquals("赠送成功！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !ids(activity).contains("p2"));
	}

	@Test
	public void aCancelledGiftComesBack() {
		CardsActivity activity = giftBySms();
		// A cancelled gift must give the card back to u1 on the server and put it back in the
		// stack.
		shadowOf(activity).receiveResult(smsApp, Activity.RESULT_CANCELED, null);
		assertEquals("赠送取消！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> server.pass("u1", "p2") != null);
		assertTrue(ids(activity).contains("p2"));
	}

	@Test
	public void deleteRemovesTheCardOnTheServerAndOnScreen() {
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.deleteCardButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is deleted until the confirmation is accepted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ids(activity).contains("p1"));
		assertNull(server.pass("u1", "p1"));
		// The welcome card stays last after a delete.
		assertEquals("p2 p3 welcome_card", ids(activity));
	}

	@Test
	public void aLinkClaimsACardAndAnUnknownCodeShowsTheServersMessage() {
		// The card images are still loading when the claim moves the cards down.
		server.imageGate = new java.util.concurrent.CountDownLatch(1);
		CardsActivity activity = startSignedIn();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://cards?code=WELCOME8")));
		// Five is the four cards plus the claimed one, which goes to the front at index 0.
		waitFor(() -> activity.cards.size() == 5);
		Card claimed = (Card) activity.cards.get(0);
		assertEquals("新人咖啡券", claimed.extras.getString("title"));
		assertNotNull(server.pass("u1", claimed.cardId));
		server.imageGate.countDown();
		waitFor(() -> activity.cardView.getPendingIndices().isEmpty());
		idle(1000);
		// The stack drawn after the images arrive must match a fresh refresh, so the claim's shift
		// left no card out of place.
		Bitmap claimedStack = draw(activity.cardsPackage);
		activity.cardsPackage.refresh();
		idle(1000);
		assertTrue(claimedStack.sameAs(draw(activity.cardsPackage)));

		// An unknown code shows the server's message and leaves the list as it was.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://cards?code=NOPE")));
		waitFor(() -> "领取码无效".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, activity.cards.size());
	}

	@Test
	public void aPassIdLinkOpensThatCard() {
		CardsActivity activity = startSignedIn();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://cards?passId=p2")));
		// The card counts as open once the stack is snapping and no longer locked; the idle lets
		// its opening finish.
		waitFor(() -> activity.cardsPackage.isSnapping() && !activity.cardsPackage.isLocked());
		idle(500);
		assertEquals("p2", activity.currentCard.cardId);
	}

	/**
	 * Opens the card by link, checks it, then closes it with back and waits for the stack to
	 * settle, so it can be called again.
	 */
	void openByLink(CardsActivity activity, String passId) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://cards?passId=" + passId)));
		waitFor(() -> activity.cardsPackage.isSnapping() && !activity.cardsPackage.isLocked());
		idle(500);
		assertEquals(passId, activity.currentCard.cardId);
		activity.onBackPressed();
		waitFor(() -> !activity.cardsPackage.isSnapping() && !activity.cardsPackage.isLocked());
		idle(500);
	}

	@Test
	public void passIdLinksReachBothEndsOfALongStack() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		// Thirty more cards: more than the stack holds at once.
		for (int i = 0; i < 30; i++)
			server.passes.get("u1").add(server.newPass(server.pass("u1", "p2"), "u1"));
		CardsActivity activity = start();
		// 34 is p1 to p3, the 30 copies and the welcome card. Index 32 is the card next to the
		// welcome card at the far end; p1 is at the other end.
		waitFor(() -> activity.cards.size() == 34);
		openByLink(activity, ((Card) activity.cards.get(32)).cardId);
		openByLink(activity, "p1");
	}

	@Test
	public void theWelcomeCardsButtons() {
		CardsActivity activity = start();
		activity.findViewById(R.id.wc_wx_click).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("exampleapp0000000000", clipboard.getText().toString());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.wc_vpass_click).performClick();
		// Each welcome card button leads somewhere different: the clipboard with a dialog, a web
		// page, or the bind screen.
		assertEquals("http://www.app.example", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.wc_wb_click).performClick();
		Intent bind = shadowOf(activity).getNextStartedActivity();
		assertEquals(WeiboBindActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(0, bind.getIntExtra("weiboType", -1));
	}
}
