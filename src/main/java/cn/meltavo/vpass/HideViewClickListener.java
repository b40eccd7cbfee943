/*
 * Dialog button handler that hides the picture frame of WeiboShareActivity with GONE, so it no
 * longer takes layout space; the button index is not checked.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;
import android.view.View;

// 隐藏图片
final class HideViewClickListener implements DialogInterface.OnClickListener {
	final WeiboShareActivity weiboShareActivity;

	HideViewClickListener(WeiboShareActivity weiboShareActivity) {
		this.weiboShareActivity = weiboShareActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.weiboShareActivity.picFrame.setVisibility(View.GONE);
	}
}
