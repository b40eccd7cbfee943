package cn.meltavo.vpass;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Phone;
import stubs.server.PassServer;

/**
 * Runs the app under Robolectric against a fresh replacement server, reached through the JVM's
 * HTTP proxy setting, with the app's singletons forgotten between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected PassServer server;

	@Before
	public void startServer() throws Exception {
		// An earlier test may have left a SoundPlayer, so it is released first. Its instance field
		// stays set, because the loop below clears only the listed singletons.
		Field player = Class.forName("cn.zenvavan.plugin.SoundPlayer").getDeclaredField("instance");
		player.setAccessible(true);
		if (player.get(null) != null)
			((cn.zenvavan.plugin.SoundPlayer) player.get(null)).release();
		// Each listed class must declare a static field with the given name, or setup throws and
		// every test fails. Setting it to null makes the next getInstance build fresh state.
		for (String[] field : new String[][] { { "cn.meltavo.vpass.account.UserPrefs", "instance" },
				{ "cn.zenvavan.plugin.DeviceConfig", "instance" }, { "cn.meltavo.vpass.input.InputFlow", "instance" },
				{ "image.loader.core.ImageLoader", "instance" }, { "cn.meltavo.vpass.ZenvaVanManager", "instance" },
				{ "cn.zenvavan.plugin.PluginManager", "instance" } }) {
			Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Every test gets its own server, so logs and stamps start empty.
		server = new PassServer().routeHttp();
		Phone.setUp();
	}

	@After
	public void stopServer() throws Exception {
		// A stamp poll still open ends as the app ends it when its screen goes.
		Field manager = ZenvaVanManager.class.getDeclaredField("instance");
		manager.setAccessible(true);
		// The instance is null when the test never reached the manager.
		if (manager.get(null) != null)
			((ZenvaVanManager) manager.get(null)).stopStampThread();
		server.stop();
	}

	/** Taps the view with a finger through its window, as the screen delivers touches. */
	protected static void tapInWindow(android.app.Activity activity, android.view.View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// A DOWN then an UP at the view's centre in window coordinates. For example, a view at
		// (40, 100) that is 80 by 30 is tapped at (80, 115).
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP })
			activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(),
					android.os.SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
		// Runs the click work that the touch posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, since the server answers on other threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Lets callbacks posted from background threads run on the main looper. A condition
			// that is already true returns without idling.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives background threads time to post before the next check.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
