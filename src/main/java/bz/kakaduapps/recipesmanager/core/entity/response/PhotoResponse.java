/*
 * Server response whose body is an array of PhotoEntitySmall objects, filled by Gson when parsing
 * and null on an instance built with the constructor.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import bz.kakaduapps.recipesmanager.core.entity.PhotoEntitySmall;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoResponse extends BaseResponseEntity
{
    @Expose
    @SerializedName("body")
    private PhotoEntitySmall[] photos;

    public PhotoResponse(int status, String error) {
        super(status, error);
    }

    public PhotoEntitySmall[] getPhotos()
    {
        return photos;
    }
}
