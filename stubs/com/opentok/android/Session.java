// Stand-in for the OpenTok Android SDK, which can't be had here: there is no server. Sessions
// with the same session id in one process meet in a static registry and see each other's
// published streams. Every callback is delivered on the main thread.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    // Connected sessions by session id. Also the lock for every session's state below, as the
    // app may call disconnect from a timer thread.
    private static final Map<String, List<Session>> sConnected = new HashMap<>();

    private final String mSessionId;
    private final List<Stream> mPublished = new ArrayList<>();
    private SessionListener mListener;
    private boolean mConnecting;
    private boolean mConnected;

    /**
     * The context and API key are ignored in this stub, and no server is contacted; the OpenTok
     * SDK uses the API key, with the token given to connect, to reach its servers.
     */
    public Session(Context context, String apiKey, String sessionId) {
        mSessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        mListener = listener;
    }

    /**
     * The token is never read here, so any string connects; the OpenTok SDK sends it to its
     * servers, which refuse a bad token, and that refusal reaches the listener's onError.
     */
    public void connect(String token) {
        synchronized (sConnected) {
            if (mConnecting || mConnected) {
                return;
            }
            mConnecting = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                List<Stream> existing = new ArrayList<>();
                synchronized (sConnected) {
                    if (!mConnecting) {
                        return; // disconnected before the connection was made
                    }
                    mConnecting = false;
                    mConnected = true;
                    for (Session other : sessionsFor(mSessionId)) {
                        existing.addAll(other.mPublished);
                    }
                    sessionsFor(mSessionId).add(Session.this);
                }
                if (mListener != null) {
                    mListener.onConnected(Session.this);
                }
                for (Stream stream : existing) {
                    if (isConnected() && mListener != null) {
                        mListener.onStreamReceived(Session.this, stream);
                    }
                }
            }
        });
    }

    // Dropped if this session is no longer connected when it runs.
    public void publish(final PublisherKit publisher) {
        post(new Runnable() {
            @Override
            public void run() {
                Stream stream = new Stream();
                List<Session> others;
                synchronized (sConnected) {
                    if (!mConnected) {
                        return;
                    }
                    mPublished.add(stream);
                    others = new ArrayList<>(sessionsFor(mSessionId));
                    others.remove(Session.this);
                }
                if (publisher.getPublisherListener() != null) {
                    publisher.getPublisherListener().onStreamCreated(publisher, stream);
                }
                for (Session other : others) {
                    if (other.isConnected() && other.mListener != null) {
                        other.mListener.onStreamReceived(other, stream);
                    }
                }
            }
        });
    }

    // Dropped if this session is no longer connected when it runs.
    public void subscribe(final SubscriberKit subscriber) {
        // Only a single onVideoDataReceived is sent, and no SubscriberListener is ever called; the
        // OpenTok SDK receives the stream's media from its servers and reports the subscriber's
        // connection through that listener.
        post(new Runnable() {
            @Override
            public void run() {
                if (isConnected() && subscriber.getVideoListener() != null) {
                    subscriber.getVideoListener().onVideoDataReceived(subscriber);
                }
            }
        });
    }

    public void disconnect() {
        final List<Session> others;
        final List<Stream> dropped;
        synchronized (sConnected) {
            mConnecting = false;
            if (!mConnected) {
                return;
            }
            mConnected = false;
            List<Session> sessions = sessionsFor(mSessionId);
            sessions.remove(this);
            if (sessions.isEmpty()) {
                sConnected.remove(mSessionId);
            }
            others = new ArrayList<>(sessions);
            dropped = new ArrayList<>(mPublished);
            mPublished.clear();
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (Session other : others) {
                    for (Stream stream : dropped) {
                        if (other.isConnected() && other.mListener != null) {
                            other.mListener.onStreamDropped(other, stream);
                        }
                    }
                }
                if (mListener != null) {
                    mListener.onDisconnected(Session.this);
                }
            }
        });
    }

    private boolean isConnected() {
        synchronized (sConnected) {
            return mConnected;
        }
    }

    // Call with the lock held.
    private static List<Session> sessionsFor(String sessionId) {
        List<Session> sessions = sConnected.get(sessionId);
        if (sessions == null) {
            sessions = new ArrayList<>();
            sConnected.put(sessionId, sessions);
        }
        return sessions;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
