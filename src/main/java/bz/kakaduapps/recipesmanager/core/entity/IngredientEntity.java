/*
 * One ingredient line of a recipe, holding unit type, display order, amount, name and comment,
 * mapped to JSON by Gson. It is built by hand, from a T_ingredient cursor row, or from a Parcel.
 * The amount also serves as a code: negative values near the constants below stand for fractions,
 * and getCountString turns both kinds into display text.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("serial")
public class IngredientEntity extends EntityBase implements Parcelable {

	@Expose
	@SerializedName("appid")
	private long id;
	/**
	 * Sentinel amounts that the instance getCountString shows as fractions, using the thresholds
	 * there.
	 */
	public static final float MAGIC_NUMBER = -1666f;
	public static final float MAGIC_NUMBER_2_3 = -1011f;
	public static final float MAGIC_NUMBER_1_2 = -1012f;
	public static final float MAGIC_NUMBER_1_3 = -1013f;
	public static final float MAGIC_NUMBER_1_4 = -1014f;

	@Expose
	@SerializedName("units")
	private TypeIngredient type;
	@Expose
	@SerializedName("order")
	private int sort;
	@Expose
	@SerializedName("ammount")
	private float count;
	@Expose
	@SerializedName("name")
	private String title;
	@Expose
	@SerializedName("comment")
	private String comment;


	public IngredientEntity() {
	}

	public IngredientEntity(TypeIngredient type, int sort, float count, String title, String comment) {
		this.type = type;
		this.sort = sort;
		this.count = count;
		this.title = title;
		this.comment = comment;
	}
	public IngredientEntity(TypeIngredient type, float count, String title, String comment) {
		this.type = type;
		// Without an explicit order the ingredient gets 1000.
		this.sort = 1000;
		this.count = count;
		this.title = title;
		this.comment = comment;
	}

	@Override
	public String toString() {
		return "IngredientEntity{" +
				"type=" + type +
				", sort=" + sort +
				", count=" + count +
				", title='" + title + '\'' +
				", comment='" + comment + '\'' +
				'}';
	}

	public long getId() {
		return id;
	}

	public TypeIngredient getType() {
		// Falls back to PIECE when no type is set, as after a Parcel that carried a null type.
		return type != null ? type : TypeIngredient.PIECE;
	}

	public void setType(TypeIngredient type) {
		this.type = type;
	}


	/**
	 * Shows a whole number when the part after the integer is under 0.4, and one decimal
	 * otherwise, in the default locale: 2.3 gives "2" and 2.7 gives "2.7".
	 */
	public static String getCountString(float count) {
		int iPart = (int) count;
		return count - iPart < 0.4f ? String.format("%.0f", count) : String.format("%.1f", count);
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public float getCount() {
		return count;
	}

	public void setCount(float count) {
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// negative magic values encode fractions
	public String getCountString() {
		// Tests thresholds from the lowest upward, each 0.1 below its constant. -1014 gives 1/4,
		// -1013 gives 1/3, -1012 gives 1/2, and -1011 or any other negative above -1011.1 gives
		// 2/3. MAGIC_NUMBER lies below -1013.1, so it gives 1/4. Zero and positive amounts go to
		// the static formatter.
		return count < MAGIC_NUMBER_1_3 - 0.1f ? "1/4" : count < MAGIC_NUMBER_1_2 - 0.1f ? "1/3" :
				count < MAGIC_NUMBER_2_3 - 0.1f ? "1/2" : count < 0 ? "2/3" : getCountString(count);
	}

	/**
	 * creator from cursor
	 */
	public IngredientEntity(Cursor c) {
		// valueOf throws if value_type is null or is not an exact constant name. serverId is set
		// to -1, and the local id is not read from the row, so it stays 0.
		this.type = TypeIngredient.valueOf(c.getString(c.getColumnIndex("value_type")));
		this.count = c.getFloat(c.getColumnIndex("value_count"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.comment = c.getString(c.getColumnIndex("comment"));
		this.sort = c.getInt(c.getColumnIndex("sort"));
		this.serverId = -1;
		this.timeUpdate = c.getLong(c.getColumnIndex("time_update"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written as its ordinal, -1 for null, so the reading side needs the same
		// constant order. Fields must be written in the order the private constructor reads them,
		// and id, serverId and timeUpdate are not carried.
		dest.writeInt(this.type == null ? -1 : this.type.ordinal());
		dest.writeFloat(this.count);
		dest.writeString(this.title);
		dest.writeString(this.comment);
		dest.writeInt(this.sort);
	}

	private IngredientEntity(Parcel in) {
		int tmpType = in.readInt();
		this.type = tmpType == -1 ? null : TypeIngredient.values()[tmpType];
		this.count = in.readFloat();
		this.title = in.readString();
		this.comment = in.readString();
		this.sort = in.readInt();
	}

	public static final Parcelable.Creator<IngredientEntity> CREATOR = new Parcelable.Creator<IngredientEntity>() {
		@Override
		public IngredientEntity createFromParcel(Parcel source) {
			return new IngredientEntity(source);
		}

		@Override
		public IngredientEntity[] newArray(int size) {
			return new IngredientEntity[size];
		}
	};
}
