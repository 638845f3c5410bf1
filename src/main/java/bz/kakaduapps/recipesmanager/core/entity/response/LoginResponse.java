package bz.kakaduapps.recipesmanager.core.entity.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to /login and /register: {"status":1,"error":null,"body":{"token":"..."}}.
 */
public class LoginResponse extends BaseResponseEntity
{
    /**
     * Filled by Gson from the answer's "body" object; stays null when the answer has none, which
     * getToken allows for.
     */
    @Expose
    @SerializedName("body")
    private Body body;

    public LoginResponse(int status, String error)
    {
        super(status, error);
    }

    /**
     * The user's token, or null when the body or its token is missing.
     */
    public String getToken()
    {
        return body != null ? body.token : null;
    }

    /**
     * Only the token is read from the body; Gson sets the field, so it needs no setter.
     */
    public static class Body
    {
        @Expose
        @SerializedName("token")
        private String token;
    }
}
