package cn.meltavo.vpass.comp;

import android.view.View;

/**
 * Supplies card views by absolute item index.
 */
public interface CardsProvider {
	public void reset();

	public View getView(int itemIndex);

	public void recycle(int viewIndex);

	public void recycleAll();

	public int getCount();

	public boolean isRecyclable(int viewIndex);

	public boolean hasPending();

	public void finishLoad();

	public void scrollBy(int index);
}
