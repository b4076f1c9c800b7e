/*
 * Events the intro and login-form fragments send to their hosting activity.
 */
package com.quasavia.app.pilot.login;

public interface LoginActivityListener {
    void onLoginGoogle();
    void onLoginFacebook();
    void onLoginServer();
    void onLoginSuccess();

    void onIntroEnded();
}
