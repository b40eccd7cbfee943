package cn.meltavo.vpass.comp;

/** The pull-to-refresh events of PullCardsPackage. */
public interface PullCardsListener {
	/**
	 * Called when a pull drops back under the header's height after having passed it.
	 */
	public void onPullToRefresh();

	public void onReleaseToRefresh();

	/** A non-zero value means the pull was released and a reload should start. */
	public void onRefreshing(int start);

	public void onRefreshComplete();
}
