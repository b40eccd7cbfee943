package cn.meltavo.vpass.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A message to the user; types 5 and 6 carry a card. */
public final class Message implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	public String id;
	/** 0 unread. */
	public int status;
	public long time;
	public int type;
	public String body;
	public String code;
	public String passId;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return (Message) in.readSerializable();
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
