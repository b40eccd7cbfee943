package cn.meltavo.vpass;

import android.content.Intent;

/**
 * Opens the cards screen from the splash screen, then finishes the splash.
 */
final class SplashLaunchTask implements Runnable {
    final SplashActivity activity;

    SplashLaunchTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(this.activity, CardsActivity.class);
        // 67108864 is FLAG_ACTIVITY_CLEAR_TOP and 536870912 is FLAG_ACTIVITY_SINGLE_TOP, so an
        // existing cards screen is reused.
        intent.addFlags(67108864);
        intent.addFlags(536870912);
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
