// Stand-in for Google sign-in (Play services, not rebuilt here): Google+ people, answering with the signed-in user.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;
import com.quasavia.stubs.SignInUser;

public class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");
    public static final People PeopleApi = new People();

    public static class People {
        /** The signed-in user, or null when no one signed in. */
        public Person getCurrentPerson(GoogleApiClient client) {
            SignInUser user = GoogleApiClient.getSignedInUser();
            return user == null ? null : new Person(user);
        }
    }
}
