/*
 * Loads the user id and two log-in flags from a private preferences file when constructed. It
 * writes them back only when save is called, so callers change the public fields and then call
 * save.
 */
package com.melrivel.android.vetonline24;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored user and how they log in, kept in SharedPreferences across starts.
 */
public class PersistentUserData {

    public int mUserId;
    public boolean mAskHowToLogIn;
    public boolean mLoggedInAsUser;

    private final SharedPreferences mPreferences;

    public PersistentUserData(Context context) {
        mPreferences = context.getSharedPreferences(VolApplication.PACKAGE_NAME + ".user", Context.MODE_PRIVATE);
        mUserId = mPreferences.getInt("user_id", 0);
        // Defaults before anything has been saved: user id 0, and both flags true.
        mAskHowToLogIn = mPreferences.getBoolean("ask_how_to_log_in", true);
        mLoggedInAsUser = mPreferences.getBoolean("logged_in_as_user", true);
    }

    public void save() {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        mPreferences.edit()
                .putInt("user_id", mUserId)
                .putBoolean("ask_how_to_log_in", mAskHowToLogIn)
                .putBoolean("logged_in_as_user", mLoggedInAsUser)
                .apply();
    }
}
