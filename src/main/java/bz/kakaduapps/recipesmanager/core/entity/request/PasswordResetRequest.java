/*
 * Request body carrying only an email address, written under the JSON key email; the value is
 * fixed by the constructor.
 */
package bz.kakaduapps.recipesmanager.core.entity.request;

import bz.kakaduapps.recipesmanager.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PasswordResetRequest extends Entity
{
    @Expose
    @SerializedName("email")
    private final String email;

    public String getEmail() {
        return email;
    }

    public PasswordResetRequest(String email)
    {
        this.email = email;
    }
}
