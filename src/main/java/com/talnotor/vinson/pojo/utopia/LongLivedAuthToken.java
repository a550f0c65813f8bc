/*
 * Carries an auth-token response: a success flag, the token, time and expiry values, the ad flag
 * and a message.
 */
package com.talnotor.vinson.pojo.utopia;

public class LongLivedAuthToken {

    public boolean success;
    public String authToken;
    public long time;
    public long expires;
    public boolean showAdsForVOD;
    public String message;
}
