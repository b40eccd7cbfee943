/*
 * Application class that runs the core initializer on create and shuts it down on terminate. It
 * also offers helpers for starting the message service and for setting the analytics campaign and
 * installer id.
 */
package cn.meltavo.vpass;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.account.UserPrefs;

import com.google.analytics.tracking.android.EasyTracker;

public class VPassApp extends Application {
	
	public static String appTag = "VPass";
	private String campaignFormat = "utm_campaign=zenvavan_campaign&utm_source=%s";
	
	public final void startMsgService(){
		// The intent names the service by its action and is limited to this app's package.
		startService(new Intent("cn.meltavo.vpass.service.MsgService").setPackage(getPackageName()));
	}
	
	/**
	 * Does nothing when the app source is null. Otherwise the source fills the utm_source slot, so
	 * source "store" yields utm_campaign=zenvavan_campaign&utm_source=store. On the test server a
	 * fixed value takes its place. The source is also set as the installer id.
	 */
	public final void configureTracking(Context ctx) {
		UserPrefs.getInstance(ctx);
		String source = UserPrefs.getAppSource(ctx);
		if(source != null){
			EasyTracker.getInstance().setContext(ctx);
			
			String campaign;
			UserPrefs prefs = UserPrefs.getInstance(ctx);
			if (prefs.isTestServer())
				campaign = String.format(campaignFormat, "testenv.example");
			else
				campaign = String.format(campaignFormat, source);
			
			EasyTracker.getTracker().setCampaign(campaign);
			EasyTracker.getTracker().setAppInstallerId(source);
		}
		
	}
	
	@Override
	public void onCreate() {
		AppInitializer.start();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		campaignFormat = "utm_campaign=zenvavan_campaign&utm_source=%s";
	}

	@Override
	public void onTerminate() {
		AppInitializer.shutdown();
		super.onTerminate();
	}
	

}
