/*
 * Animation listener for CardsActivity that makes the repeat prompt view invisible once an
 * animation ends; start and repeat events are ignored. The null check covers an activity whose
 * prompt view has not been set.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.view.animation.Animation;

final class AnimationEndHider implements Animation.AnimationListener {
	final CardsActivity activity;
	
	AnimationEndHider(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
        if (activity.repeatPromptView != null)
            activity.repeatPromptView.setVisibility(View.INVISIBLE);
    }
}
