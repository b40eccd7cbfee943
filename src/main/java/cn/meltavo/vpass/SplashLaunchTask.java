/*
 * Leaves the splash screen by starting the cards screen and then finishing the splash activity.
 */
package cn.meltavo.vpass;

import android.content.Intent;

final class SplashLaunchTask implements Runnable {
    final SplashActivity activity;

    SplashLaunchTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(this.activity, CardsActivity.class);
        // An existing cards screen is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.activity.startActivity(intent);
        // Finishing removes the splash screen from the back stack, so pressing back on the cards
        // screen does not return to it.
        this.activity.finish();
    }
}
