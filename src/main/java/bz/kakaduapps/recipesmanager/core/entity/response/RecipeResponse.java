/*
 * Server response whose body is one recipe, which Gson maps onto RecipeEntity through that class's
 * serialized field names, such as name and cooking_time.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecipeResponse extends BaseResponseEntity
{
    @Expose
    @SerializedName("body")
    private RecipeEntity recipeEntity;

    public RecipeResponse(int status, String error) {
        super(status, error);
    }

    public RecipeEntity getRecipeEntity()
    {
        return recipeEntity;
    }
}
