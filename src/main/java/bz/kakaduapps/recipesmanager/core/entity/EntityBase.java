/*
 * Shared sync fields for cached entities: Gson maps the server id and update time to the JSON keys
 * id and updatetimestamp. toDelete has no JSON mapping and is set by subclasses.
 */
package bz.kakaduapps.recipesmanager.core.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EntityBase extends Entity {
	@Expose
	@SerializedName("id")
	protected long serverId;
	@Expose
	@SerializedName("updatetimestamp")
	protected long timeUpdate;
	protected boolean toDelete;

	public boolean isToDelete() {
		return toDelete;
	}

	public long getServerId() {
		return serverId;
	}

	public long getTimeUpdate() {
		return timeUpdate;
	}
}
