// Stand-in for the Facebook SDK (sign-in, not rebuilt here): the login stand-in answers its callback directly, so
// activity results carry nothing for it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
