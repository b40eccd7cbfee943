package cn.meltavo.vpass.comp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** The app's own card art, named sys_<drawable> in a layout. */
public final class CardResources {
	private final Context context;

	public CardResources(Context context) {
		this.context = context;
	}

	/** The drawable name of a sys_ uri: "sys_card_welcome" is card_welcome. */
	public static String resourceName(String sysUri) {
		// Example: "sys_card_welcome,2" gives "card_welcome". Anything from the first comma on is
		// dropped.
		String name = sysUri.startsWith("sys_") ? sysUri.substring(4) : sysUri;
		int comma = name.indexOf(',');
		return comma >= 0 ? name.substring(0, comma) : name;
	}

	public int getResourceId(String name) {
		// Gives 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** A rounded rectangle in bgColor with a one-pixel lineColor border. */
	public Drawable createBackground(String name, int width, int height, int bgColor, int cornerRadius, int lineColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(bgColor);
		drawable.setCornerRadius(cornerRadius);
		// The border width is one pixel, not scaled for density.
		drawable.setStroke(1, lineColor);
		// This sets the intrinsic size; the bounds are still set by whoever draws it.
		drawable.setSize(width, height);
		return drawable;
	}
}
