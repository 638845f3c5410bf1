/*
 * Server response whose body is a single group object; getGroupEntities returns that one object,
 * or null when no body was parsed.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import bz.kakaduapps.recipesmanager.core.entity.GroupEntity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupResponse extends BaseResponseEntity
{
    @Expose
    @SerializedName("body")
    private GroupEntity groupEntities;

    public GroupResponse(int status, String error) {
        super(status, error);
    }

    public GroupEntity getGroupEntities()
    {
        return groupEntities;
    }
}
