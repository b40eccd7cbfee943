package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;

import cn.meltavo.vpass.util.CommonUtils;

/**
 * Task to layout all visible items
 *
 */
final class CardsRelayoutTask extends CardsAction {
    
    final CardsPackage cards7;

    CardsRelayoutTask(final CardsPackage pkg) {
    	super(pkg);
    	cards7 = pkg;
    }
    	
	int index;
	@Override
	public final void execute(CardsMoveAnimator animator){
		super.execute(animator);
		
		// Position of the collapsed card within the loaded window; index is a global item index,
		// firstIndex is the first loaded one.
		int toRemove = index - cards7.firstIndex;
        Bitmap collapsedBitmap = cards7.itemBitmaps.get(toRemove);
        cards7.itemBitmaps.set(toRemove, null);
        // Cards overlap, so each contributes only height / stackDivisor of vertical space; e.g. a
        // 300px bitmap with divisor 3 shifts later cards up by 100px. A null bitmap shifts
        // nothing.
        int collapseDiff = (collapsedBitmap == null) ? 0 : (collapsedBitmap.getHeight() / cards7.stackDivisor);
        int len = cards7.itemOffsets.size();
        
        //清空位移数据
        cards7.targetOffsets.clear();
        cards7.startOffsets.clear();
        // startOffsets begins as a copy of the current positions and becomes the animation's
        // starting point.
        cards7.startOffsets.addAll(cards7.itemOffsets);
        
        //调整后面位置的卡片的位置
        int i = toRemove + 1;
        // index ends up one past the last loaded card after this and the loop below, which is
        // where appending new cards resumes.
        index++;
        // Nothing is reflowed or animated when the removed card was the last one loaded.
        if(i < len){
	        for (; i < len; i++) {
	            int offset = cards7.startOffsets.get(i) - collapseDiff;
	            cards7.startOffsets.set(i, offset);
	            index++;
	        }
	        //释放卡片占用的内存
	        if (collapsedBitmap != null) {
	            // Recycled only after its height has been read above.
	            collapsedBitmap.recycle();
	        }
	        
	        cards7.adapter.scrollBy(cards7.focusIndex+cards7.firstIndex);
	        cards7.recycleSelected();
	        cards7.clearItems();
	        
	        //获得位于最后但有有效卡片图像的View在整个布局中的位置
	        i = cards7.itemBitmaps.size() - 1;
	        int lastVisibleOffset = cards7.itemOffsets.get(i);
	        // The last slot may hold a null bitmap, so the nearest earlier card with a bitmap
	        // supplies the height.
	        int lastVisibleItemHeight = cards7.itemBitmaps.get(cards7.findNearestBitmap(i, false)).getHeight() / cards7.stackDivisor;
	        lastVisibleOffset += lastVisibleItemHeight;
	        // Cards are appended until the stack reaches collapseDiff past the bottom, because
	        // everything is about to move up by that amount.
	        int maxOffset = cards7.getMeasuredHeight() + collapseDiff;
	        while (index < cards7.itemCount && lastVisibleOffset < maxOffset) {
	        	//生成一个卡片
		        cards7.currentView = cards7.adapter.getView(index);
		        cards7.itemOffsets.add(lastVisibleOffset);
		        // The new card starts collapseDiff lower than its target, so it slides up together
		        // with the others.
		        cards7.startOffsets.add(lastVisibleOffset-collapseDiff);
		        
		        if (cards7.currentView != null) {
		        	lastVisibleOffset = cards7.layoutItem(cards7.currentView, lastVisibleOffset, true);
		            
		        	cards7.currentView.invalidate();
		        	cards7.itemBitmaps.add(CommonUtils.captureView(cards7.currentView));
		        } else {
		        	cards7.itemBitmaps.add(null);
		        }
		        index++;
	        }
	
	        //按照顺序重新确定卡片位置
	        cards7.fillOffsets(cards7.startOffsets);
	        
	        int offsetCount = cards7.startOffsets.size();
	        i = cards7.findNearestBitmap(offsetCount - 1, false);
	        
	        int lastOffset = cards7.startOffsets.get(i);
	        // The full bitmap height is used here because the last card is drawn uncovered.
	        lastOffset += cards7.itemBitmaps.get(i).getHeight();            
	        int height = cards7.getMeasuredHeight();
	        
	        //首个卡片在顶部之上且底部留有空白时，整体下移并补充前面的卡片
	        int topOffsetValue = cards7.startOffsets.get(cards7.findNearestBitmap(0, true));
	        // Only when the top card sits above the view and space is left at the bottom is the
	        // whole stack shifted down by the gap, with earlier cards loaded to cover the top.
	        if (topOffsetValue < 0 && lastOffset < height) {
	            int fillDiff = height - lastOffset;
	            i = 0;
	            while (i < offsetCount) {
	                int offset = cards7.startOffsets.get(i) + fillDiff;
	                cards7.startOffsets.set(i, offset);
	                i++;
	            }
	            int topOffset = cards7.startOffsets.get(0);
	            // Earlier cards are prepended until the top offset falls below -fillDiff or item 0
	            // is reached; each insert at position 0 keeps the three lists aligned.
	            while (topOffset >= -fillDiff && cards7.firstIndex > 0) {
	                cards7.firstIndex--;
	                cards7.currentView = cards7.adapter.getView(cards7.firstIndex);
	                if (cards7.currentView != null) {
	                	cards7.layoutItem(cards7.currentView, topOffset, true);
	                	cards7.currentView.invalidate();
	                    cards7.itemBitmaps.add(0, CommonUtils.captureView(cards7.currentView));
	                    topOffset -= (cards7.currentView.getMeasuredHeight() / cards7.stackDivisor);
	                } else {
	                	cards7.itemBitmaps.add(0, null);
	                }
	                cards7.itemOffsets.add(0, topOffset);
	                cards7.startOffsets.add(0, topOffset);
	            }
	        }
	        // -1 marks that no relayout is pending.
	        index = (-1);
	        cards7.offsetAnimator.start(cards7.itemOffsets, cards7.startOffsets, null);
        } else {
            // The last loaded card's bitmap is released all the same, and no relayout is pending.
            if (collapsedBitmap != null) {
                collapsedBitmap.recycle();
            }
            index = (-1);
        }
    }
}
