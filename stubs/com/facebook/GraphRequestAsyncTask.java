// Stand-in for the Facebook Android SDK, which can't be had here: runs its request on the main
// thread, where the request's callback is called.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequestAsyncTask {

    private final GraphRequest mRequest;

    public GraphRequestAsyncTask(GraphRequest request) {
        mRequest = request;
    }

    public GraphRequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRequest.run();
            }
        });
        return this;
    }
}
