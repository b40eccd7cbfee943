package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The parts of the phone that Robolectric leaves to its host: the SMS store, and the services of
 * the manifest created when an activity binds them.
 */
public final class Phone {
	/** Sets the phone up for the app under test. */
	@SuppressWarnings("unchecked")
	public static void setUp() throws Exception {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Application app = RuntimeEnvironment.getApplication();
		// The Sina app is not installed: its sign-on service can't be bound.
		shadowOf(app).declareActionUnbindable("com.sina.weibo.remotessoservice");
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		if (info.services == null)
			return;
		for (ServiceInfo service : info.services) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.name);
			Intent intent = new Intent(app, type);
			Service created = Robolectric.buildService(type, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), created.onBind(intent));
		}
	}
}
