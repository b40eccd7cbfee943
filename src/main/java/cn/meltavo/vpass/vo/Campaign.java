package cn.meltavo.vpass.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A nearby campaign that gives a pass. */
public final class Campaign implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	public String issueId;
	public String logo;
	public String name;
	public String title;
	public String passDefineId;
	/** Metres, -1 unknown. */
	public long distance;
	public String description;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
		public Campaign createFromParcel(Parcel in) {
			return (Campaign) in.readSerializable();
		}

		public Campaign[] newArray(int size) {
			return new Campaign[size];
		}
	};
}
