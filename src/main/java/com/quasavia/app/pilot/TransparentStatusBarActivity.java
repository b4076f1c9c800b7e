/*
 * Base activity whose subclasses turn the window's translucent status bar on or off; each call
 * adds or clears the flag, so the last call wins.
 */
package com.quasavia.app.pilot;

import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class TransparentStatusBarActivity extends AppCompatActivity {

    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        if (makeTranslucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

}
