/*
 * Server response with only the shared status and error, and no body.
 */
package bz.kakaduapps.recipesmanager.core.entity.response;

public class PasswordResetResponse extends BaseResponseEntity
{
    public PasswordResetResponse(int status, String error)
    {
        super(status, error);
    }
}
