// Stand-in for the Facebook Android SDK, which can't be had here: the answer to a GraphRequest,
// with no JSON object when the request failed.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;

    GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }
}
