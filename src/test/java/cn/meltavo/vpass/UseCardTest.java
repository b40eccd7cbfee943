package cn.meltavo.vpass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import cn.meltavo.vpass.account.UserPrefs;
import cn.zenvavan.plugin.AudioPlayer;
import cn.zenvavan.plugin.SoundPlayer;
import cn.zenvavan.plugin.ZenvaVanPlugin;
import stubs.device.MerchantDevice;
import stubs.device.MerchantNfc;

/** Using a card: its steps, the keypads and PIN, and the stamp by typed code, sound or NFC. */
public class UseCardTest extends CardsTestBase {
	/**
	 * The keypad used for counts and typed codes.
	 */
	GridView numbers(CardsActivity activity) {
		return (GridView) activity.findViewById(R.id.gv_keyboard);
	}

	/** Opens the first card, and enters the count on the number keypad up to the stamp step. */
	CardsActivity countUpToTheStamp(int count) {
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.useButton.performClick();
		idle(100);
		assertEquals("扣减次数", activity.procPromptText.getText().toString());
		// Key index n is the digit n + 1, so count must be 1 to 9. A count of 5 presses index 4.
		press(numbers(activity), count - 1);
		activity.procOkButton.performClick();
		idle(1000);
		assertEquals("扫描验证", activity.procPromptText.getText().toString());
		assertEquals("880001", activity.stampCodeText.getText().toString());
		return activity;
	}

	void typeCode(CardsActivity activity, String code) {
		activity.procOkButton.performClick();
		assertEquals("输入验证码", activity.procPromptText.getText().toString());
		for (char digit : code.toCharArray())
			press(numbers(activity), digit == '0' ? 10 : digit - '1');
		activity.procOkButton.performClick();
	}

	static int background(View view) {
		// The resource id the background came from, compared against the R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void aTypedCodeStampsTheCountAndTheServersCommandsRun() {
		// 5 is one whose amount in cents is not exact in floating point.
		CardsActivity activity = countUpToTheStamp(5);
		typeCode(activity, "1234");
		// The card starts at 10, so stamping 5 leaves 5.
		waitFor(() -> "5次".equals(activity.remainValueText.getText().toString()));
		// Each entry is pass:code:count.
		assertEquals(Arrays.asList("p1:1234:5"), server.stamps);
		assertEquals("5", activity.currentCard.extras.getString("no2.m_content"));
		assertEquals("使用5次", activity.currentCard.logs[0].description);
		assertEquals(R.drawable.stamp_success, background(activity.verifyResultView));
		assertEquals("5次", activity.payResultText.getText().toString());
	}

	@Test
	public void aStampWithoutACountShowsNoRemainder() {
		// A pass whose only step is the online stamp skips the count step, so the recorded count
		// is empty.
		server.pass("u1", "p1").put("stamp", new String[] { "online" });
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.useButton.performClick();
		idle(1000);
		typeCode(activity, "1234");
		waitFor(() -> activity.verifyResultView.getBackground() != null);
		assertEquals(Arrays.asList("p1:1234:"), server.stamps);
		assertEquals(R.drawable.stamp_success, background(activity.verifyResultView));
		// The missing count must not show up as text.
		assertFalse(activity.payResultText.getText().toString().contains("null"));
	}

	@Test
	public void aWrongCodeShowsTheServersMessage() {
		CardsActivity activity = countUpToTheStamp(1);
		typeCode(activity, "1111");
		waitFor(() -> activity.verifyResultView.getBackground() != null);
		// The server saw the request but recorded no stamp, so the count stays at 10.
		assertTrue(server.log.contains("stampFromH5") && server.stamps.isEmpty());
		assertEquals(R.drawable.stamp_failure, background(activity.verifyResultView));
		assertEquals("10", server.pass("u1", "p1").get("no2") == null ? null
				: ((cn.meltavo.net.http.RequestParams) server.pass("u1", "p1").get("no2")).getString("m_content"));
	}

	@Test
	public void usingUpTheCountMarksTheCardUsed() {
		// p1 takes p2's no2 with a count of 3, so stamping 3 leaves none.
		server.pass("u1", "p1").put("no2", server.pass("u1", "p2").get("no2"));
		((cn.meltavo.net.http.RequestParams) server.pass("u1", "p1").get("no2")).put("m_content", "3");
		CardsActivity activity = countUpToTheStamp(3);
		typeCode(activity, "1234");
		waitFor(() -> activity.currentCard.cardType == 4);
		assertFalse(activity.useButton.isEnabled());
		assertEquals(View.GONE, activity.shareCardButton.getVisibility());
	}

	@Test
	public void anEmptyCountGetsTheStepsOwnAnswer() {
		CardsActivity activity = startSignedIn();
		tap(activity, 10);
		activity.useButton.performClick();
		idle(100);
		// Index 9 is not a digit, so OK meets an empty count and the step keeps its prompt.
		press(numbers(activity), 9);
		activity.procOkButton.performClick();
		assertEquals("empty String", ShadowToast.getTextOfLatestToast());
		assertEquals("扣减次数", activity.procPromptText.getText().toString());
	}

