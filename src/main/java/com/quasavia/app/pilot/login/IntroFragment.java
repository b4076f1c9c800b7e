/*
 * Shows the intro layout and, two seconds after its view is created, tells the hosting activity
 * the intro has ended by calling LoginActivityListener.onIntroEnded. If the delay runs out while
 * the fragment is paused, the call is deferred instead: needClose is set, and onResume runs the
 * same action once the fragment is active again.
 */
package com.quasavia.app.pilot.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavia.app.pilot.R;

public class IntroFragment extends Fragment {
    public static final int DELAY_MILLIS = 2000;
    private Runnable mAction;
    private boolean isPaused;
    private boolean needClose;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAction = new Runnable() {
            @Override
            public void run() {
                if (isPaused) {
                    needClose = true;
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof LoginActivityListener) {
                        ((LoginActivityListener) activity).onIntroEnded();
                    }
                }
            }
        };
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.f_intro, container, false);
        // The runnable is posted on the view's queue, so it runs on the UI thread; mAction already
        // exists here because onCreate runs before onCreateView.
        result.postDelayed(mAction, DELAY_MILLIS);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        if (needClose && mAction != null) {
            needClose = false;
            mAction.run();
        }
    }
}
