package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.Phone;
import stubs.server.PassServer;

/**
 * The start command's host: starts the replacement server, launches the manifest's launcher
 * activity under Robolectric, runs the app as a phone would for a few seconds (starting each
 * activity it asks for), then prints the screen that shows with its texts and writes a PNG of its
 * window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		PassServer server = new PassServer().routeHttp();
		Phone.setUp();
		Application app = RuntimeEnvironment.getApplication();
		// START_USER=u1 starts as a phone already signed in as that seeded user.
		String user = System.getenv("START_USER");
		if (user != null)
			server.signIn(app, user);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// The first launcher activity is used. With none, get(0) throws.
		main.setClassName(app, launchers.get(0).activityInfo.name);
		Activity shown = launch(main);
		// 40 steps of 100 ms give the app about 4 s of looper time. The 50 ms sleeps give its
		// background threads about 2 s of real time.
		for (int step = 0; step < 40; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			// Each started activity is built and set up in turn. Only the latest counts as shown,
			// and earlier ones are not finished.
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				shown = launch(next);
		}
		System.out.println("Screen: " + shown.getClass().getName());
		System.out.println("Server calls: " + server.log);
		printTexts(shown.getWindow().getDecorView(), "");
		View root = shown.getWindow().getDecorView();
		// Drawing into the bitmap needs the NATIVE graphics mode. A decor view of zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the write fails when target does not
		// exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + png.getAbsolutePath());
		server.stop();
	}

	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws ClassNotFoundException {
		// The started intent must name its component class, which is loaded by name.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	static void printTexts(View view, String indent) {
		// A view that is not visible hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}
}
