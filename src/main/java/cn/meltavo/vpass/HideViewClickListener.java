package cn.meltavo.vpass;

import android.content.DialogInterface;

// 隐藏图片
final class HideViewClickListener implements DialogInterface.OnClickListener {
	final WeiboShareActivity weiboShareActivity;

	HideViewClickListener(WeiboShareActivity paramWeiboShareActivity) {
		this.weiboShareActivity = paramWeiboShareActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		this.weiboShareActivity.picFrame.setVisibility(8);
	}
}
