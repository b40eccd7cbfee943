/*
 * Draws a scanner overlay: a translucent black mask outside a centered square frame, orange corner
 * brackets on the frame, and a scan line that slides down and back up inside it. onMeasure derives
 * the frame, the two clip rectangles that cut out the brackets, and the line's animation from the
 * measured size. onDraw renders from that shared state and keeps requesting frames while the
 * animation runs. onDraw relies on onMeasure having created the animation, and startScan and
 * stopScan do nothing before then.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import cn.meltavo.vpass.R;

public class FindQRCodeView extends View {

	private Paint maskPaint;

	private Rect touchBounds;

	// 刷新动态条的区域
	private RectF scanFrame;
	/**
	 * Two crossing rectangles: innerGuide covers the middle of the top and bottom edges, and
	 * outerGuide covers the middle of the left and right edges.
	 */
	private RectF innerGuide;
	private RectF outerGuide;
	private Paint framePaint;
	int lineWidth = 8;

	private Animation animation;
	private Drawable scanLine;
	private final Transformation transformation = new Transformation();

	public FindQRCodeView(Context context, AttributeSet ats) {
		super(context, ats);
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		touchBounds = new Rect();
		scanFrame = new RectF();
		innerGuide = new RectF();
		outerGuide = new RectF();
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Resources res = context.getResources();
		scanLine = res.getDrawable(R.drawable.scan_line);

		maskPaint.setColor(Color.BLACK);
		maskPaint.setAlpha(0xB2);

		framePaint.setColor(Color.parseColor("#fff36f20"));
		framePaint.setStrokeWidth(lineWidth);
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Returns the same rectangle that onMeasure fills, so callers see later measures.
	 */
	public final RectF getScanFrame() {
		return scanFrame;
	}

	public final void startScan() {
		if (null != animation) {
			animation.startNow();
			invalidate();
		}
	}

	public final void stopScan() {
		if (null != animation) {
			animation.cancel();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// XOR against the full-canvas clip leaves everything except the frame, so the mask dims
		// the surroundings and leaves the frame clear.
		canvas.clipRect(this.scanFrame, Region.Op.XOR);
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), maskPaint);
		canvas.restore();
		
		canvas.save();
		canvas.clipRect(this.innerGuide, Region.Op.XOR);
		// After both XORs the clip keeps only points in neither guide or in both, and the stroke
		// lies in neither only within cornersSize of each corner.
		canvas.clipRect(this.outerGuide, Region.Op.XOR);
		canvas.drawRect(scanFrame, framePaint);
		canvas.restore();

		// keep drawing the scan line while the animation is running
		if (!animation.hasEnded()) {
			canvas.save();
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
			canvas.concat(transformation.getMatrix());
			scanLine.draw(canvas);
			canvas.restore();
			// Requesting another frame keeps the line moving. With repeat count -1 the animation
			// never ends once started, so redrawing stops only after stopScan cancels it.
			postInvalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float width = getMeasuredWidth();
		float height = getMeasuredHeight();
		
		// compute scan frame
		float frameSize = Math.min(width, height) / 5.0F * 3.0F;

		float frameLeft = (width - frameSize) / 2.0F;
		float frameTop = (height - frameSize) / 2.0F;

		float frameRight = frameLeft + frameSize;
		float frameBottom = frameTop + frameSize;
		scanFrame.set(frameLeft, frameTop, frameRight, frameBottom);

		// Bracket arms are a twelfth of the side and each guide spans the middle ten twelfths; for
		// a 648 side that gives arms of 54 and guides of 540.
		float cornersSize = frameSize / 12.0F;
		float guidSize = frameSize / 12.0F * 10.0F;
		float innerGuidLeft = frameLeft + cornersSize;
		float outerGuidTop = scanFrame.top + cornersSize;
		float outerGuidLeft = frameLeft - lineWidth / 2;
		innerGuide.set(innerGuidLeft, frameTop - lineWidth, innerGuidLeft + guidSize, frameBottom + lineWidth);
		outerGuide.set(outerGuidLeft, outerGuidTop, frameSize + outerGuidLeft + lineWidth, outerGuidTop + guidSize);
		
		// init animation
		scanLine.setBounds((int) frameLeft, (int) frameTop, (int) frameRight, (int) frameTop + scanLine.getIntrinsicHeight());

		if (null == animation) {
			// Moves the line's center from the frame's top edge to its bottom edge. Only the first
			// measure sets this distance; later measures reset the timing.
			animation = new TranslateAnimation(0, 0, -scanLine.getIntrinsicHeight() / 2, (int) scanFrame.height() - scanLine.getIntrinsicHeight() / 2);
		} else {
			animation.reset();
		}

		animation.setDuration(4000);
		// Resolves the absolute from and to values into the offsets that getTransformation
		// applies.
		animation.initialize(0, 0, 0, 0);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.REVERSE);
		
		// init touch bounds
		touchBounds.set((int)scanFrame.left - 10, (int)scanFrame.top - 10, (int)scanFrame.right + 10, (int)scanFrame.bottom + 10);
	}
}
