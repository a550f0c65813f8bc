/*
 * Holds the signed-in user's identity, auth tokens, cookie and registered app-token entries.
 * `logOut` and `isLoggedIn` both work from the shared `availability` field.
 */
package com.talnotor.vinson.pojo.utopia;

import com.talnotor.vinson.pojo.Availability;

import java.util.List;

public class GigyaUser {

    /**
     * Starts as anonymous, so `isLoggedIn` returns false for a fresh instance.
     */
    public Availability.MyAvailability availability = Availability.MyAvailability.anonymous;

    public String displayName;
    public String userID;
    public String signatureTimestamp;
    public String UIDSignature;
    public String authToken;
    public String longLivedAuthToken;
    public long refreshTokenWhen;
    public boolean showAdsForVOD;
    public String socialProviders;
    public GetCookie cookie;

    public List<SNSEntry> appTokenData;

    public GigyaUser(){}

    public void logOut()
    {
        displayName = null;
        userID = null;
        signatureTimestamp = null;
        UIDSignature = null;
        authToken = null;
        longLivedAuthToken = null;
        socialProviders = null;
        availability = Availability.MyAvailability.anonymous;
        // After logout, ads for VOD are switched back on. `refreshTokenWhen` is the only field
        // this method leaves unchanged.
        showAdsForVOD = true;
        cookie = null;
        appTokenData = null;
    }

    public boolean isLoggedIn()
    {
        // Returns true only for the free or premium levels. Anonymous and any other value count as
        // logged out.
        return availability == Availability.MyAvailability.free || availability == Availability.MyAvailability.premium;
    }
}
