// Stand-in for the Facebook Android SDK, which can't be had here: the SDK's error type.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
