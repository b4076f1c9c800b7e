/*
 * Runs the login flow: it shows IntroFragment or LoginFormFragment in the login container,
 * receives their events as LoginActivityListener, and performs Google or Facebook sign-in. Each
 * provider's profile is reduced to a name, gender and age and passed to CredentialsManager.login,
 * after which onLogged opens MainActivity and finishes this activity. Provider errors,
 * cancellations and unsuccessful Google results set the stored last login to NONE. When the intro
 * ends, isNeedLogin uses the stored provider to choose between going straight to MainActivity and
 * showing the form. Both providers return through onActivityResult, which must pass each result on
 * to the Google API and to the Facebook callback manager.
 */
package com.quasavia.app.pilot.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.quasavia.app.pilot.CredentialsManager;
import com.quasavia.app.pilot.QuasaviaPilotApplication;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.SocialNetwork;
import com.quasavia.app.pilot.Utils;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements LoginActivityListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent extra keys, set only by createIntent and createReloginIntent; onCreate reads them
     * back with defaults of true for the intro and false for relogin.
     */
    private static final String WITH_INTRO_SCREEN = "e24d0318";
    private static final String RE_LOGIN = "9ca32058";
    public static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Lets onActivityResult recognise the Google sign-in result; every result, this one included,
     * is still passed on to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 1;
    private CallbackManager mCallbackManager;
    /**
     * Auto-managed by this activity. It supplies the sign-in intent, the profile lookup in
     * handleSignInResult and the connected check in isNeedLogin.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * With withIntro false, onCreate skips IntroFragment and shows the form directly.
     */
    public static Intent createIntent(Context context, boolean withIntro) {
        Intent result = new Intent(context, LoginActivity.class);
        result.putExtra(WITH_INTRO_SCREEN, withIntro);
        return result;
    }

    /**
     * The relogin extra is checked before the intro extra, so this intent always opens the form on
     * first creation.
     */
    public static Intent createReloginIntent(Context context) {
        Intent result = new Intent(context, LoginActivity.class);
        result.putExtra(RE_LOGIN, true);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_login);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this
                        /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();

        mCallbackManager = CallbackManager.Factory.create();
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The callback is registered on the shared LoginManager, but results reach it only because
        // onActivityResult forwards them to mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(TAG, "Facebook.onSuccess: " + loginResult);
                        Log.i(TAG, "Facebook.onSuccess: " + Profile.getCurrentProfile());

                        // A successful login alone does not finish the flow; the profile is
                        // fetched with an asynchronous Graph "me" request, and only its callback
                        // saves the user and calls onLogged.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        Log.i(TAG, "Facebook.loginActivity Response: " + response.toString());
                                        // A failed profile request gives no object: the login fails as in onError
                                        if (object == null) {
                                            CredentialsManager.getInstance().setLastLogin(SocialNetwork.NONE);
                                            return;
                                        }

                                        // если у пользователя скрыта почта, то возьмем его id - он всегдя есть
                                        String userEmail = object.optString("email");
                                        if (TextUtils.isEmpty(userEmail)) {
                                            try {
                                                userEmail = object.getString("id");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        CredentialsManager.getInstance().setUserEmail(userEmail);

                                        // Stays ANY unless the field is exactly "male" or
                                        // "female"; a missing field throws JSONException and also
                                        // leaves ANY.
                                        CMSRule.GenderPolicies gender = CMSRule.GenderPolicies.ANY;
                                        try {
                                            String genderStr = object.getString("gender");
                                            if ("male".equals(genderStr))
                                                gender = CMSRule.GenderPolicies.MALE;
                                            else if ("female".equals(genderStr))
                                                gender = CMSRule.GenderPolicies.FEMALE;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // -1 marks an unknown age; a birthday such as 01/31/1980
                                        // is parsed by Utils with the pattern below, and a missing
                                        // field leaves -1.
                                        int age = -1;
                                        try {
                                            String date = object.getString("birthday"); // 01/31/1980 format
                                            age = Utils.getAgeByBirthday(date, "MM/dd/yyyy");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        String name = "";
                                        try {
                                            name = object.getString("name");
                                            Log.d(TAG, "Facebook.name: " + name);
                                            // The age_range fallback shares a try block with the
                                            // name lookup, so if "name" is missing the exception
                                            // skips it too: name stays "" and age stays -1.
                                            if (age == -1) {
                                                age = Integer.valueOf(((JSONObject) object.get("age_range")).getString("min"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Runs even when some fields were missing, so login may
                                        // receive an empty name, ANY gender or age -1.
                                        saveUserAgeAndGender(name, gender, age, SocialNetwork.FACEBOOK);
                                        onLogged();
                                    }

                                });
                        Bundle parameters = new Bundle();
                        // Restricts the Graph response to the fields the callback reads: email,
                        // id, gender, birthday, name and age_range.
                        parameters.putString("fields", "id, name, email, gender, age_range, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "Facebook.onCancel: ");
                        CredentialsManager.getInstance().setLastLogin(SocialNetwork.NONE);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i(TAG, "Facebook.onError: " + exception);
                        CredentialsManager.getInstance().setLastLogin(SocialNetwork.NONE);
                    }
                });

        // Only a first creation can show the intro. After recreation (non-null
        // savedInstanceState), a new LoginFormFragment replaces the container's contents whatever
        // the extras say.
        boolean relogin = getIntent().getBooleanExtra(RE_LOGIN, false);
        if (savedInstanceState == null && relogin) {
            showFragment(new LoginFormFragment(), false);
        } else {
            boolean showIntro = getIntent().getBooleanExtra(WITH_INTRO_SCREEN, true);
            if (savedInstanceState == null && showIntro) {
                showFragment(new IntroFragment(), false);
            } else {
                showFragment(new LoginFormFragment(), false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

        // Runs for every request code, which is how a Facebook login result reaches the callback
        // registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Google.onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onLoginGoogle() {
        // On an unsupported device the user only sees an alert; no sign-in starts and the stored
        // last login is left as it was.
        if (!Utils.isSupportedDevice(this)) {
            Utils.showAlertDialog(this, R.string.not_suppoerted_device);
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onLoginFacebook() {
        // The outcome arrives later through onActivityResult and the FacebookCallback registered
        // in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_birthday"));
    }

    @Override
    public void onLoginServer() {
    }

    /**
     * Saves nothing itself; it just runs the same exit path as the provider flows.
     */
    @Override
    public void onLoginSuccess() {
        onLogged();
    }

    @Override
    public void onIntroEnded() {
        // isNeedLogin can itself start Google sign-in. It then returns true, so the form still
        // replaces the intro, and the sign-in result later arrives through onActivityResult.
        if (!isNeedLogin()) {
            onLoginSuccess();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // No back stack entry is added, so Back does not return to the intro.
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.replace(R.id.login_container, new LoginFormFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The soft keyboard is hidden before leaving so it does not stay on screen over
                // the previous activity.
                View focus = getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Age may be -1 and name empty when the provider gave no value; network is a SocialNetwork
     * constant identifying the provider.
     */
    private void saveUserAgeAndGender(String name, CMSRule.GenderPolicies gender, int age, int network) {
        Log.d(TAG, "saveUserAgeAndGender: " + name + ", " + gender + " , " + age);
        CredentialsManager.getInstance().login(name, age, gender, network);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "Google.handleSignInResult:");
        // A null result, for example from a missing data intent, is treated like a failed sign-in.
        if (result != null && result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            Log.d(TAG, "Google.handleSignInResult:" + result.isSuccess());
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.d(TAG, "Google.acct:" + acct.getEmail());
            CredentialsManager manager = CredentialsManager.getInstance();
            // The email is stored before the profile lookup, so it stays saved even if the person
            // lookup below fails and returns early.
            manager.setUserEmail(acct.getEmail());

            // Without a connected profile API only the email is stored: login is never called, yet
            // onLogged below still runs.
            if (mGoogleApiClient.hasConnectedApi(Plus.API)) {
                Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                if (person == null) {
                    Toast.makeText(this, "Failed to login via Google+", Toast.LENGTH_SHORT).show();
                    return;
                }

                CMSRule.GenderPolicies gender;
                int genderInt = person.getGender();
                // The provider's gender value is used as an ordinal into GenderPolicies; anything
                // out of range, such as -1, becomes ANY.
                int g = genderInt;
                if (g < 0 || g >= CMSRule.GenderPolicies.values().length)
                    g = CMSRule.GenderPolicies.ANY.ordinal();
                gender = CMSRule.GenderPolicies.values()[g];

                String birthday = person.getBirthday();
                int user_age = -1;
                // Birthdays beginning with "0000" are not parsed, so the age stays -1 and the age
                // range minimum is tried next.
                if (birthday != null && !birthday.startsWith("0000"))
                    user_age = Utils.getAgeByBirthday(birthday, "yyyy-MM-dd");

                if (user_age == -1) {
                    Person.AgeRange ageRange = person.getAgeRange();
                    if (ageRange != null && ageRange.hasMin())
                        user_age = ageRange.getMin();
                }
                Log.i(TAG, "--------------------------------");
                Log.i(TAG, "Display Name: " + person.getDisplayName());
                Log.i(TAG, "Gender: " + genderInt);
                Log.i(TAG, "AgeRange: " + person.getAgeRange());
                Log.i(TAG, "Birthday: " + birthday);

                saveUserAgeAndGender(person.getDisplayName(), gender, user_age, SocialNetwork.GOOGLE_PLUS);

            }

            // Reached on every successful sign-in, whether or not profile details were saved.
            onLogged();

        } else {
            // A failed Google sign-in clears the stored provider, so the next isNeedLogin call
            // reports that login is needed.
            CredentialsManager.getInstance().setLastLogin(SocialNetwork.NONE);
            Toast.makeText(this, "Failed to login via Google+", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts MainActivity with a fade, calls the application's initQuasaviaSDK, then finishes so
     * Back cannot return to login.
     */
    private void onLogged() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ((QuasaviaPilotApplication) getApplication()).initQuasaviaSDK();
        finish();
    }

    private boolean isNeedLogin() {
        // Returns false only when a stored session can be reused: Google with a connected client,
        // or Facebook with both a token and a profile. The Google case may start sign-in as a side
        // effect. Any other stored value means login is needed.
        switch (CredentialsManager.getInstance().getLastLogin()) {
            case SocialNetwork.NONE:
                return true;
            case SocialNetwork.GOOGLE_PLUS:
                // Returns true even though sign-in was just started, so onIntroEnded still shows
                // the form while the sign-in screen opens.
                if (!mGoogleApiClient.isConnected()) {
                    onLoginGoogle();
                    return true;
                }
                return false;

            case SocialNetwork.FACEBOOK:
                // Both the current access token and the cached profile must be present; either
                // being null means a new login.
                return AccessToken.getCurrentAccessToken() == null || Profile.getCurrentProfile() == null;
        }
        // Reached for any stored value that none of the cases match.
        return true;
    }

    /**
     * The four animations also cover popping the back stack; every caller in this class passes
     * false, so no back stack entry is made.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
                R.anim.fade_in, R.anim.fade_out);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.login_container, fragment).commit();
    }
}
