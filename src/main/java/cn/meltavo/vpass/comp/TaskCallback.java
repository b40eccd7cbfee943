package cn.meltavo.vpass.comp;

import cn.meltavo.net.http.RequestParams;

public interface TaskCallback {
	/**
	 * Checked once, before the request is sent.
	 */
	public boolean isEnabled(); //whether the task can be run
    public void onFailure(String errorMsg);
    public void onSuccess(RequestParams result);
}
