package cn.meltavo.vpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Campaign;
import cn.zenvavan.plugin.ZenvaVanPlugin;
import stubs.device.SceneCamera;

/** The add-pass hub, nearby campaigns, the QR scanner, gifts and feedback. */
public class AddPassTest extends ServerTestBase {
	Context app = RuntimeEnvironment.getApplication();

	void signIn() {
		server.signIn(app, "u1");
	}

	/**
	 * Robolectric denies permissions unless granted, so location is granted, GPS enabled and its
	 * last fix set.
	 */
	void placeHere(double lng, double lat) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(lng);
		here.setLatitude(lat);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void theHubShowsTheUsersCodeAndACardPushedForItArrives() throws Exception {
		signIn();
		UserPrefs.setBytes("userToken", "token:u1".getBytes("UTF-8"));
		// The cards screen has set up the shared image loader before the hub opens.
		Robolectric.buildActivity(CardsActivity.class).setup();
		// The hub reads the user token stored above.
		CreatePassActivity hub = Robolectric.buildActivity(CreatePassActivity.class).setup().get();
		ImageView code = (ImageView) hub.findViewById(R.id.iv_stamp_code);
		assertNotNull(code.getBackground());
		assertEquals("u1", hub.qrManager.getExtraInfo());
		// A push for u1 delivers a card; the hub then finishes and returns it in createCardList.
		server.devicePush("u1", "WELCOME8");
		waitFor(hub::isFinishing);
		ArrayList<Card> created = shadowOf(hub).getResultIntent().getParcelableArrayListExtra("createCardList");
		assertEquals("新人咖啡券", created.get(0).extras.getString("title"));
		// The card reached the hub through the stamp request for u1.
		assertTrue(server.log.contains("stamp/u1"));
	}

	@Test
	public void nearbyCampaignsListByDistancePageRefreshAndClaim() throws Exception {
		signIn();
		// Campaign distances are measured from this fix; the nearest shows as 0.1km.
		placeHere(121.48, 31.2304);
		Robolectric.buildActivity(CardsActivity.class).setup();
		CardsLBSActivity nearby = Robolectric.buildActivity(CardsLBSActivity.class).setup().get();
		// The first page holds two campaigns, nearest first.
		waitFor(() -> nearby.cards.size() == 2);
		assertEquals("第二杯半价", ((Campaign) nearby.cards.get(0)).title);
		assertEquals("生日蛋糕九折", ((Campaign) nearby.cards.get(1)).title);
		ListView list = nearby.listView;
		TextView distance = (TextView) nearby.adapter.getView(0, null, list).findViewById(R.id.tv_distance);
		assertEquals("0.1km", distance.getText().toString());
		// Show more: the next page goes after the last campaign shown. Back at the top of the list,
		// pulling down reloads the first page in place of the list, and brings back the footer
		// that the last page removed: the second round shows more again.
		android.view.View pull = nearby.findViewById(R.id.ll_pull);
		for (int round = 1; round <= 2; round++) {
			tapInWindow(nearby, nearby.findViewById(R.id.rl_foot));
			waitFor(() -> nearby.cards.size() == 3);
			// The next page starts after issue2, the last campaign shown.
			assertEquals("issue2", server.lastRequest.get("getNearCampaigns").getString("sinceId"));
			// A pull reloads only while the list is at its top.
			list.setSelection(0);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			pullDown(pull);
			// One initial request, then one show-more and one pull per round: round 2 expects 1 +
			// 2 * 2 = 5.
			int requests = 1 + 2 * round;
			waitFor(() -> java.util.Collections.frequency(server.log, "getNearCampaigns") == requests && nearby.cards.size() == 2);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		// Receive claims the campaign's pass, once.
		nearby.adapter.getView(0, null, list).findViewById(R.id.btn_receive).performClick();
		// The first Receive creates exactly one card.
		waitFor(() -> nearby.createdCards.size() == 1);
		assertEquals("第二杯半价", ((Card) nearby.createdCards.get(0)).extras.getString("title"));
		nearby.adapter.getView(0, null, list).findViewById(R.id.btn_receive).performClick();
		waitFor(() -> "您已经领取过了".equals(ShadowToast.getTextOfLatestToast()));
		// Once the campaigns end, a pull empties the list.
		server.seed.put("campaigns", new org.json.JSONArray());
		// The sixth request: five from the rounds plus this pull.
		pullDown(pull);
		waitFor(() -> java.util.Collections.frequency(server.log, "getNearCampaigns") == 6 && nearby.cards.isEmpty());
		nearby.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(nearby).getResultCode());
		assertTrue(shadowOf(nearby).getResultIntent().getBooleanExtra("fromeLBS", false));
	}

