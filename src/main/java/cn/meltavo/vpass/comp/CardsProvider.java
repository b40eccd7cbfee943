/*
 * Contract between the card stack and its data: item count, views by absolute index, selection,
 * and the open, close and load-finished notifications that the card actions call.
 */
package cn.meltavo.vpass.comp;

import android.view.View;

public interface CardsProvider {
	public void reset();

	public View getView(int itemIndex);

	public void onItemOpened(int index);

	public void onLaidOut();

	public int getCount();

	public boolean selectItem(int index);

	public boolean onItemClosing();

	public void finishLoad();

	public void onItemClosed(int index);
}
