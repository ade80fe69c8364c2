/*
 * Downloads images by URL, one new thread per request, and decodes them. Each decoded bitmap is
 * kept in a map for the life of the cache, so later lookups through imageForUrl need no network.
 * The listener hears only about successes; a failed download or bytes that don't decode are only
 * logged.
 */
package com.melrivel.android.vetonline24;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Images by URL: downloaded and decoded on their own thread, kept for the process's lifetime.
 */
public class ImageCache {

    public interface ImageLoaderListener {
        void onImageLoaded(Bitmap image);
    }

    /**
     * Guarded by this object's monitor, which both the synchronized getter and the loader's put
     * use.
     */
    private final Map<String, Bitmap> mImages = new HashMap<String, Bitmap>();

    public synchronized Bitmap imageForUrl(String url) {
        return mImages.get(url);
    }

    /**
     * The map isn't checked first. A second load of the same URL downloads again and replaces the
     * stored bitmap.
     */
    public void loadImageForUrl(final String url, final ImageLoaderListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = HttpRequest.readAll(new URL(url).openStream());
                    final Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray gives null for bytes it can't decode. Then nothing is stored
                    // and the listener isn't called.
                    if (image != null) {
                        synchronized (ImageCache.this) {
                            mImages.put(url, image);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onImageLoaded(image);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
