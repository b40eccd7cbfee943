package cn.meltavo.vpass.vo;

import android.os.Parcelable;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.input.InputFlow;

import java.util.ArrayList;

/** A pass the user holds, as PassApi.buildCard makes it from a server reply. */
public final class Card extends SerializedParcelable {
	private static final long serialVersionUID = 1L;

	public String cardId;
	public String cardTitle;
	/** The server's status: 0 normal, 1 unusable, 3 not active, 4 used, 5 expired, -1 blocked. */
	public int cardType;
	public Template template;
	/** Every field of the reply, nested ones under dotted keys. */
	public RequestParams extras;
	/** Shows the "new" badge. */
	public boolean enabled;
	public Logs[] logs;
	public int sortOrder;
	public StampOffData stampOff;
	/** The keys of the use steps, registered with InputFlow. */
	public String[] tags;
	public int giveType;
	public boolean locked;

	/** Registers each step spec with InputFlow and keeps the keys it gives. */
	public void setTags(String[] specs) {
		// Null specs give null tags, not an empty array.
		if (specs == null) {
			tags = null;
			return;
		}
		ArrayList<String> keys = new ArrayList<String>();
		for (String spec : specs) {
			// Null specs and specs that InputFlow gives no key for are dropped, so tags can be
			// shorter than specs.
			String key = spec == null ? null : InputFlow.getInstance().createStep(spec);
			if (key != null)
				keys.add(key);
		}
		tags = keys.toArray(new String[keys.size()]);
	}

	/**
	 * Built by SerializedParcelable.creator; Android finds this field by its name, CREATOR.
	 */
	public static final Parcelable.Creator<Card> CREATOR = creator(Card.class);
}
