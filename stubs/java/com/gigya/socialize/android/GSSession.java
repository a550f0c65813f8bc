// Stand-in for the Gigya sign-in SDK: the stored sign-in session.
package com.gigya.socialize.android;

public class GSSession {

    private final String token;

    GSSession(String token) {
        this.token = token;
    }

    public boolean isValid() {
        return token != null && !token.isEmpty();
    }

    String getToken() {
        return token;
    }
}
