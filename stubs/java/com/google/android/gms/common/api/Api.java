// Stand-in for Google sign-in (Play services, not rebuilt here): an API a client can be built with.
package com.google.android.gms.common.api;

public class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
