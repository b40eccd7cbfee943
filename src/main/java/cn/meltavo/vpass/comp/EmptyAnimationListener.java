/*
 * Animation listener holding a DetailLinearLayout, whose start, repeat and end callbacks all do
 * nothing.
 */
package cn.meltavo.vpass.comp;

import android.view.animation.Animation;

final class EmptyAnimationListener implements Animation.AnimationListener {
    final DetailLinearLayout layout;

    EmptyAnimationListener(final DetailLinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        //空实现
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
