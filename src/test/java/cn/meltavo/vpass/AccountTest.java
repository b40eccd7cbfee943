package cn.meltavo.vpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.PinPad;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Logs;
import cn.meltavo.vpass.vo.User;
import image.loader.core.ImageLoader;
import stubs.device.Browser;

/** Login, the account screens, settings, PIN protection and third-party accounts. */
public class AccountTest extends ServerTestBase {
	/**
	 * The app's own preferences, so assertions see what the screens stored.
	 */
	UserPrefs prefs() {
		return UserPrefs.getInstance(RuntimeEnvironment.getApplication());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Waits instead of reading once, because the toast follows an asynchronous server reply.
	 */
	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	<T extends Activity> T open(Class<T> type) {
		// setup runs create, start, resume and visible, so views are laid out and clickable.
		return Robolectric.buildActivity(type).setup().get();
	}

	@Test
	public void mobileLoginRefusesAWrongCodeAndLogsInWithTheRightOne() {
		LoginMobileActivity login = open(LoginMobileActivity.class);
		type(login, R.id.et_mobileno, "13800138000");
		click(login, R.id.btn_code);
		// The toast proves the server issued a code for this number before one is typed.
		toast("验证码已发送，请注意查收！");
		type(login, R.id.et_code, "000000");
		click(login, R.id.btn_next);
		toast("验证码错误");
		assertNull(prefs().getUser());
		// The right code is whichever one the fake server generated for this number.
		type(login, R.id.et_code, server.smsCodes.get("13800138000"));
		click(login, R.id.btn_next);
		// A successful login finishes with RESULT_OK.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("u1", prefs().getUser().userId);
		assertEquals("张三", prefs().getUser().userName);
	}

	@Test
	public void passwordLoginAndANamelessUserIsAskedForAName() {
		LoginVPassActivity login = open(LoginVPassActivity.class);
		type(login, R.id.et_username, "zhangsan");
		type(login, R.id.et_pwd, "wrong1");
		click(login, R.id.btn_login);
		toast("账号或密码错误");
		type(login, R.id.et_pwd, "abc123");
		click(login, R.id.btn_login);
		waitFor(() -> prefs().getUser() != null);
		assertEquals("u1", prefs().getUser().userId);

		// u2 starts with no login name. These credentials let it sign in by password, and having
		// no user name sends it to AddUserInfoActivity.
		server.users.get("u2").put("loginname", "lisi01");
		server.users.get("u2").put("password", "pass99");
		LoginVPassActivity nameless = open(LoginVPassActivity.class);
		type(nameless, R.id.et_username, "lisi01");
		type(nameless, R.id.et_pwd, "pass99");
		click(nameless, R.id.btn_login);
		// peek leaves the intent in place; the next call takes it.
		waitFor(() -> shadowOf(nameless).peekNextStartedActivityForResult() != null);
		assertEquals(AddUserInfoActivity.class.getName(),
				shadowOf(nameless).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void theLoginChooserOpensTheLoginScreens() {
		LoginActivity chooser = open(LoginActivity.class);
		click(chooser, R.id.btn_mobile);
		assertEquals(LoginMobileActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		click(chooser, R.id.btn_vpass);
		assertEquals(LoginVPassActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		// QQ has no screen of its own: it goes through WeiboBindActivity with weiboType 1.
		click(chooser, R.id.btn_qq);
		Intent bind = shadowOf(chooser).getNextStartedActivity();
		assertEquals(WeiboBindActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(1, bind.getIntExtra("weiboType", -1));
	}

	@Test
	public void aForgottenPinIsReset() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		// The PIN is held both locally and on the server, so the reset must clear both.
		UserPrefs.setPin("1357");
		server.users.get("u1").put("pin", "1357");
		ForgetPwdActivity forget = open(ForgetPwdActivity.class);
		// The screen requests a code for the signed-in user's mobile number as it opens.
		waitFor(() -> server.smsCodes.containsKey("13800138000"));
		type(forget, R.id.et_verifycode, "999999");
		click(forget, R.id.btn_next);
		toast("验证码不正确！");
		type(forget, R.id.et_verifycode, server.smsCodes.get("13800138000"));
		click(forget, R.id.btn_next);
		waitFor(forget::isFinishing);
		assertNull(UserPrefs.getPin());
		// The server keeps a cleared PIN as an empty string, not a missing key.
		assertEquals("", server.users.get("u1").getString("pin"));
		assertTrue(shadowOf(forget).getResultIntent().getBooleanExtra("reset", false));
	}

	@Test
	public void theAccountNameFollowsThePatternAndIsSaved() {
		server.signIn(RuntimeEnvironment.getApplication(), "u2");
		AccountActivity account = open(AccountActivity.class);
		// An account with no name shows the name field and the repeat password field.
		assertTrue(account.findViewById(R.id.et_account).isShown() && account.findViewById(R.id.et_pwd_again).isShown());
		// Starts with a digit, so the pattern refuses it.
		type(account, R.id.et_account, "1abcdef");
		type(account, R.id.et_pwd, "secret1");
		type(account, R.id.et_pwd_again, "secret1");
		click(account, R.id.btn_save);
		// Checked at once: a refused name sends no request.
		assertTrue(server.users.get("u2").getString("loginname").isEmpty());
		type(account, R.id.et_account, "lisi_01");
		click(account, R.id.btn_save);
		waitFor(() -> "lisi_01".equals(server.users.get("u2").getString("loginname")));
		assertEquals("secret1", server.users.get("u2").getString("password"));
		// The local user is updated after the server, hence a second wait.
		waitFor(() -> "lisi_01".equals(prefs().getUser().loginName));

		// Once named, the screen shows the name and a row to change the password.
		AccountActivity named = open(AccountActivity.class);
		TextView name = (TextView) named.findViewById(R.id.tv_account);
		assertTrue(name.isShown() && !named.findViewById(R.id.et_account).isShown());
		assertEquals("微护照账号：lisi_01", name.getText().toString());
		tapInWindow(named, named.findViewById(R.id.ll_modify_pwd));
		assertEquals(AccountPwdActivity.class.getName(), shadowOf(named).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changingThePasswordNeedsTheOldOne() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		AccountPwdActivity change = open(AccountPwdActivity.class);
		type(change, R.id.et_pwd_old, "nope12");
		type(change, R.id.et_pwd, "newpass1");
		type(change, R.id.et_pwd_again, "newpass1");
		click(change, R.id.btn_save);
		toast("原密码错误");
		type(change, R.id.et_pwd_old, "abc123");
		click(change, R.id.btn_save);
		toast("保存成功！");
		assertEquals("newpass1", server.users.get("u1").getString("password"));
		// By the time the success toast shows, the screen is already finishing.
		assertTrue(change.isFinishing());
	}

	@Test
	public void theProfileIsSaved() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		AddUserInfoActivity profile = open(AddUserInfoActivity.class);
		assertEquals("手机号码：13800138000", ((TextView) profile.findViewById(R.id.tv_mobile)).getText().toString());
		type(profile, R.id.et_username, "张小三");
		click(profile, R.id.rl_female);
		click(profile, R.id.btn_ok);
		waitFor(() -> "张小三".equals(server.users.get("u1").getString("name")));
		assertEquals("女", server.users.get("u1").getString("gender"));
		waitFor(() -> "张小三".equals(prefs().getUser().userName));
	}

	@Test
	public void exitInSettingsLogsOut() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		SetActivity settings = open(SetActivity.class);
		assertEquals("张三", ((TextView) settings.findViewById(R.id.tv_username)).getText().toString());
		click(settings, R.id.btn_exit);
		// Exit asks first; only the positive button logs out.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logout is asynchronous, so the test waits for the server to log it.
		waitFor(() -> server.log.contains("logout"));
		assertNull(prefs().getUser());
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("isExit", false));
	}

	@Test
	public void theRecordsScreenListsTheHeldCardsLogs() throws Exception {
		Card card = new Card();
		Logs log = new Logs();
		// The trailing carriage return must be stripped from the shown text.
		log.description = "使用1次\r";
		log.time = "2026-12-01 10:00";
		card.logs = new Logs[] { log };
		ArrayList<Card> cards = new ArrayList<Card>();
		cards.add(card);
		// RecordsActivity reads the held cards from this cache entry, so the test needs no server.
		AppInitializer.save(CommonUtils.crc64("FirstPageDataListKey1"), cards);
		RecordsActivity records = open(RecordsActivity.class);
		android.widget.ListView list = (android.widget.ListView) records.findViewById(R.id.lv_records);
		assertEquals(1, list.getAdapter().getCount());
		// With no convertView, getView inflates a fresh row.
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("使用1次", ((TextView) row.findViewById(R.id.tv_messagebody)).getText().toString());
	}

	PinPad pad(SetPinActivity screen) {
		return screen.pinKeyboard;
	}

	void enter(PinPad pad, String pin, Dialog dialog) {
		// The key tagged 0 locates the keypad; its parent is the grid of keys.
		android.widget.GridLayout keys = (android.widget.GridLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content))
				.getChildAt(0).findViewWithTag(Integer.valueOf(0)).getParent();
		// In grid order, 1 to 9 are children 0 to 8 and 0 is child 10; '7' clicks child 6.
		for (char digit : pin.toCharArray())
			keys.getChildAt(digit == '0' ? 10 : digit - '1').performClick();
	}

	@Test
	public void pinProtectionTurnsOnAndOff() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		SetPinActivity screen = open(SetPinActivity.class);
		click(screen, R.id.iv_pin);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() || ShadowDialog.getShownDialogs().size() > 0);
		Dialog pinDialog = null;
		// The latest dialog need not be the PIN dialog, so all shown dialogs are searched.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof cn.meltavo.vpass.comp.PinDialog)
				pinDialog = shown;
		enter(pad(screen), "2468", pinDialog);
		// A new PIN must be entered twice; the first entry only asks for the repeat.
		assertEquals("请再输入一次", screen.hintView.getText().toString());
		enter(pad(screen), "2468", pinDialog);
		waitFor(() -> "2468".equals(UserPrefs.getPin()));
		assertEquals("2468", server.users.get("u1").getString("pin"));
		toast("密码设置成功！");

		// With a PIN set, one correct entry in the same dialog turns protection off.
		click(screen, R.id.iv_pin);
		enter(pad(screen), "2468", pinDialog);
		// A cleared PIN is stored on the server as an empty string.
		waitFor(() -> "".equals(server.users.get("u1").getString("pin")));
		assertNull(UserPrefs.getPin());
	}

