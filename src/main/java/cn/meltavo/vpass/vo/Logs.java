package cn.meltavo.vpass.vo;

import java.io.Serializable;

/** One use of a card. */
public final class Logs implements Serializable {
	/**
	 * Changing this makes Logs serialized earlier, such as those inside saved card lists, fail to
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	public String description;
	public String time;
}
