// Stand-in for the Facebook Android SDK, which can't be had here: no Facebook screen is shown.
// A login succeeds with the profile a test gave to setSignedInProfile, and is cancelled when
// nobody is signed in. The outcome goes to the last registered callback, on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance;

    private JSONObject mSignedInProfile;
    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * For tests: the Facebook user who is signed in on the device (id, first_name, last_name,
     * email), or null for nobody. Also forgets the current access token, so the app is logged
     * out until its next login.
     */
    public synchronized void setSignedInProfile(JSONObject profile) {
        mSignedInProfile = profile;
        AccessToken.setCurrentAccessToken(null);
    }

    public synchronized void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject profile;
        final FacebookCallback<LoginResult> callback;
        synchronized (this) {
            profile = mSignedInProfile;
            callback = mCallback;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken token = new AccessToken(profile);
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
