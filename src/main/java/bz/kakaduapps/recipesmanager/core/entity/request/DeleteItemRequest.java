/*
 * Request body carrying one long under the JSON key utime; the value is fixed in the constructor
 * and read back through getTime.
 */
package bz.kakaduapps.recipesmanager.core.entity.request;

import bz.kakaduapps.recipesmanager.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteItemRequest extends Entity
{
    @Expose
    @SerializedName("utime")
    private final long time;

    public long getTime() {
        return time;
    }

    public DeleteItemRequest(long time)
    {
        this.time = time;
    }
}
