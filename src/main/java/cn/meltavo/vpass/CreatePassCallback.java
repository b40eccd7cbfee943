/*
 * Reacts to pass creation in CreatePassActivity. On success it reads the last result held by
 * qrManager, caches its templates and converts its passArray into the activity's createdCards. It
 * then logs a tracking event and finishes with a result. onError logs the message and shows it as
 * a toast; onVerifying and onReset do nothing.
 */
package cn.meltavo.vpass;

import android.util.Log;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;

final class CreatePassCallback implements VerifyListener {
	final CreatePassActivity activity;

	CreatePassCallback(CreatePassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess() {
		RequestParams result = this.activity.qrManager.getLastResult();
		if (result != null) {
			CardsActivity.cacheTemplates(result);
			// Without a passArray no card is added and the activity stays open. A null last result
			// does nothing at all.
			Object[] passes = (Object[]) result.get("passArray");
			if (passes != null) {
				CardsActivity.convertPasses(passes, activity.createdCards);
				activity.tracker.trackEvent("appointment_android", "select",
						"createcard_success_audio", 1L);
				activity.finishWithResult();
			} else {
				Toast.makeText(this.activity, "没有生成新卡！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onVerifying() {
		
	}

	@Override
	public void onError(int arg0, String message) {
		Log.d("ZenvaVanCallback", message);
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReset() {
		
	}
}
