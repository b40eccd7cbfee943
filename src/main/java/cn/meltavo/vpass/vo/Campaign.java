package cn.meltavo.vpass.vo;

import android.os.Parcelable;

/** A nearby campaign that gives a pass. */
public final class Campaign extends SerializedParcelable {
	private static final long serialVersionUID = 1L;

	public String issueId;
	public String logo;
	public String name;
	public String title;
	public String passDefineId;
	/** Metres, -1 unknown. */
	public long distance;
	public String description;

	/**
	 * Built by SerializedParcelable.creator; Android finds this field by its name, CREATOR.
	 */
	public static final Parcelable.Creator<Campaign> CREATOR = creator(Campaign.class);
}
