/*
 * Request body carrying one long under the JSON key utime, fixed in the constructor and read
 * through getTime.
 */
package bz.kakaduapps.recipesmanager.core.entity.request;

import bz.kakaduapps.recipesmanager.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncRequest extends Entity
{
    @Expose
    @SerializedName("utime")
    private final long time;

    public long getTime() {
        return time;
    }

    public SyncRequest(long time)
    {
        this.time = time;
    }
}
