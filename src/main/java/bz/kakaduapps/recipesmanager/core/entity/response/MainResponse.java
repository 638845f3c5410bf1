/*
 * Server response whose body is read as a plain string, so Gson expects a JSON string under the
 * body key.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MainResponse extends BaseResponseEntity
{
    @Expose
    @SerializedName("body")
    private String body;

    public MainResponse(int status, String error)
    {
        super(status, error);
    }

    public String getBody()
    {
        return body;
    }
}
