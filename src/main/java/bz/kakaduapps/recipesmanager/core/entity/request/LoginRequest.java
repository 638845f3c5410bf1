/*
 * Login request body for either of two ways of signing in: email with password, or a Facebook
 * token. Both ways also send a device id under the keys shown.
 */
package bz.kakaduapps.recipesmanager.core.entity.request;

import bz.kakaduapps.recipesmanager.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequest extends Entity
{
    @Expose
    @SerializedName("email")
    private final String email;

    @Expose
    @SerializedName("password")
    private final String psw;

    @Expose
    @SerializedName("deviceid")
    private final String deviceId;

    @Expose
    @SerializedName("facebook_token")
    private final String facebookToken;

    /**
     * Email and password login; the token is set to an empty string rather than null, so Gson,
     * which skips null fields by default, still writes the facebook_token key.
     */
    public LoginRequest(String email, String psw, String deviceId)
    {
        this.email = email;
        this.psw = psw;
        this.deviceId = deviceId;
        this.facebookToken = "";
    }

    /**
     * Token login; email and password become empty strings for the same reason.
     */
    public LoginRequest(String facebookToken, String deviceId)
    {
        this.email = "";
        this.psw = "";
        this.deviceId = deviceId;
        this.facebookToken = facebookToken;
    }

    public String getEmail() {
        return email;
    }

    public String getPsw() {
        return psw;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }
}
