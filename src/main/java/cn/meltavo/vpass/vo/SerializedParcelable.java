package cn.meltavo.vpass.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Array;

/** A value object that travels in a Parcel (an Intent extra) as its serialized form. */
public abstract class SerializedParcelable implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object, subclass fields included, goes through Java serialization, so every
		// field must itself be serializable.
		dest.writeSerializable(this);
	}

	/** The CREATOR of a subclass: reads back what writeToParcel wrote. */
	static <T extends SerializedParcelable> Parcelable.Creator<T> creator(final Class<T> type) {
		return new Parcelable.Creator<T>() {
			public T createFromParcel(Parcel in) {
				// Throws ClassCastException if the parcel held an object of another class.
				return type.cast(in.readSerializable());
			}

			@SuppressWarnings("unchecked")
			public T[] newArray(int size) {
				// Array.newInstance gives a real T[]; a cast Object[] would fail where a caller
				// keeps it as T[].
				return (T[]) Array.newInstance(type, size);
			}
		};
	}
}
