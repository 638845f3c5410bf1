/*
 * Immutable photo record with a server file name, a display order and an update time, mapped to
 * the JSON keys name, order and utime. It extends Entity rather than EntityBase, so it has no
 * server id or delete flag. It travels through a Parcel as these three fields, written in the same
 * order the private constructor reads them.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoEntitySmall extends Entity implements Parcelable {

	@Expose
	@SerializedName("name")
	private final String webLink;
	@Expose
	@SerializedName("order")
	private final int sort;
	/**
	 * Its JSON key is utime, not the updatetimestamp used by EntityBase.
	 */
	@Expose
	@SerializedName("utime")
	private final long timeUpdate;

	public String getWebLink() {
		return webLink;
	}

	public int getSort() {
		return sort;
	}

	public long getTimeUpdate() {
		return timeUpdate;
	}

	public PhotoEntitySmall(String webLink, int sort, long timeUpdate) {
		this.webLink = webLink;
		this.sort = sort;
		this.timeUpdate = timeUpdate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.webLink);
		dest.writeInt(this.sort);
		dest.writeLong(this.timeUpdate);
	}

	private PhotoEntitySmall(Parcel in) {
		this.webLink = in.readString();
		this.sort = in.readInt();
		this.timeUpdate = in.readLong();
	}

	public static final Parcelable.Creator<PhotoEntitySmall> CREATOR = new Parcelable.Creator<PhotoEntitySmall>() {
		@Override
		public PhotoEntitySmall createFromParcel(Parcel source) {
			return new PhotoEntitySmall(source);
		}

		@Override
		public PhotoEntitySmall[] newArray(int size) {
			return new PhotoEntitySmall[size];
		}
	};
}
