package cn.meltavo.vpass.comp;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws its text in a typeface loaded from the app's assets. */
public final class CustomTypeFaceSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	public CustomTypeFaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		// Also set for measuring, so widths are measured with the same glyphs that are drawn.
		paint.setTypeface(typeface);
	}
}
