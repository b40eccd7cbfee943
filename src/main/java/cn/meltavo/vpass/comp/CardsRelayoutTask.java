/*
 * Collapses the card at index out of the visible stack and prepares the new layout for
 * offsetAnimator. The collapsed card's bitmap is freed and later cards are moved up by its height.
 * New cards are captured below until the view is full, and earlier cards above if a bottom gap
 * appears. index must hold an absolute adapter position before execute runs, and it is reset to -1
 * afterwards.
 */
package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;

import cn.meltavo.vpass.util.CommonUtils;

/**
 * Task to layout all visible items
 *
 */
final class CardsRelayoutTask extends CardsAction {
    

    CardsRelayoutTask(final CardsPackage pkg) {
    	super(pkg);
    }
    	
	int index;
	@Override
	public final void execute(CardsMoveAnimator animator){
		super.execute(animator);
		
		// Bitmaps and offsets are kept only for visible cards counted from firstIndex, so the list
		// position is index minus firstIndex; e.g. index 7 with firstIndex 5 gives 2.
		int toRemove = index - cards.firstIndex;
        Bitmap collapsedBitmap = cards.itemBitmaps.get(toRemove);
        cards.itemBitmaps.set(toRemove, null);
        // A stacked card takes its bitmap height divided by stackDivisor; e.g. a 300 px bitmap
        // with divisor 3 frees 100 px, and a null bitmap frees nothing.
        int collapseDiff = (collapsedBitmap == null) ? 0 : (collapsedBitmap.getHeight() / cards.stackDivisor);
        int len = cards.itemOffsets.size();
        
        //清空位移数据
        cards.targetOffsets.clear();
        cards.startOffsets.clear();
        // startOffsets begins as a copy of the current positions and is edited into the new
        // layout, while itemOffsets keeps the current ones.
        cards.startOffsets.addAll(cards.itemOffsets);
        
        //调整后面位置的卡片的位置
        int i = toRemove + 1;
        // index now advances in step with i, so after the loop it is firstIndex plus the list
        // length, the first item past the visible list.
        index++;
        //释放卡片占用的内存
        if (collapsedBitmap != null) {
            collapsedBitmap.recycle();
        }
        // When the collapsed card is the last visible one, nothing moves and no animation starts.
        if(i < len){
	        for (; i < len; i++) {
	            int offset = cards.startOffsets.get(i) - collapseDiff;
	            cards.startOffsets.set(i, offset);
	            index++;
	        }
	        
	        cards.adapter.onItemClosed(cards.focusIndex+cards.firstIndex);
	        cards.recycleSelected();
	        cards.clearItems();
	        
	        //获得位于最后但有有效卡片图像的View在整个布局中的位置
	        i = cards.itemBitmaps.size() - 1;
	        int lastVisibleOffset = cards.itemOffsets.get(i);
	        // Entries may hold null bitmaps, so the height is taken from the entry
	        // findNearestBitmap returns for the last position.
	        int lastVisibleItemHeight = cards.itemBitmaps.get(cards.findNearestBitmap(i, false)).getHeight() / cards.stackDivisor;
	        lastVisibleOffset += lastVisibleItemHeight;
	        int maxOffset = cards.getMeasuredHeight() + collapseDiff;
	        // Cards are captured below the list until the adapter runs out or the next offset
	        // passes the limit; layoutItem's return becomes the next offset.
	        while (index < cards.itemCount && lastVisibleOffset < maxOffset) {
	        	//生成一个卡片
		        cards.currentView = cards.adapter.getView(index);
		        cards.itemOffsets.add(lastVisibleOffset);
		        cards.startOffsets.add(lastVisibleOffset-collapseDiff);
		        
		        if (cards.currentView != null) {
		        	lastVisibleOffset = cards.layoutItem(cards.currentView, lastVisibleOffset, true);
		            
		        	cards.currentView.invalidate();
		        	cards.itemBitmaps.add(CommonUtils.captureView(cards.currentView));
		        } else {
		        	cards.itemBitmaps.add(null);
		        }
		        index++;
	        }
	
	        //按照顺序重新确定卡片位置
	        cards.fillOffsets(cards.startOffsets);
	        
	        int offsetCount = cards.startOffsets.size();
	        i = cards.findNearestBitmap(offsetCount - 1, false);
	        
	        int lastOffset = cards.startOffsets.get(i);
	        lastOffset += cards.itemBitmaps.get(i).getHeight();            
	        int height = cards.getMeasuredHeight();
	        
	        //首个卡片在顶部之上且底部留有空白时，整体下移并补充前面的卡片
	        int topOffsetValue = cards.startOffsets.get(cards.findNearestBitmap(0, true));
	        // A bottom gap is closed only while the top card is above the view; e.g. height 800
	        // with the last card ending at 700 shifts every start offset down by 100.
	        if (topOffsetValue < 0 && lastOffset < height) {
	            int fillDiff = height - lastOffset;
	            i = 0;
	            while (i < offsetCount) {
	                int offset = cards.startOffsets.get(i) + fillDiff;
	                cards.startOffsets.set(i, offset);
	                i++;
	            }
	            int topOffset = cards.startOffsets.get(0);
	            // Earlier items are prepended while topOffset is at least -fillDiff. Each captured
	            // card lowers topOffset by its scaled height, and all three lists grow together so
	            // their positions stay aligned.
	            while (topOffset >= -fillDiff && cards.firstIndex > 0) {
	                cards.firstIndex--;
	                cards.currentView = cards.adapter.getView(cards.firstIndex);
	                if (cards.currentView != null) {
	                	cards.layoutItem(cards.currentView, topOffset, true);
	                	cards.currentView.invalidate();
	                    cards.itemBitmaps.add(0, CommonUtils.captureView(cards.currentView));
	                    topOffset -= (cards.currentView.getMeasuredHeight() / cards.stackDivisor);
	                } else {
	                	cards.itemBitmaps.add(0, null);
	                }
	                cards.itemOffsets.add(0, topOffset);
	                cards.startOffsets.add(0, topOffset);
	            }
	        }
	        cards.offsetAnimator.start(cards.itemOffsets, cards.startOffsets, null);
        }
        index = (-1);
    }
}
