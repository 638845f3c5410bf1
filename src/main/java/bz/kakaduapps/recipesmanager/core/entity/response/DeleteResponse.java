/*
 * Server response whose body is an object with two arrays of ids, one under groups and one under
 * recipes. Gson fills the arrays only when parsing, so an instance made with the constructor has
 * ids null.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteResponse extends BaseResponseEntity
{
    @Expose
    @SerializedName("body")
    private IDS ids;

    public DeleteResponse(int status, String error)
    {
        super(status, error);
    }

    public IDS getIds()
    {
        return ids;
    }

    public class IDS
    {
        @Expose
        @SerializedName("groups")
        private long[] groupIds;

        @Expose
        @SerializedName("recipes")
        private long[] recipeIds;

        public long[] getGroupIds() {
            return groupIds;
        }

        public long[] getRecipeIds() {
            return recipeIds;
        }
    }
}
