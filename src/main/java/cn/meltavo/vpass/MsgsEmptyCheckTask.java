/*
 * Runnable that only resets the message screen's loading views through
 * MsgsActivity.resetLoadingViews.
 */
package cn.meltavo.vpass;

final class MsgsEmptyCheckTask implements Runnable {
    final MsgsActivity activity;

    MsgsEmptyCheckTask(MsgsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MsgsActivity.resetLoadingViews(this.activity);
    }
}
