// Stand-in for the Facebook SDK (sign-in, not rebuilt here): the profile of the signed-in user.
package com.facebook;

public class Profile {
    private static Profile sCurrent;
    private final String mName;

    public Profile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    @Override
    public String toString() {
        return "Profile{" + mName + "}";
    }
}
