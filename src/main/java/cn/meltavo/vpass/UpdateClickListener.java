package cn.meltavo.vpass;

import android.content.DialogInterface;

import cn.meltavo.vpass.util.CommonUtils;

/**
 * The update dialog's OK: opens the new version's download url.
 */
final class UpdateClickListener implements DialogInterface.OnClickListener {
	final CardsActivity activity;
	/**
	 * Opened as given, with no checks.
	 */
	final String url;

	UpdateClickListener(CardsActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The button pressed is ignored; any click on this listener opens url.
		CommonUtils.openInBrowser(activity, url);
	}
}
