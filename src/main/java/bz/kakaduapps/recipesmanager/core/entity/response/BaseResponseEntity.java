/*
 * Common part of the server responses here: a numeric status and an error text, read by Gson from
 * the keys status and error. Both are exposed as public final fields.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import bz.kakaduapps.recipesmanager.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponseEntity extends Entity
{
    @Expose
    @SerializedName("status")
    public final int status;

    @Expose
    @SerializedName("error")
    public final String error;

    public BaseResponseEntity(int status, String error)
    {
        this.status = status;
        this.error = error;
    }
}
