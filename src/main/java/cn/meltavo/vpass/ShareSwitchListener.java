/*
 * Switches the processing panel between share and give modes when the toggle changes. Checked
 * disables the four share targets and underlines the give label; unchecked enables them again and
 * underlines share. procPromptText follows the chosen mode.
 */
package cn.meltavo.vpass;

import android.text.Html;
import android.widget.CompoundButton;

import cn.meltavo.vpass.account.UserPrefs;

final class ShareSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final CardsActivity activity;

	ShareSwitchListener (CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged (CompoundButton pView, boolean isChecked) {
		if (isChecked) {
			this.activity.shareWeiboView.setEnabled(false);
			this.activity.shareQqView.setEnabled(false);
			this.activity.shareRrView.setEnabled(false);
			this.activity.shareWxFriendsView.setEnabled(false);
			this.activity.shareLeftView.setText("分享");
			this.activity.givenRightView.setText(Html.fromHtml(String.format("<u>%s</u>", new Object[] { "赠送" })));
			this.activity.procPromptText.setText("赠送");
			UserPrefs.getInstance(this.activity);
			// Dialog 6 appears on every switch to give mode until the notGivenPrompt preference is
			// true.
			if (!UserPrefs.getBoolean("notGivenPrompt")) {
				this.activity.showDialog(6);
			}
		} else {
			this.activity.shareWeiboView.setEnabled(true);
			this.activity.shareQqView.setEnabled(true);
			this.activity.shareRrView.setEnabled(true);
			this.activity.shareWxFriendsView.setEnabled(true);
			this.activity.shareLeftView.setText(Html.fromHtml(String.format("<u>%s</u>", new Object[] { "分享" })));
			this.activity.givenRightView.setText("赠送");
			this.activity.procPromptText.setText("分享");
		}
	}
}
