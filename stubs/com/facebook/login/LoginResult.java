// Stand-in for the Facebook SDK's LoginResult (sign-in service, not available here):
// a successful login's access token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    /** Only tests make results; the stand-in never signs anyone in. */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
