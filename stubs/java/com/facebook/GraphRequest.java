// Stand-in for the Facebook SDK (sign-in, not rebuilt here): the "me" request answers, on the main thread, with the
// requested fields of the user in stubs/signin/user.properties (birthday as MM/dd/yyyy), or fails as
// that file says.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quasavia.stubs.SignInUser;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Returns nothing here and makes no network request, while the real SDK's executeAsync returns
     * the GraphRequestAsyncTask it starts.
     */
    public void executeAsync() {
        final SignInUser user = SignInUser.read();
        final JSONObject me = new JSONObject();
        String fields = mParameters.getString("fields", "id");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if ("id".equals(field)) {
                    me.put("id", mAccessToken.getUserId());
                } else if ("name".equals(field)) {
                    me.put("name", user.name);
                } else if ("email".equals(field) && !user.email.isEmpty()) {
                    me.put("email", user.email);
                } else if ("gender".equals(field) && !user.gender.isEmpty()) {
                    me.put("gender", user.gender);
                } else if ("birthday".equals(field) && user.birthday.length() == 10) {
                    String[] ymd = user.birthday.split("-");
                    me.put("birthday", ymd[1] + "/" + ymd[2] + "/" + ymd[0]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A failed request gives the callback no object
                mCallback.onCompleted(user.profileError ? null : me, new GraphResponse(me));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
