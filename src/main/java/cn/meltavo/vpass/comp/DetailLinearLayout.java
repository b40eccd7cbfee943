/*
 * A LinearLayout detail panel that slides in from below with reveal and slides out with collapse,
 * both as translate animations inside a FrameLayout parent. reveal measures the content with the
 * specs saved by the last onMeasure and decides whether an expanded panel holds more than
 * baseHeight; if so, the first touch-up outside touchBounds grows the panel to restHeight and
 * slides it into place. isClosing and needsSlide stop that from repeating until clearSlideState
 * resets them. touchBounds must be set, as updateTouchBounds does, before any touch-up arrives.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// 可滚动的卡券详细信息绘制视图
public class DetailLinearLayout extends LinearLayout
{
	View contentView;
	/**
	 * The fixed height, in pixels, of the expanded panel.
	 */
	public int baseHeight = 0;
	boolean needsSlide;
	public Rect touchBounds = null;
	/**
	 * Added to the content's measured height to get the panel's full height.
	 */
	public int extraHeight = 0;
	private TranslateAnimation slideInAnimation;
	public int measuredWidthSpec;
	public int measuredHeightSpec;
	public ReadyCallback collapseListener;
	public int restHeight;
	private TranslateAnimation slideOutAnimation;
	boolean isClosing = false;
	private Animation.AnimationListener slideInListener = new EmptyAnimationListener(this);
	private Animation.AnimationListener slideOutListener = new DetailHeightAnimationListener(this);
	
	public DetailLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean succ = super.dispatchTouchEvent(ev);
		int action = ev.getAction();
		// contentView must have been set by reveal before the first touch-up, since it is measured
		// here.
		if (action == MotionEvent.ACTION_UP){
			int x = (int)ev.getX();
			int y = (int)ev.getY();

			if (!touchBounds.contains(x, y)){
				if (succ){
					if (!needsSlide){
						measureChild(contentView);
						int contentHeight = contentView.getMeasuredHeight() + extraHeight;
						// A slide is needed only when the content is taller than baseHeight and
						// the panel is not already taller; for example with content 700, extra 0
						// and baseHeight 600 at height 600, it slides.
						needsSlide = contentHeight > baseHeight && this.getMeasuredHeight() <= baseHeight;
					}
				}
				
				if (needsSlide && (!isClosing)){
					isClosing = true;
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();

					params.height = restHeight;
					this.setLayoutParams(params);
					// Starts restHeight minus baseHeight below, for example 300px for 900 and 600,
					// so the panel appears to rise from its old top into its new height.
					TranslateAnimation slideOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, 
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 
							params.height - baseHeight, Animation.ABSOLUTE, 
							0);
					slideOutAnimation.setDuration(500);
					this.startAnimation(slideOutAnimation);
				}
			}
		}
		return succ;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		this.measuredWidthSpec = widthMeasureSpec;
		this.measuredHeightSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Uses zero padding and the specs recorded by the last onMeasure, so results are stale or
	 * meaningless before the first measure pass.
	 */
	private void measureChild(View child)
	{
		ViewGroup.LayoutParams params2 = child.getLayoutParams();
		int w2 = ViewGroup.getChildMeasureSpec(measuredWidthSpec, 0, params2.width);
		int h2 = ViewGroup.getChildMeasureSpec(measuredHeightSpec, 0, params2.height);
		child.measure(w2, h2);
	}

	public final void collapse()
	{
		int v = this.getVisibility();
		// A hidden panel skips the animation but still calls collapseListener, so the caller gets
		// its callback either way.
		if (v == View.VISIBLE){
			slideOutAnimation = null;
			
			// Slides down by the panel's own measured height over 500ms, taking it fully out of
			// view.
			int h = this.getMeasuredHeight();
			slideOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, h);
			slideOutAnimation.setDuration(500);
			slideOutAnimation.setAnimationListener(slideOutListener);
			this.startAnimation(slideOutAnimation);
		}
		else{
			if (this.collapseListener != null){
				this.collapseListener.onReady();
			}
		}
	}
	
	/** Keeps touchBounds set, empty until the screen gives the cancel button's bounds. */
	final void updateTouchBounds() {
		if (touchBounds == null)
			touchBounds = new Rect();
	}

	/** The panel's height changed: its parent lays it out again. */
	final void notifyListeners() {
		requestLayout();
	}

	/** Lets the next touch slide the panel again. */
	final void clearSlideState() {
		isClosing = false;
		needsSlide = false;
	}

	// 展示卡券详单
	public final void reveal(boolean expanded, View content)
	{
		this.contentView = content;
		measureChild(content);
		
		int h = content.getMeasuredHeight() + extraHeight;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
		
		int me;
		// Expanded fixes the height at baseHeight and slides up from that distance; otherwise the
		// panel wraps the content and slides up from its full height h.
		if (expanded){
			params.height = baseHeight;
			me = baseHeight;
		}else{
			params.height = LayoutParams.WRAP_CONTENT;
			me = h;
		}
		
		this.setLayoutParams(params);
		// A panel that is not expanded never slides on touch; an expanded one with h of 600 and
		// baseHeight 600 does not slide either, because h must be strictly greater.
		needsSlide = (expanded && (h > baseHeight));
		slideInAnimation = null;
		slideInAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, 
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, me, Animation.ABSOLUTE, 0);
		slideInAnimation.setDuration(1000);
		slideInAnimation.setAnimationListener(slideInListener);
		this.startAnimation(slideInAnimation);
	}
}
