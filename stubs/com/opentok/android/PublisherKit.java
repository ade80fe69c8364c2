// Stand-in for the OpenTok Android SDK, which can't be had here: no camera and no rendering,
// the view is a plain View. Session.publish calls the listener.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final View mView;
    private PublisherListener mListener;
    private boolean mPublishAudio = true;

    protected PublisherKit(Context context) {
        mView = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        mListener = listener;
    }

    PublisherListener getPublisherListener() {
        return mListener;
    }

    public void setStyle(String key, String value) {
        // Nothing is rendered, so styles have no effect.
    }

    public void swapCamera() {
        // There is no camera.
    }

    public View getView() {
        return mView;
    }

    public boolean getPublishAudio() {
        return mPublishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        mPublishAudio = publishAudio;
    }
}
