/*
 * Dialog button handler that empties FeedbackActivity's content input, whichever button was
 * pressed.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

final class FeedbackClearListener implements DialogInterface.OnClickListener {
	final FeedbackActivity activity;

	FeedbackClearListener(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int whichButton) {
		this.activity.contentInput.setText("");
	}
}
