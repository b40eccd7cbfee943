package cn.meltavo.vpass.vo;

import java.io.Serializable;

/** A card's offline stamp data (the pass's "offline" block). */
public final class StampOffData implements Serializable {
	/**
	 * Changing this breaks reading StampOffData serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	public String cardId;
	public String id;
	public byte[] data;
	public int key;
	public long periodEnd;
	public int vcode;
	public String code;
}
