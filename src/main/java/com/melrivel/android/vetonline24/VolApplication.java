/*
 * Holds process-wide state that activities reach through getApplication(): the device language,
 * stored user data, the user's row and a shared image cache, all set up once in onCreate.
 */
package com.melrivel.android.vetonline24;

import android.app.Application;

import com.facebook.FacebookSdk;

import java.util.Locale;

import org.json.JSONObject;

public class VolApplication extends Application {

    public static final String PACKAGE_NAME = "com.melrivel.android.vetonline24";
    public static String mDeviceLanguage;
    public PersistentUserData mPersistentUserData;
    public JSONObject mUserDbRow;
    public ImageCache mImageCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // The language code is uppercased, so en becomes EN.
        mDeviceLanguage = Locale.getDefault().getLanguage().toUpperCase();
        mPersistentUserData = new PersistentUserData(getApplicationContext());
        mImageCache = new ImageCache();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
