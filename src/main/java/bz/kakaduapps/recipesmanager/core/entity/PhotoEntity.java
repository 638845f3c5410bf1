/*
 * A recipe photo known by a server file name, a local file path or both, with a display order, an
 * edit flag and the owning recipe's local id. It is built from a path, from one T_photo cursor
 * row, or from a Parcel. Thumbnail and full-size URLs are built by appending the server file name
 * to fixed prefixes.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoEntity extends EntityBase implements Parcelable {
	@Expose
	@SerializedName("photoid")
	private long id;
	@Expose
	@SerializedName("link")
	private String webLink;
	private String localLink;
	@Expose
	@SerializedName("order")
	private int sort;
	/**
	 * Cleared on load from the database; set only through the constructor or setEdit.
	 */
	private boolean edit;
	private long recipeId;

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public PhotoEntity(String link) {
		this.localLink = link;
	}


	public PhotoEntity(String link, boolean edit) {
		this.localLink = link;
		this.edit = edit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getRecipeId() {
		return recipeId;
	}

	/**
	 * Unlike GroupEntity, to_delete counts as set only when it equals exactly 1.
	 */
	public PhotoEntity(Cursor c) {
		this.webLink = c.getString(c.getColumnIndex("web_name"));
		this.localLink = c.getString(c.getColumnIndex("local_link"));
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.sort = c.getInt(c.getColumnIndex("sort"));
		this.serverId = c.getLong(c.getColumnIndex("server_id"));
		this.timeUpdate = c.getLong(c.getColumnIndex("time_update"));
		this.toDelete = c.getLong(c.getColumnIndex("to_delete")) == 1 ? true : false;
		this.edit = false;
		this.recipeId = c.getLong(c.getColumnIndex("recipe_id"));
	}

	/**
	 * Written in the exact order the private constructor reads. recipeId is not carried, so a copy
	 * made from a Parcel reports recipe id 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.webLink);
		dest.writeString(this.localLink);
		dest.writeLong(this.id);
		dest.writeInt(this.sort);
		dest.writeLong(this.serverId);
		dest.writeLong(this.timeUpdate);
		dest.writeByte(toDelete ? (byte) 1 : (byte) 0);
		dest.writeByte(edit ? (byte) 1 : (byte) 0);
	}

	private PhotoEntity(Parcel in) {
		this.webLink = in.readString();
		this.localLink = in.readString();
		this.id = in.readLong();
		this.sort = in.readInt();
		this.serverId = in.readLong();
		this.timeUpdate = in.readLong();
		this.toDelete = in.readByte() != 0;
		this.edit = in.readByte() != 0;
	}

	public static final Parcelable.Creator<PhotoEntity> CREATOR = new Parcelable.Creator<PhotoEntity>() {
		@Override
		public PhotoEntity createFromParcel(Parcel source) {
			return new PhotoEntity(source);
		}

		@Override
		public PhotoEntity[] newArray(int size) {
			return new PhotoEntity[size];
		}
	};

	public String getWebLink() {
		return webLink;
	}

	/**
	 * Plain concatenation: a null webLink yields a URL ending in "null".
	 */
	public String getWebLinkThumbs() {
		return "https://cookbook.example/uploads/thumbs/" + webLink;
	}
	public String getWebLinkFull() {
		return "https://cookbook.example/uploads/images/" + webLink;
	}

	public void setWebLink(String webLink) {
		this.webLink = webLink;
	}

	public String getLocalLink() {
		return localLink;
	}

	public void setLocalLink(String localLink) {
		this.localLink = localLink;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
