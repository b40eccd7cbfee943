/*
 * Shows the splash layout and loads the server configuration, warning with a toast when it points
 * at the test environment. It then sets up analytics and per-device settings, and hands off to
 * SplashLaunchTask one second later. The tracker fetched in onCreate is used by onStart, which
 * logs a page view and a daily-launch event on every start. onStop closes the EasyTracker session
 * that onCreate opened.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import cn.meltavo.vpass.account.UserPrefs;
import cn.zenvavan.plugin.DeviceConfig;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class SplashActivity extends Activity {
	private Tracker tracker;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        
        VPassApp app = (VPassApp)getApplication();
        
		UserPrefs userPrefs = UserPrefs.getInstance(this);
		// This must run before isTestServer and configureTracking, because both read the server
		// setting it loads.
		userPrefs.loadServerConfig();
		if(userPrefs.isTestServer()) {
			Toast.makeText(this, "您现在进入的是测试环境！", Toast.LENGTH_SHORT).show();
		}

		
		//配置统计平台
		app.configureTracking(this);
		
        DeviceConfig.getInstance().loadForDevice(this, Build.MODEL.toLowerCase(), Build.BRAND.toLowerCase());
		
		//配置Google analytics
		EasyTracker.getInstance().activityStart(this);
		
		//跟踪日次活动
		tracker = EasyTracker.getTracker();
	    
        // A Handler created here is bound to the main thread's looper, so SplashLaunchTask runs on
        // the UI thread after 1000 ms.
        new Handler().postDelayed(new SplashLaunchTask(this), 1000);
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		tracker.trackView("page_splash");
		tracker.trackEvent("appointment_android", "select", "day_launch", 1L);
	}
    
    @Override
    protected void onStop() {
      super.onStop();
      // Stop the analytics tracking
      EasyTracker.getInstance().activityStop(this);
    }
    
    
   
}