	@Test
	public void thePinStepTakesTheStoredPinAndRefusesAnother() {
		UserPrefs.getInstance(RuntimeEnvironment.getApplication());
		UserPrefs.setPin("1357");
		CardsActivity activity = startSignedIn();
		// The offset of the second card in the cards package picks p2.
		tap(activity, activity.cardsPackage.getItemOffset(1) + 5);
		assertEquals("p2", activity.currentCard.cardId);
		activity.useButton.performClick();
		idle(100);
		assertEquals("刷卡支付", activity.procPromptText.getText().toString());
		// Index 4 enters the digit 5.
		press(numbers(activity), 4);
		activity.procOkButton.performClick();
		idle(100);
		assertEquals("输入凭证使用密码", activity.procPromptText.getText().toString());
		GridView pins = (GridView) activity.findViewById(R.id.gv_pin_keyboard);
		// The PIN keypad also maps index n to digit n + 1. 0000 is wrong, and 0, 2, 4, 6 types the
		// stored 1357.
		for (int key : new int[] { 0, 0, 0, 0 })
			press(pins, key);
		idle(700);
		assertEquals("密码错误，请重输", activity.procPromptText.getText().toString());
		for (int key : new int[] { 0, 2, 4, 6 })
			press(pins, key);
		idle(1000);
		assertEquals("扫描验证", activity.procPromptText.getText().toString());
	}

	@Test
	public void theSoundStampPlaysTheDataAndThePollBringsTheResult() throws Exception {
		CardsActivity activity = countUpToTheStamp(3);
		// The card's data, then the amount in cents (3 counts) over the network flag.
		byte[] sign = "sign:p1".getBytes(StandardCharsets.UTF_8);
		// The flag is the low byte, and the loop writes the int low byte first. The data is 7 + 4
		// = 11 bytes.
		int suffix = 1 | (1000003 << 8);
		byte[] data = Arrays.copyOf(sign, sign.length + 4);
		for (int i = 0; i < 4; i++)
			data[sign.length + i] = (byte) (suffix >>> (8 * i));
		AudioPlayer player = SoundPlayer.getInstance().getAudioPlayer();
		// The player's private samples field is read to see what was handed to playback.
		Field samples = AudioPlayer.class.getDeclaredField("samples");
		samples.setAccessible(true);
		waitFor(() -> {
			try {
				return samples.get(player) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// The expected PCM comes from the same encoder the app uses.
		assertArrayEquals(ZenvaVanPlugin.wnfcEncodeData2PCM(data), (short[]) samples.get(player));
		assertFalse(SoundPlayer.getInstance().isPaused());

		// The device's stamp of 3 reaches the app through the open poll, so 10 becomes 7.
		server.deviceStamp("p1", "3");
		waitFor(() -> "7次".equals(activity.remainValueText.getText().toString()));
		assertTrue(server.log.contains("stamp/p1"));
		// Playback pauses once the result has arrived.
		assertTrue(SoundPlayer.getInstance().isPaused());
	}

	@Test
	public void aFailedPollShowsTheTimeout() {
		CardsActivity activity = countUpToTheStamp(1);
		server.stampHold = 0;
		waitFor(() -> activity.verifyResultView.getBackground() != null);
		assertEquals(R.drawable.stamp_failure, background(activity.verifyResultView));
		assertEquals("获取验证结果超时，请重新开始验证！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theNfcExchangeSendsTheDataAndSubmitsTheDevicesCode() throws Exception {
		// The NFC feature, the hardware and the enabled adapter are all set, so the app sees
		// working NFC.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		MerchantNfc.received.clear();
		MerchantNfc.code = "1234";
		CardsActivity activity = countUpToTheStamp(1);
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle() }, 0L);
		Intent touched = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		controller.newIntent(touched);
		assertTrue(MerchantNfc.received.isEmpty());
		// Back after two seconds away, the app hands its data to the connected device.
		controller.pause();
		// 2100 ms goes just past the two seconds the test depends on.
		Thread.sleep(2100);
		controller.resume();
		controller.newIntent(touched);
		assertEquals(1, MerchantNfc.received.size());
		byte[] payload = MerchantDevice.payload(MerchantNfc.received.get(0));
		// The payload begins with the 7 UTF-8 bytes of "sign:p1".
		assertEquals("sign:p1", new String(payload, 0, 7, StandardCharsets.UTF_8));
		waitFor(() -> "9次".equals(activity.remainValueText.getText().toString()));
		assertEquals(Collections.singletonList("p1:1234:1"), server.stamps);
	}

	@Test
	public void theStampCodeShowsFullScreen() {
		CardsActivity activity = countUpToTheStamp(1);
		activity.stampCodeImage.performClick();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowQRCodeActivity.class.getName(), shown.getComponent().getClassName());
		ShowQRCodeActivity qr = Robolectric.buildActivity(ShowQRCodeActivity.class, shown).setup().get();
		// The full-screen text is the stamp code, a comma, and the count.
		assertEquals("880001,1", ((TextView) qr.findViewById(R.id.tv_stamp_code)).getText().toString());
		assertTrue(((android.widget.ImageView) qr.findViewById(R.id.iv_stamp_code)).getDrawable() != null
				|| qr.findViewById(R.id.iv_stamp_code).getBackground() != null);
		qr.findViewById(R.id.iv_close).performClick();
		assertTrue(qr.isFinishing());
	}
}
