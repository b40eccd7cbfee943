/*
 * Dialog button handler that empties the share text field of WeiboShareActivity, whichever button
 * index is passed.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

// 清空所输入的信息的对话框
final class ClearContentClickListener implements DialogInterface.OnClickListener {
	final WeiboShareActivity weiboShareActivity;

	ClearContentClickListener(WeiboShareActivity weiboShareActivity) {
		this.weiboShareActivity = weiboShareActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.weiboShareActivity.editText.setText("");
	}
}
