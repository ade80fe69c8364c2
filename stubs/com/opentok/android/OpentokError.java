// Stand-in for the OpenTok Android SDK, which can't be had here: an error with a message.
package com.opentok.android;

public class OpentokError {

    private final String mMessage;

    OpentokError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
