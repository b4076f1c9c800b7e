/*
 * Source-only int constants for social network choices, with NONE at -1, against which lint checks
 * annotated ints.
 */
package com.quasavia.app.pilot;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({SocialNetwork.NONE, SocialNetwork.GOOGLE_PLUS, SocialNetwork.FACEBOOK})
public @interface SocialNetwork {

    int NONE = -1;
    int GOOGLE_PLUS = 1;
    int FACEBOOK = 2;

}
