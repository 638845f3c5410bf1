/*
 * Holds one recipe and moves it between three forms: a database row read through a Cursor, a JSON
 * object mapped by Gson through the serialized names on the fields, and an Android Parcel.
 * Equality and hashing depend only on id, so two instances with different titles but the same id
 * count as equal in sets and maps. Photos go into a list created on first use, and each appended
 * photo gets the next sort number. getTimeString formats time as h:mm by dividing it by 60.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity for recipes table in DB
 */
public class RecipeEntity extends EntityBase implements Parcelable
{
    /**
     * Final, so each constructor must set it exactly once; in JSON it travels under the key
     * groupid.
     */
    @Expose
    @SerializedName("groupid")
    private final long groupId;// Id of group with recipe

    @Expose
    @SerializedName("cooking_time")
    private int time; // время приготовления

    @Expose
    @SerializedName("name")
    private String title; // Название рецепта

    @Expose
    @SerializedName("description")
    private String comment; // Комментарий к рецепту

    @Expose
    @SerializedName("order")
    private int sort;

    @Expose
    @SerializedName("appid")
    private long id;

    @Expose
    @SerializedName("ingredients")
    private List<IngredientEntity> ingredientEntities;

    /**
     * Always 1, because it is a final field with an initializer; it is printed by toString and
     * exposed under the key creationtime.
     */
    @Expose
    @SerializedName("creationtime")
    private final int createTime = 1;

    /**
     * Has no Expose annotation, so a Gson configured to require that annotation neither writes nor
     * reads this list.
     */
    private List<PhotoEntity> photoEntities;

    /**
     * Sets every field except the photo and ingredient lists, which stay null until they are set
     * or added to.
     */
    public RecipeEntity(int time, String title, String comment, int sort, long id, long groupId)
    {
        this.time = time;
        this.title = title;
        this.comment = comment;
        this.sort = sort;
        this.id = id;
        this.groupId = groupId;
    }

    /**
     * Leaves sort at its default of 0.
     */
    public RecipeEntity(long id, int time, String title, String comment, long groupId)
    {
        this.groupId = groupId;
        this.time = time;
        this.title = title;
        this.comment = comment;
        this.id = id;
    }

    /**
     * Reads one row by column name; sort and both lists are not read and keep their defaults.
     * to_delete is stored as an integer, and any value above 0 counts as true, so 1 gives true and
     * 0 gives false.
     */
    public RecipeEntity(Cursor c)
    {
        time = c.getInt(c.getColumnIndex("time_cooking"));
        title = c.getString(c.getColumnIndex("title"));
        comment = c.getString(c.getColumnIndex("comment"));
        id = c.getLong(c.getColumnIndex("_id"));
        groupId = c.getLong(c.getColumnIndex("group_id"));
        serverId= c.getLong(c.getColumnIndex("server_id"));
        timeUpdate= c.getLong(c.getColumnIndex("time_update"));
        toDelete = c.getInt(c.getColumnIndex("to_delete")) > 0;
    }

    /**
     * Returns the live list, or null if no photo was ever added or set.
     */
    public List<PhotoEntity> getPhotoEntities()
    {
        return photoEntities;
    }

    /**
     * Creates the list on first use, appends the photo, sets its sort and returns the same list.
     * Example: if the last photo already in the list has sort 3, the new one gets 4; if the list
     * was empty, the new photo is its own predecessor, so a sort of 0 on it becomes 1.
     */
    public List<PhotoEntity> addPhotoEntities(PhotoEntity photo)
    {
        if (photoEntities == null)
            photoEntities = new ArrayList<>();

        photoEntities.add(photo);

        // p is the photo before the new one (the new one itself when it is the first), so the new
        // photo's sort follows the previous photo's.
        PhotoEntity p = photoEntities.get(Math.max(photoEntities.size()-2, 0));
        photo.setSort(p.getSort()+1);

        return photoEntities;
    }

    public void setPhotoEntities(List<PhotoEntity> photoEntities)
    {
        this.photoEntities = photoEntities;
    }

    @Override
    public String toString() {
        return "RecipeEntity{" +
                "createTime=" + createTime +
                ", groupId=" + groupId +
                ", time=" + time +
                ", title='" + title + '\'' +
                ", comment='" + comment + '\'' +
                ", sort=" + sort +
                ", id=" + id +
                ", ingredientEntities=" + ingredientEntities +
                ", photoEntities=" + photoEntities +
                '}';
    }

    /**
     * Splits the value into h = time / 60 and m = time % 60 and pads minutes to two digits: 125
     * gives 2:05, 60 gives 1:00 and 0 gives 0:00.
     */
    public static String getTimeString(int time)
    {
        int h = time / 60;
        int m = time % 60;
        return String.format("%d:%02d", h,m);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one order without
     * the other puts values into the wrong fields. timeUpdate, toDelete and both lists are not
     * carried and come back at their defaults.
     */
    private RecipeEntity(Parcel in) {
        time = in.readInt();
        title = in.readString();
        comment = in.readString();
        sort = in.readInt();
        id = in.readLong();
        groupId = in.readLong();
        serverId = in.readLong();
    }

    public List<IngredientEntity> getIngredientEntities() {
        return ingredientEntities;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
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

    public int getSort() {
        return sort;
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * Compares only id and requires exactly the same class; hashCode stays consistent with this
     * because it also uses only id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecipeEntity that = (RecipeEntity) o;

        return id == that.id;

    }

    /**
     * Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same mix
     * Long.hashCode uses; id 5 gives 5.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Formats this recipe's own time; for example, time 90 gives 1:30.
     */
    public String getTimeString()
    {
        return getTimeString(time);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeString(title);
        dest.writeString(comment);
        dest.writeInt(sort);
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeLong(serverId);
    }

    /**
     * Lets Android rebuild recipes from a Parcel through the private Parcel constructor.
     */
    public static final Creator<RecipeEntity> CREATOR = new Creator<RecipeEntity>() {
        public RecipeEntity createFromParcel(Parcel in) {
            return new RecipeEntity(in);
        }

        public RecipeEntity[] newArray(int size) {
            return new RecipeEntity[size];
        }
    };

    public void setIngredientEntities(List<IngredientEntity> ingredientEntities) {
        this.ingredientEntities = ingredientEntities;
    }
}
