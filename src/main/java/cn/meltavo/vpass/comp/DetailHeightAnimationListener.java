/*
 * Finishes a height animation on a DetailLinearLayout. It notifies the collapse listener, restores
 * the layout height to baseHeight and re-lays out the content. It then refreshes touch bounds,
 * listeners and slide state.
 */
package cn.meltavo.vpass.comp;

import android.view.animation.Animation;
import android.widget.FrameLayout;

final class DetailHeightAnimationListener implements Animation.AnimationListener {
    final DetailLinearLayout layout;

    DetailHeightAnimationListener(final DetailLinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if(layout.collapseListener != null){
            layout.collapseListener.onReady();
        }

        //重新设置布局上的元素，以确定布局大小
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
        layoutParams.height = layout.baseHeight;
        layout.setLayoutParams(layoutParams);
        if(layout.contentView != null){
            layout.contentView.requestLayout();
        }
        
        //更新触屏范围
        layout.updateTouchBounds();
        layout.notifyListeners();
        layout.clearSlideState();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        //空实现
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        //空实现        
    }
}
