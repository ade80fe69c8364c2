// Stand-in for the Facebook Android SDK, which can't be had here: nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Nothing to initialise: there is no network and no Facebook app behind this stand-in.
    }
}
