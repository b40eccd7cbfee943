package cn.meltavo.vpass.comp;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** Draws its text with a shadow offset by dx, dy. */
public final class ShadowSpan extends CharacterStyle {
	private final float dx;
	private final float dy;
	private final int color;

	public ShadowSpan(float dx, float dy, int color) {
		this.dx = dx;
		this.dy = dy;
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		// The blur radius is fixed at 1; a radius of 0 would remove the shadow layer.
		paint.setShadowLayer(1, dx, dy, color);
	}
}
