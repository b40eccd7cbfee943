package cn.meltavo.vpass.comp;

/** The pull-to-refresh events of PullLinearLayout. */
public interface PullRefreshListener {
	/** The pull was released: reload. */
	public void onRefresh();

	/** Pulled, not yet far enough to release; back is true when the pull went back. */
	public void onPullToRefresh(boolean back);

	public void onReleaseToRefresh();

	public void onRefreshing();

	public void onRefreshComplete();
}
