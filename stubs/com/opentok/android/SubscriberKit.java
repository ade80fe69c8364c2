// Stand-in for the OpenTok Android SDK, which can't be had here: no rendering, the view is a
// plain View. Session.subscribe calls the video listener.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final View mView;
    private final Stream mStream;
    private VideoListener mVideoListener;
    private boolean mSubscribeToAudio = true;

    protected SubscriberKit(Context context, Stream stream) {
        mView = new View(context);
        mStream = stream;
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    VideoListener getVideoListener() {
        return mVideoListener;
    }

    public void setStyle(String key, String value) {
        // Nothing is rendered, so styles have no effect.
    }

    public View getView() {
        return mView;
    }

    public Stream getStream() {
        return mStream;
    }

    public boolean getSubscribeToAudio() {
        return mSubscribeToAudio;
    }

    /**
     * The flag is only stored, since no audio plays in this stub; the OpenTok SDK also mutes or
     * unmutes the subscribed stream's audio.
     */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        mSubscribeToAudio = subscribeToAudio;
    }
}
