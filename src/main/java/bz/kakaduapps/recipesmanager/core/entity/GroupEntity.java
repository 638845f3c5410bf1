/*
 * A recipe group with a local id, a title and an optional list of recipes, mapped to the JSON keys
 * appid, name and recipes. It is built by hand or from one T_group cursor row, and its identity
 * rests on the local id alone.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GroupEntity extends EntityBase {
	@Expose
	@SerializedName("appid")
	private final long id;
	@Expose
	@SerializedName("name")
	private final String title;

	public GroupEntity(long id, String title, List<RecipeEntity> recipes) {
		this.id = id;
		this.title = title;
		this.recipes = recipes;
	}

	@Expose
	@SerializedName("recipes")
	private List<RecipeEntity> recipes;

	public GroupEntity(long id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads the row the cursor is already positioned on. to_delete counts as set for any value
	 * above 0, and the recipe list stays null.
	 */
	public GroupEntity(Cursor c) {
		this.id = c.getLong(c.getColumnIndex("_id"));
		System.out.println(id);
		this.serverId = c.getLong(c.getColumnIndex("server_id"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.timeUpdate = c.getLong(c.getColumnIndex("time_update"));
		this.toDelete = c.getInt(c.getColumnIndex("to_delete")) > 0 ? true : false;
	}

	public int getCount() {
		return recipes != null ? recipes.size() : 0;
	}

	public List<RecipeEntity> getRecipes() {
		return recipes;
	}

	/**
	 * Creates the list on first add, so until then getRecipes returns null while getCount returns
	 * 0.
	 */
	public void addRecipe(RecipeEntity entity) {
		if (recipes == null) {
			recipes = new ArrayList<>();
		}
		recipes.add(entity);
	}

	/**
	 * Compares only the local id: two groups with id 5 but different titles are equal, and
	 * hashCode follows the same rule.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GroupEntity that = (GroupEntity) o;

		if (id != that.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return "GroupEntity{" +
				"id=" + id +
				", title='" + title + '\'' +
				'}';
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
