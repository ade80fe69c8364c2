/*
 * Runs one HTTP exchange per object on a new thread that the constructor starts, so creating the
 * object is the call. A non-null params string is sent as a UTF-8 form-encoded body, and the reply
 * is read whole and decoded as UTF-8. The result is posted to the listener on the main looper. An
 * error status or any exception yields null, which is how callers detect a connection failure.
 */
package com.melrivel.android.vetonline24;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request on its own thread as soon as it is created and hands the reply body to the
 * listener on the main thread, or null when the request fails.
 */
public class HttpRequest {

    public interface HttpRequestListener {
        void onHttpResponse(String responseString);
    }

    public HttpRequest(final String method, final String url, final String params, final HttpRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = send(method, url, params);
                // With a null listener the request is still sent, and the reply is dropped.
                if (listener != null) {
                    // Posting to the main looper lets the listener touch views directly.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpResponse(response);
                        }
                    });
                }
            }
        }).start();
    }

    private static String send(String method, String url, String params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Only requests with params get a body. Null params send none, as for a plain GET.
            if (params != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            // Any status from 400 up is treated like an exception, so callers can't tell a server
            // error from no connection.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnect runs on every path, after the body has been read or after a failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 8192-byte chunks until read reports the end, then closes it. ImageCache
     * uses it for downloads too.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
