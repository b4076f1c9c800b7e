// Stand-in for Google sign-in (Play services, not rebuilt here): the sign-in screen is not shown; the result of
// its intent signs in the user of stubs/signin/user.properties, or fails as cancelled when that file
// says so or no result came back.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.quasavia.stubs.SignInUser;

public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            SignInUser user = SignInUser.read();
            if (data == null || user.cancel) {
                return new GoogleSignInResult(null);
            }
            GoogleApiClient.setSignedInUser(user);
            return new GoogleSignInResult(new GoogleSignInAccount(user.email));
        }
    }
}
