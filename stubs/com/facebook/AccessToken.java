// Stand-in for the Facebook Android SDK, which can't be had here: a token is just the profile
// of the user who logged in. LoginManager makes it the current one after a login.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final JSONObject mProfile;

    public AccessToken(JSONObject profile) {
        mProfile = profile;
    }

    JSONObject getProfile() {
        return mProfile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
