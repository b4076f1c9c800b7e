/*
 * Callback contract letting a component handle a back press, returning a boolean.
 */
package com.quasavia.app.pilot;

public interface BackPressedListener {
    public boolean onBackPressed();
}
