// Stand-in for Google sign-in (Play services, not rebuilt here): a Google+ person made from the signed-in user.
package com.google.android.gms.plus.model.people;

import com.quasavia.stubs.SignInUser;

public class Person {
    private final SignInUser mUser;

    public Person(SignInUser user) {
        mUser = user;
    }

    public String getDisplayName() {
        return mUser.name;
    }

    /** 0 male, 1 female, 2 other */
    public int getGender() {
        return "male".equals(mUser.gender) ? 0 : "female".equals(mUser.gender) ? 1 : 2;
    }

    /** yyyy-MM-dd, or null when not shared */
    public String getBirthday() {
        return mUser.birthday.isEmpty() ? null : mUser.birthday;
    }

    /** null: the stand-in's user shares no age range */
    public AgeRange getAgeRange() {
        return null;
    }

    public static class AgeRange {
        public boolean hasMin() {
            return false;
        }

        public int getMin() {
            return 0;
        }
    }
}