	@Test
	public void thirdPartyAccountsShowBindAndUnbind() {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		// Slot 0 holds the Sina account; a stored uid and screen name show it as bound.
		prefs().setUid(0, "sina10001");
		prefs().setScreenName(0, "微博用户10001");
		ThirdAccountActivity accounts = open(ThirdAccountActivity.class);
		// Only the first three and last four digits show: 13800138000 appears as 138****8000.
		assertEquals("138****8000", ((TextView) accounts.findViewById(R.id.tv_mobile)).getText().toString());
		assertEquals("微博用户10001", ((TextView) accounts.findViewById(R.id.tv_xlweibo)).getText().toString());
		click(accounts, R.id.btn_xlweibo);
		toast("解绑成功！");
		assertNull(prefs().getUid(0));
		click(accounts, R.id.btn_qq);
		Intent bind = shadowOf(accounts).getNextStartedActivityForResult().intent;
		assertEquals(WeiboBindActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals(1, bind.getIntExtra("weiboType", -1));
	}

	@Test
	public void anOAuthSignInLogsInThroughTheServer() throws Exception {
		server.oauthAccount = "20002";
		// weiboType 2 is Renren, as the renren uid and screen name below show. fromLogin signs in
		// through the server.
		ActivityController<WeiboBindActivity> controller = Robolectric.buildActivity(WeiboBindActivity.class,
				new Intent().putExtra("weiboType", 2).putExtra("fromLogin", true)).setup();
		WeiboBindActivity bind = controller.get();
		// The sign-in page answers with a 302 redirect.
		assertEquals(302, Browser.follow((WebView) bind.findViewById(R.id.wv_login)));
		// A new account fills in its profile before the sign-in ends.
		waitFor(() -> shadowOf(bind).peekNextStartedActivityForResult() != null);
		Intent profileIntent = shadowOf(bind).getNextStartedActivityForResult().intent;
		AddUserInfoActivity profile = Robolectric.buildActivity(AddUserInfoActivity.class, profileIntent).setup().get();
		type(profile, R.id.et_username, "小人");
		click(profile, R.id.btn_ok);
		waitFor(profile::isFinishing);
		// Robolectric does not pass results between activities, so the profile's result is handed
		// to the bind screen by hand.
		shadowOf(bind).receiveResult(profileIntent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		assertTrue(bind.isFinishing());
		assertEquals(2, shadowOf(bind).getResultIntent().getIntExtra("weiboType", -1));
		User user = prefs().getUser();
		// The screen name is read only once a user exists, so a failed login fails this assert
		// instead of throwing NullPointerException.
		assertEquals("人人用户20002", user == null ? null : prefs().getScreenName(2));
		assertEquals("renren20002", prefs().getUid(2));
		RequestParams created = server.users.get(user.userId);
		// The server records the third-party uid under openUids, keyed by provider.
		assertEquals("renren20002", ((RequestParams) created.get("openUids")).getString("renren"));
	}

	@Test
	public void aShareToWeiboPostsTheTextAndPicture() throws Exception {
		server.signIn(RuntimeEnvironment.getApplication(), "u1");
		// onlyShare signs in to Sina for sharing without changing the app account.
		ActivityController<WeiboBindActivity> signIn = Robolectric.buildActivity(WeiboBindActivity.class,
				new Intent().putExtra("weiboType", 0).putExtra("onlyShare", true)).setup();
		Browser.follow((WebView) signIn.get().findViewById(R.id.wv_login));
		assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());

		// The logo is in the image cache, as the card screen left it.
		String logo = "http://acc2.service.example/images/logo_coffee.png";
		// The logo must be in the shared image cache first, as it would be after the card screen.
		Robolectric.buildActivity(CardsActivity.class).setup();
		ImageLoader.getInstance(RuntimeEnvironment.getApplication()).displayImage(new android.widget.ImageView(RuntimeEnvironment.getApplication()), logo);
		waitFor(() -> ImageLoader.getInstance(RuntimeEnvironment.getApplication()).getCache().getBitmap(logo) != null);
		Bitmap cached = ImageLoader.getInstance(RuntimeEnvironment.getApplication()).getCache().getBitmap(logo);
		Intent share = new Intent().putExtra("weiboType", 0).putExtra("title", "咖啡十次卡").putExtra("mnameField", "豆香咖啡")
				.putExtra("logoField", logo).putExtra("url", "http://i.app.example/share/1");
		WeiboShareActivity screen = Robolectric.buildActivity(WeiboShareActivity.class, share).setup().get();
		assertTrue(((EditText) screen.findViewById(R.id.etEdit)).getText().toString().contains("豆香咖啡"));
		click(screen, R.id.btn_send);
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("发送成功", shadowOf(screen).getResultIntent().getStringExtra("toast"));
		// The message argument prints the actual post if it does not match.
		assertTrue(server.posts.get(0), server.posts.get(0).startsWith("api.weibo.com /2/statuses/upload.json 我有一张“豆香咖啡”"));
		// The share must not recycle a bitmap it took from the shared cache.
		assertFalse(cached.isRecycled());
	}
}
