// Stand-in for the OpenTok Android SDK, which can't be had here: a published stream, known by
// its id only.
package com.opentok.android;

import java.util.UUID;

public class Stream {

    private final String mStreamId = UUID.randomUUID().toString();

    Stream() {
    }

    public String getStreamId() {
        return mStreamId;
    }
}
