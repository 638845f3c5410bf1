/*
 * Server response whose body is a JSON array of groups. It is null when no body was parsed, while
 * an empty JSON array gives an empty array.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import bz.kakaduapps.recipesmanager.core.entity.GroupEntity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupsResponse extends BaseResponseEntity
{
    @Expose
    @SerializedName("body")
    private GroupEntity[] groupEntities;

    public GroupsResponse(int status, String error) {
        super(status, error);
    }

    public GroupEntity[] getGroupEntities()
    {
        return groupEntities;
    }
}
