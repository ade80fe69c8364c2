// Stand-in for the OpenTok Android SDK, which can't be had here: see PublisherKit.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public Publisher(Context context) {
        super(context);
    }
}
