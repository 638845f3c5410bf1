/*
 * Registration request body: the email, password and device id of LoginRequest plus a name.
 * facebook_token is always empty because only the parent's email constructor is called.
 */
package bz.kakaduapps.recipesmanager.core.entity.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegistrationRequest extends LoginRequest
{
    @Expose
    @SerializedName("name")
    private final String name;

    public String getName() {
        return name;
    }

    public RegistrationRequest(String email, String psw, String deviceId, String name) {
        super(email, psw, deviceId);
        this.name = name;
    }
}
