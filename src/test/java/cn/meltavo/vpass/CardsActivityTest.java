package cn.meltavo.vpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.vo.Card;

/** The start and the cards screen: the list, pulling, opening a card, the update check, back, badges. */
public class CardsActivityTest extends CardsTestBase {
	@Test
	public void splashHandsOverToTheCardsScreen() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing is started until the one-second delay has passed.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CardsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The splash's getAudioRecordParams request still reaches the server after it has
		// finished.
		waitFor(() -> server.log.contains("getAudioRecordParams"));
	}

	@Test
	public void signedOutTheWelcomeCardOpensWithTheLoginButton() {
		// Signed out, the only card is the welcome card, already open. No list is requested.
		CardsActivity activity = start();
		assertEquals("welcome_card", ids(activity));
		assertTrue(activity.cardsPackage.isSnapping());
		assertEquals("登录微护照", activity.useButton.getText().toString());
		assertFalse(server.log.contains("getFirstPageData"));
	}

	@Test
	public void theListComesFromTheServerThenFromTheCache() {
		CardsActivity activity = startSignedIn();
		assertEquals("p1 p2 p3 welcome_card", ids(activity));
		// With the screen gone and the server stopped, the second start can only fill the list
		// from the cache; the failed request ends in a toast.
		controller.pause().stop().destroy();
		server.stop();
		CardsActivity again = Robolectric.buildActivity(CardsActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("p1 p2 p3 welcome_card", ids(again));
	}

	@Test
	public void pullingDownReloadsTheList() {
		CardsActivity activity = startSignedIn();
		server.pass("u1", "p2").put("newFlag", 1);
		// A downward drag from y 20 to 600, then a release, starts the reload.
		touch(activity.pullCardsPackage, MotionEvent.ACTION_DOWN, 20);
		touch(activity.pullCardsPackage, MotionEvent.ACTION_MOVE, 300);
		touch(activity.pullCardsPackage, MotionEvent.ACTION_MOVE, 600);
		touch(activity.pullCardsPackage, MotionEvent.ACTION_UP, 600);
		// Two list requests: one at start and one for the pull.
		waitFor(() -> Collections.frequency(server.log, "getFirstPageData") == 2 && !activity.pullCardsPackage.isLoading());
		// After the reload, p2 is either flagged as new at index 1 or moved to the front; both are
		// accepted.
		waitFor(() -> ((Card) activity.cards.get(1)).enabled || ((Card) activity.cards.get(0)).cardId.equals("p2"));
		assertEquals("下拉刷新", activity.refreshTitle.getText().toString());
	}

	@Test
	public void aNewCardOpensClearsItsFlagAndCloses() {
		CardsActivity activity = startSignedIn();
		// The first card starts marked as new, because of its newFlag.
		assertTrue(((Card) activity.cards.get(0)).enabled);
		tap(activity, 10);
		assertEquals("p1", activity.currentCard.cardId);
		assertEquals(View.VISIBLE, activity.cardInfoView.getVisibility());
		assertEquals("我要使用", activity.useButton.getText().toString());
		waitFor(() -> server.log.contains("updatePassNewFlag"));
		assertEquals(0, server.pass("u1", "p1").getInt("newFlag"));
		activity.onBackPressed();
		// Closing the card drops its new mark on screen as well as on the server.
		waitFor(() -> !activity.cardsPackage.isSnapping());
		assertEquals(View.INVISIBLE, activity.cardInfoView.getVisibility());
		assertFalse(((Card) activity.cards.get(0)).enabled);
	}

	@Test
	public void backClosesTheCardThenExitsOnTheSecondPress() {
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.onBackPressed();
		waitFor(() -> !activity.cardsPackage.isSnapping());
		// The first back press after closing the card only warns; the second one exits.
		activity.onBackPressed();
		assertEquals("再次点击返回键退出程序！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewerVersionOffersTheUpdateAndAForcedOneFinishesOnCancel() {
		// A version code above the app's brings up the offer, and accepting opens this URL.
		server.version.put("code", 99);
		server.version.put("url", "http://m.app.example/vpass.apk");
		CardsActivity activity = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.0"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://m.app.example/vpass.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		// The first screen is destroyed before the forced run.
		controller.pause().stop().destroy();

		server.version.put("forceFlag", 1);
		// Cleared so that the offer from the first run is not taken as the forced dialog.
		ShadowAlertDialog.reset();
		CardsActivity forced = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A forced update offers no "later": its negative button has no text.
		assertNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().length() > 0 ? "later" : null);
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(forced.isFinishing());
	}

	@Test
	public void hidingUsedCardsLeavesThemOutOfTheStack() {
		CardsActivity activity = startSignedIn();
		// Five pixels into the fourth card, the welcome card.
		tap(activity, activity.cardsPackage.getItemOffset(3) + 5);
		assertEquals("welcome_card", activity.currentCard.cardId);
		activity.hiddenCardsIcon.performClick();
		waitFor(() -> !activity.cardsPackage.isSnapping());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(UserPrefs.getBoolean("isAvaliableSequence"));
		// With used cards hidden, the provider has no view at index 2 but still has one at index
		// 1.
		assertNull(activity.cardsProvider.getView(2));
		assertTrue(activity.cardsProvider.getView(1) != null);
	}

	@Test
	public void theMessageServiceShowsTheUnreadCount() {
		CardsActivity activity = startSignedIn();
		// The two unread messages on the server at the start.
		assertEquals("2", activity.msgCountView.getText().toString());
		RequestParams message = new RequestParams();
		message.put("_id", "msg3");
		message.put("status", 0);
		message.put("time", 1765200000000L);
		message.put("type", 1);
		message.put("messageBody", "新活动");
		server.messages.get("u1").add(message);
		// Thirty newer messages, all read, push the unread ones to the second page.
		for (int i = 0; i < 30; i++) {
			RequestParams read = new RequestParams();
			read.put("_id", "read" + i);
			read.put("status", 1);
			read.put("time", 1766000000000L + i);
			server.messages.get("u1").add(read);
		}
		// The count can only reach 3 if unread messages beyond the first page are counted too.
		activity.msgService.refresh();
		waitFor(() -> "3".equals(activity.msgCountView.getText().toString()));
	}

	@Test
	public void aUserWithNoCardsGetsItsTokenAndNoBadge() {
		// u2 has no cards: the badge stays hidden, and the token is still stored as UTF-8 bytes.
		server.signIn(RuntimeEnvironment.getApplication(), "u2");
		CardsActivity activity = start();
		waitFor(() -> server.log.contains("getMessageList"));
		idle(500);
		assertEquals(View.GONE, activity.msgCountView.getVisibility());
		assertEquals("token:u2", new String(UserPrefs.getBytes("userToken"), java.nio.charset.StandardCharsets.UTF_8));
	}

	@Test
	public void aBindErrorLogsTheUserOut() {
		CardsActivity activity = startSignedIn();
		// Only the text after the "errorbind:" prefix is shown in the dialog.
		Intent intent = new Intent(activity, CardsActivity.class).putExtra("bindError", "errorbind:您的账号已在其他设备登录");
		controller.newIntent(intent);
		waitFor(() -> server.log.contains("logout"));
		waitFor(() -> UserPrefs.getInstance(activity).getUser() == null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号已在其他设备登录", shadowOf(dialog).getMessage().toString());
		// After logout the server holds an empty entry for this client id.
		assertEquals(Arrays.asList(""), Collections.singletonList(server.clients.get(UserPrefs.getClientId())));
	}
}
