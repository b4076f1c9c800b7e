/*
 * Inflates the login form and connects its three buttons to the hosting activity's
 * LoginActivityListener methods for Google, Facebook and server login. The listener is captured
 * when the fragment is attached, and only if the host implements the interface; if it does not,
 * clicks do nothing.
 */
package com.quasavia.app.pilot.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quasavia.app.pilot.R;

public class LoginFormFragment extends Fragment {
    /**
     * Null until attach finds a host that implements LoginActivityListener, and stays null
     * otherwise.
     */
    private LoginActivityListener mLoginActivityListener;

    /**
     * Both onAttach overloads route to attach, so the listener is set whichever one the framework
     * calls; if both run, the same reference is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        attach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        attach(activity);
    }

    private void attach(Context context) {
        // instanceof is false for null, so a missing or unrelated context leaves the listener
        // unset.
        if (context instanceof LoginActivityListener) {
            mLoginActivityListener = (LoginActivityListener) context;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.f_login_form, container, false);
        Button loginGoogle = (Button) result.findViewById(R.id.sign_in_button_google);
        loginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check turns a click into a no-op when the host is not a
                // LoginActivityListener.
                if (mLoginActivityListener!=null) {
                    mLoginActivityListener.onLoginGoogle();
                }
            }
        });

        Button loginFacebook = (Button) result.findViewById(R.id.sign_in_button_facebook);
        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLoginActivityListener!=null) {
                    mLoginActivityListener.onLoginFacebook();
                }
            }
        });

        // Same pattern as the other buttons; what a server login does is decided entirely by the
        // host's onLoginServer.
        Button loginServer = (Button) result.findViewById(R.id.sign_in_button_server);
        loginServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLoginActivityListener!=null) {
                    mLoginActivityListener.onLoginServer();
                }
            }
        });

        return result;
    }
}
