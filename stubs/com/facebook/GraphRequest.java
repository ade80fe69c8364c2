// Stand-in for the Facebook Android SDK, which can't be had here: only "me" is answered, from
// the token's profile, limited to the comma-separated "fields" parameter if there is one.
// Without a token, or for any other path, the response holds no JSON object.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mCallback = callback;
    }

    // Called on the main thread by GraphRequestAsyncTask.
    void run() {
        GraphResponse response = new GraphResponse(answer());
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    private JSONObject answer() {
        if (mAccessToken == null || mAccessToken.getProfile() == null || !"me".equals(mGraphPath)) {
            return null;
        }
        JSONObject profile = mAccessToken.getProfile();
        String fields = mParameters == null ? null : mParameters.getString("fields");
        try {
            if (fields == null) {
                return new JSONObject(profile.toString());
            }
            JSONObject result = new JSONObject();
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (profile.has(name)) {
                    result.put(name, profile.get(name));
                }
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
