/*
 * Handles the result of a card-claim request from the message detail screen. A progress dialog is
 * shown when the request starts. On success, the activity's created-card list is replaced with
 * passes converted from the response, and the activity finishes with a result. On failure, the
 * dialog is hidden and the server message is shown as a toast.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

import java.util.ArrayList;

final class ClaimCardCallback implements TaskCallback {
    final MsgDetailActivity activity;

    ClaimCardCallback(MsgDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams result) {
        // A null or empty result only hides the progress dialog.
        if (result == null || result.size() == 0) {
            this.activity.progressDialog.hide();
        } else {
            this.activity.tracker.trackEvent("appointment_android", "select", "createcard_success_msg", 1L);
            // Any list left from an earlier claim is emptied and dropped, so createdCards stays
            // null when the response carries no passArray.
            if (this.activity.createdCards != null) {
                this.activity.createdCards.clear();
                this.activity.createdCards = null;
            }
            // Templates from the response are cached before the passes are converted.
            CardsActivity.cacheTemplates(result);
            Object[] passes = (Object[]) result.get("passArray");
            if (passes != null) {
                this.activity.createdCards = new ArrayList<>();
                CardsActivity.convertPasses(passes, this.activity.createdCards);
            }
            this.activity.finishWithResult();
        }
    }

    @Override
    public final void onFailure(String message) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final boolean isEnabled() {
        this.activity.progressDialog.setMessage("领取中...");
        this.activity.progressDialog.show();
        return true;
    }
}