	static void pullDown(android.view.View pull) {
		// Each step is an action and a y: down at 10, move to 200 and 400, up at 400, a 390-pixel
		// drag. Actions 0, 2 and 1 are DOWN, MOVE and UP.
		for (float[] step : new float[][] { { 0, 10 }, { 2, 200 }, { 2, 400 }, { 1, 400 } })
			pull.dispatchTouchEvent(android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(),
					android.os.SystemClock.uptimeMillis(), (int) step[0], 50, step[1], 0));
	}

	@Test
	public void theCampaignDetailPreviewsAndClaims() {
		signIn();
		Robolectric.buildActivity(CardsActivity.class).setup();
		Campaign campaign = new Campaign();
		campaign.issueId = "issue2";
		campaign.passDefineId = "def2";
		campaign.description = "生日蛋糕九折，到店出示即可使用。";
		// The campaign travels as a Parcelable extra.
		CardLBSDetailActivity detail = Robolectric.buildActivity(CardLBSDetailActivity.class,
				new Intent().putExtra("selectCard", (android.os.Parcelable) campaign)).setup().get();
		// The preview fills in after its server reply.
		waitFor(() -> detail.cardPreview.card != null);
		assertEquals("生日蛋糕九折", detail.cardPreview.card.extras.getString("title"));
		detail.findViewById(R.id.btn_receive).performClick();
		waitFor(() -> detail.createdCards.size() == 1);
		detail.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	ActivityController<CameraActivity> scanning;

	/**
	 * The previous scanner is destroyed first, so only one screen holds the camera.
	 */
	CameraActivity scanner() {
		if (scanning != null)
			scanning.pause().stop().destroy();
		scanning = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity camera = scanning.get();
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.sf_view);
		// The preview starts only once its surface reports a size; 480 by 800 is portrait.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		return camera;
	}

	/** Lets the preview run to its autofocus, when the camera takes a frame. */
	static Camera device(CameraActivity camera) throws Exception {
		// The field is private, so reflection reads the device the screen opened.
		Field field = CameraActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(camera);
	}

	static void focus(CameraActivity camera) throws Exception {
		Camera device = device(camera);
		// Three seconds of main-looper time lets the preview reach its autofocus request.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(shadowOf(device).hasRequestedAutoFocus());
		// A successful focus makes the screen take a frame of the SceneCamera scene.
		shadowOf(device).invokeAutoFocusCallback(true, device);
	}

	@Test
	public void aScannedPassLinkAddsTheCardAndAnotherLinkAsksFirst() throws Exception {
		signIn();
		// u1 makes the link and u2 scans it, so the pass goes to another user.
		String link = ((cn.meltavo.net.http.RequestParams) server.task("getPassShareInfo", params("passId", "p1", "userId", "u1"))).getString("url");
		server.signIn(app, "u2");
		SceneCamera.scene = link;
		// A camera that gives YUY2 frames, with no portrait scene: the screen turns landscape
		// and the image stays unturned.
		Camera yuy2 = Camera.open();
		// Set on a camera opened and released before the scanner opens it, so the scanner sees
		// YUY2.
		Camera.Parameters parameters = yuy2.getParameters();
		parameters.setPreviewFormat(android.graphics.ImageFormat.YUY2);
		yuy2.setParameters(parameters);
		yuy2.release();
		CameraActivity camera = scanner();
		assertEquals(0, shadowOf(device(camera)).getDisplayOrientation());
		focus(camera);
		waitFor(camera::isFinishing);
		ArrayList<Card> created = shadowOf(camera).getResultIntent().getParcelableArrayListExtra("createCardList");
		assertEquals("咖啡十次卡", created.get(0).extras.getString("title"));
		// u2 now holds exactly the one scanned pass.
		assertEquals(1, server.passes.get("u2").size());

		// In one camera session, a cancelled link, then another: the prompt shows the second.
		SceneCamera.scene = "http://www.example.com/first";
		// The first link is cancelled from its prompt.
		camera = scanner();
		focus(camera);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		SceneCamera.scene = "http://www.example.com/page";
		// Same session, new scene: the second focus decodes the new link.
		focus(camera);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否打开链接http://www.example.com/page？", shadowOf(ask).getMessage().toString());
		// The phone's browser is not the stock one, and a started activity must exist.
		android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With checkActivities on, startActivity fails unless a matching activity exists; the
		// browser added above is that activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted start before the started intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://www.example.com/page", shadowOf(camera).getNextStartedActivity().getDataString());
	}

	static cn.meltavo.net.http.RequestParams params(String... pairs) {
		cn.meltavo.net.http.RequestParams params = new cn.meltavo.net.http.RequestParams();
		// Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		return params;
	}

	@Test
	public void aGiftByQrCodeAndToAMobileNumber() throws Exception {
		signIn();
		// givenType 2 gives to a mobile number, 1 by QR code.
		GivenActivity byMobile = Robolectric.buildActivity(GivenActivity.class,
				new Intent().putExtra("givenType", 2).putExtra("position", "p2")).setup().get();
		byMobile.findViewById(R.id.btn_mobile).performClick();
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		((EditText) byMobile.findViewById(R.id.et_mobileno)).setText("1390013900");
		// Ten digits are refused, as empty input was; eleven are accepted.
		byMobile.findViewById(R.id.btn_mobile).performClick();
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		((EditText) byMobile.findViewById(R.id.et_mobileno)).setText("13900139000");
		byMobile.findViewById(R.id.btn_mobile).performClick();
		waitFor(() -> "转赠成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.pass("u2", "p2"));
		assertEquals(Activity.RESULT_OK, shadowOf(byMobile).getResultCode());

		// The giver keeps the card until the friend scans the QR code.
		GivenActivity byQr = Robolectric.buildActivity(GivenActivity.class,
				new Intent().putExtra("givenType", 1).putExtra("position", "p1")).setup().get();
		// The QR bitmap is made asynchronously.
		waitFor(() -> byQr.qrBitmap != null);
		// Showing the QR code does not move the pass; u1 still holds p1.
		assertNotNull(server.pass("u1", "p1"));
		Bitmap qr = byQr.qrBitmap;
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// ZXing decodes the drawn QR code into the fake camera's scene, so the scan sees exactly
		// what the screen drew.
		SceneCamera.scene = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		server.signIn(app, "u2");
		CameraActivity camera = scanner();
		focus(camera);
		waitFor(camera::isFinishing);
		assertNotNull(server.pass("u2", "p1"));
		// After the scan the pass has moved: u2 holds p1 and u1 no longer does.
		assertEquals(null, server.pass("u1", "p1"));
	}

	@Test
	public void feedbackIsSentAndTheHiddenCommandsSwitchRateAndServer() {
		signIn();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.et_feedback);
		feedback.findViewById(R.id.btn_send).performClick();
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		// A number is a hidden command, not feedback: 8000 sets the sample rate.
		text.setText("8000");
		// The limit counts down from 200: four characters leave 196.
		assertEquals("196", ((TextView) feedback.findViewById(R.id.tv_limit)).getText().toString());
		feedback.findViewById(R.id.btn_send).performClick();
		assertEquals(8000, ZenvaVanPlugin.sampleRate);
		assertEquals("change rate to 8k!", ShadowToast.getTextOfLatestToast());
		text.setText("44100");
		feedback.findViewById(R.id.btn_send).performClick();
		assertEquals(44100, ZenvaVanPlugin.sampleRate);
		// Read first, because the command flips whichever server is set.
		boolean test = UserPrefs.getInstance(app).isTestServer();
		text.setText("changeserver");
		feedback.findViewById(R.id.btn_send).performClick();
		assertEquals(!test, UserPrefs.getInstance(app).isTestServer());
		// Toggles back so later tests use the original server.
		UserPrefs.getInstance(app).toggleTestServer();

		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) again.findViewById(R.id.et_feedback)).setText("卡片显示很清楚");
		again.findViewById(R.id.btn_send).performClick();
		waitFor(again::isFinishing);
		// Plain text goes to the server as feedback.
		assertEquals("卡片显示很清楚", server.feedback.get(0).getString("content"));
	}
}
