/*
 * Implements a 3x3 pattern lock. onMeasure lays out nine dot rectangles, and touch events record
 * the visited dots as a string of digits 0 to 8 and build a matching path. onDraw strokes every
 * dot's ring, fills the visited dots and draws the path. hitDot and onTouchEvent share pattern,
 * path and lastX/lastY, the center of the newest dot, which anchors the line to the finger.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GestureLock extends View {

	private Paint linePaint;
	private Paint dotFillPaint;
	private Paint pathPaint;

	private RectF[] dotRects = null;
	private RectF[] dotInnerRects = null;

	private RectF pathBounds;
	private String pattern = "";
	private Path path;

	private float lastX;
	private float lastY;
	
	public GestureLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathBounds = new RectF();
		path = new Path();

		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(5);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);

		dotFillPaint.setColor(Color.GREEN);
		dotFillPaint.setStrokeWidth(5);
		dotFillPaint.setAntiAlias(true);
		dotFillPaint.setStyle(Paint.Style.FILL);

		pathPaint.setColor(Color.GRAY);
		pathPaint.setAlpha(0x96);
		pathPaint.setStrokeWidth(15);
		pathPaint.setAntiAlias(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		CornerPathEffect cornerPathEffect = new CornerPathEffect(10);
		pathPaint.setPathEffect(cornerPathEffect);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Redraws only pathBounds, which is also the area that onDraw clips to.
	 */
	private void invalidateBounds() {
		invalidate((int) pathBounds.left, (int) pathBounds.top, (int) pathBounds.right, (int) pathBounds.bottom);
	}

	/**
	 * Adds at most one dot per call: the first dot containing the point that is not yet in the
	 * pattern. Returns true only then, so no dot repeats, and the single-digit indices keep the
	 * contains test exact.
	 */
	private boolean hitDot(float x, float y) {
		for (int i = 0; i < 9; i++) {
			if (dotRects[i].contains(x, y)) {
				if (!pattern.contains(String.valueOf(i))) {
					float cx = dotRects[i].centerX();
					float cy = dotRects[i].centerY();
					
					lastX = cx;
					lastY = cy;
					
					// Only the first dot starts the path; ACTION_MOVE ignores moves until the path
					// is non-empty.
					if (0 == pattern.length()) {
						path.moveTo(cx, cy);
						path.setLastPoint(cx, cy);
						path.lineTo(cx, cy);
					}
					pattern += String.valueOf(i);
					
					return true;
				}
			}
		}
		return false;
	}
	
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(pathBounds);
		for (int i = 0; i < 9; i++) {
			canvas.drawArc(dotRects[i], 0, 360, true, linePaint);
			if (pattern.contains(String.valueOf(i))) {
				canvas.drawArc(dotInnerRects[i], 0, 360, true, dotFillPaint);
			}
		}
		canvas.drawPath(path, pathPaint);
		canvas.restore();
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The layout is built on the first measure only, and later size changes keep it.
		if (null == dotRects) {
			dotRects = new RectF[9];
			dotInnerRects = new RectF[9];
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			int segWidth = width / 3;
			// Each dot is six tenths of a third of the width, centered in its cell, and the grid
			// is centered vertically. For 900x1200 this gives cell 300, dot 180, offsetX 60 and
			// baseTop 150, so dot 4 spans (360,450) to (540,630).
			int rectWidth = (segWidth / 10) * 6;

			int baseTop = (height - width) / 2;
			int offsetX = (segWidth - rectWidth) / 2;

			int left = 0;
			int top = baseTop;
			int right = 0;
			int bottom = 0;

			pathBounds.left = 0;
			pathBounds.top = baseTop - 5;
			pathBounds.right = width;
			pathBounds.bottom = width + baseTop + 10;

			for (int i = 0; i < 9; i++) {
				if (i % 3 == 0 && i > 0) {
					left = 0;
					top += segWidth;
				}

				int dotLeft = left + offsetX;
				right = dotLeft + rectWidth;
				bottom = top + rectWidth;

				dotRects[i] = new RectF(dotLeft, top, right, bottom);
				dotInnerRects[i] = new RectF(dotLeft + 10, top + 10, right - 10, bottom - 10);
				left += segWidth;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A new gesture starts from an empty pattern and path.
				pattern = "";
				path.reset();
				if (hitDot(event.getX(), event.getY())) {
					invalidateBounds();
				}

				break;
			}

			case MotionEvent.ACTION_UP: {
				int len = pattern.length();
				if (len > 1) {
					// Swaps the trailing finger point for the second-to-last dot, then draws to
					// the last dot, so the path ends on a dot; for pattern 0452 these are dots 5
					// and 2. A one-dot pattern keeps its line to the point where the finger
					// lifted.
					int index = Integer.parseInt(pattern.substring(len - 2, len - 1));
					if (index >= 0) {
						path.setLastPoint(dotRects[index].centerX(), dotRects[index].centerY());
						index = Integer.parseInt(pattern.substring(len - 1));
						path.lineTo(dotRects[index].centerX(), dotRects[index].centerY());
					}
				}
				invalidateBounds();
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				
				if (path.isEmpty()) {}
				else {
					hitDot(x, y);
					// Replaces the previous finger point with the newest dot center, which hitDot
					// may just have changed, then draws to the finger, so only one loose segment
					// trails the dots.
					path.setLastPoint(lastX, lastY);
					path.lineTo(x, y);
					invalidateBounds();
				}
				break;
			}
		}

		// Consuming every event keeps the move and up events arriving after a down.
		return true;
	}
}
