/*
 * On each resume, has the application reconfigure its tracking for the current screen.
 */
package cn.meltavo.vpass;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();

		((VPassApp) getApplication()).configureTracking(this);
	}
}
