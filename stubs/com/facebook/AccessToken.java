// Stand-in for the Facebook SDK's AccessToken (sign-in service, not available here):
// only the token string, which the app sends to its server.
package com.facebook;

public class AccessToken {

    private final String token;

    /** Only tests make tokens; the stand-in never signs anyone in. */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
