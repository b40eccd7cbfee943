package cn.meltavo.vpass.comp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/** The dialog a PinPad shows itself in. */
public final class PinDialog extends Dialog {
	/**
	 * Wraps the given view in a dialog window with no title bar.
	 */
	public PinDialog(Context context, View content) {
		super(context);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
	}
}
