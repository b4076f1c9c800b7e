// Stand-in for Google sign-in (Play services, not rebuilt here): the client is connected, with every API it
// was built with, once a sign-in through the stand-in has succeeded in this process.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.quasavia.stubs.SignInUser;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    private static SignInUser sSignedInUser;
    private final Set<Api<?>> mApis;

    private GoogleApiClient(Set<Api<?>> apis) {
        mApis = apis;
    }

    public boolean isConnected() {
        return sSignedInUser != null;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return isConnected() && mApis.contains(api);
    }

    /** The user signed in through the stand-in, or null. */
    public static SignInUser getSignedInUser() {
        return sSignedInUser;
    }

    public static void setSignedInUser(SignInUser user) {
        sSignedInUser = user;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Set<Api<?>> mApis = new HashSet<>();

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mApis);
        }
    }
}
