// Stand-in for the Facebook SDK (sign-in, not rebuilt here): a login signs in the user of
// stubs/signin/user.properties at once (or cancels, as that file says) and answers the registered
// callback on the main thread, as the real one does after its login screen.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.quasavia.stubs.SignInUser;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final SignInUser user = SignInUser.read();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (user.cancel) {
                    mCallback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(Integer.toString(Math.abs(user.email.hashCode())));
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(user.name));
                mCallback.onSuccess(new LoginResult(token));
            }
        });
    }
}
