/*
 * Reacts to a card verification. onVerifying shows the loading dialog with the verify prompt, and
 * onSuccess applies the controller's last result and shows a positive verify result. onError hides
 * the dialog and acts on the error code. onReset clears the entered amount.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

final class VerifyResultHandler implements VerifyListener {
	final CardsActivity activity;	
	
	VerifyResultHandler(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess() {
        activity.loadingDialog.hide();
        activity.updateAfterVerify(activity.cardController.getLastResult());
        activity.showVerifyResult(true);
    }

	@Override
    public final void onError(int errCode, String errMsg) {
        activity.loadingDialog.hide();
        // Codes 1, 2 and 4 only toast the message, and 1 and 2 are also tracked. Codes 3 and 7
        // show an alert and a failed verify result. Any other code does nothing beyond hiding the
        // dialog.
        switch (errCode) {
            default:
                break;

            case 1:
                activity.tracker.trackEvent("appointment_android", "select", "verify_error_no_code", 1L);
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                break;

            case 3:
                activity.tracker.trackEvent("appointment_android", "select", "verify_error", 1L);
                // Code 3 toasts only when there is a message; showAlert is called either way.
                if (errMsg != null) {
                    Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                    activity.showAlert(errMsg, true);
                } else {
                    activity.showAlert(errMsg, true);
                }
                activity.showVerifyResult(false);
                break;

            case 2:
                activity.tracker.trackEvent("appointment_android", "select", "verify_error_empty_verifydata", 1L);
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                break;

            case 4:
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                break;

            case 6:
                // Code 6 reloads the verify commands, shows dialog 3 and resets input when a value
                // was entered, but shows no failed result.
                activity.loadVerifyCommands();
                activity.tracker.trackEvent("appointment_android", "select", "verify_timing", 1L);
                activity.showDialog(3);
                if (activity.inputValue != null) {
                    activity.resetInput();
                }

                break;

            case 7:
                activity.tracker.trackView("page_mcard_detail");
                activity.tracker.trackEvent("appointment_android", "select", "verify_error_from_server", 1L);
                activity.showAlert(errMsg, true);
                activity.showVerifyResult(false);
                break;
        }
    }    

	@Override
	public final void onVerifying() {
        activity.loadingDialog.setMessage(activity.getResources().getText(R.string.prompt_verify));
        activity.loadingDialog.show();
    }    

	@Override
	public final void onReset() {
        activity.inputAmount = null;
    }
}
