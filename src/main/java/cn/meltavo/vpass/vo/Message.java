package cn.meltavo.vpass.vo;

import android.os.Parcelable;

/** A message to the user; types 5 and 6 carry a card. */
public final class Message extends SerializedParcelable {
	private static final long serialVersionUID = 1L;

	public String id;
	/** 0 unread. */
	public int status;
	public long time;
	public int type;
	public String body;
	public String code;
	public String passId;

	/**
	 * Parcelable needs a public static CREATOR; this one reads back the serialized form
	 * SerializedParcelable writes.
	 */
	public static final Parcelable.Creator<Message> CREATOR = creator(Message.class);
}
