// Stand-in for the Facebook SDK (sign-in, not rebuilt here): the token of the signed-in user.
package com.facebook;

public class AccessToken {
    private static AccessToken sCurrent;
    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }
}
