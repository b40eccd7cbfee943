/*
 * Image-loader callback that refreshes cards once a bitmap arrives. With no card set, it redraws
 * each grid item queued in imageIds and then invalidates the grid. With a card set, it empties the
 * queue and rebinds that card.
 */
package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.meltavo.vpass.vo.Card;

import java.util.ArrayList;

import image.loader.core.DisplayOptions;
import image.loader.core.ImageCallback;

/**
 * 图片加载完成后刷新卡片
 *
 */
public final class CardImageCallback implements ImageCallback {

    public CardsPackage grid;
    public CardView cardView;
    public Card card;
    public ArrayList imageIds;
      
    @Override
    public final void onLoaded(ImageView imageView, Bitmap loadedImage) {
    }

    @Override
    public final void onLoaded(ImageView imageView, Bitmap loadedImage, DisplayOptions displayOptions) {
        if(card == null){
            int count = imageIds.size();
            if(count > 0){         
                for(int i=0; i<count; i++){
                    // remove(0) drains the list from the front, and count was read before the
                    // loop, so the loop ends with imageIds empty.
                    grid.refreshItem(((Integer)imageIds.remove(0)).intValue());
                }
                System.gc();               
                grid.invalidate();
            }              
        }else{
            imageIds.clear(); 
            this.cardView.bind(card, 0, false);
        }
    }      
}
