package cn.meltavo.vpass.vo;

import android.os.Parcel;
import android.os.Parcelable;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.input.InputFlow;

import java.io.Serializable;
import java.util.ArrayList;

/** A pass the user holds, as PassApi.buildCard makes it from a server reply. */
public final class Card implements Serializable, Parcelable {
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
		if (specs == null) {
			tags = null;
			return;
		}
		ArrayList<String> keys = new ArrayList<String>();
		for (String spec : specs) {
			String key = spec == null ? null : InputFlow.getInstance().createStep(spec);
			if (key != null)
				keys.add(key);
		}
		tags = keys.toArray(new String[keys.size()]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
		public Card createFromParcel(Parcel in) {
			return (Card) in.readSerializable();
		}

		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
}
