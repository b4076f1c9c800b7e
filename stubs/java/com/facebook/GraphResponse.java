// Stand-in for the Facebook SDK (sign-in, not rebuilt here): the answer of a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;

    GraphResponse(JSONObject object) {
        mObject = object;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + mObject + "}";
    }
}
