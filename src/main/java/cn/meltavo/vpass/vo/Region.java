package cn.meltavo.vpass.vo;

import java.io.Serializable;

/** One area of a card layout, in dp. A width or height of 0 wraps the content. */
public final class Region implements Serializable {
	/**
	 * Regions are serialized inside a Template's regions array, so changing this makes templates
	 * written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public String regionId;
	/** An image URL, or sys_<name> for an app drawable. */
	public String imageFile;
	public int imageScale;
	public int left;
	public int top;
	public int width;
	public int height;
	/** The id of the region this one sits right of. */
	public String rightOf;
	/** A comma list of left, right, top, bottom, center, v_center, h_center. */
	public String textAlign;
	/** Hex colour without '#'. */
	public String textColor;
	/** Text with ${field} and <f> markup. */
	public String textFile;
	public boolean visible;
	public int maxRows;
	/** The line spacing (rowSpace). */
	public int sortOrder;
}
