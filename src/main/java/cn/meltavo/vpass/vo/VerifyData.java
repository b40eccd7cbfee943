package cn.meltavo.vpass.vo;

import java.io.Serializable;

/** Offline verification data of a pass, cached by ZenvaVanManager. */
public final class VerifyData implements Serializable {
	/**
	 * Changing this makes VerifyData cached earlier fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	public String verifyId;
	public int verifyType;
	public String verifyKey;
	public byte[] signature;
	public String message;
}
