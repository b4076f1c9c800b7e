package com.quasavia.app.pilot;

/**
 * Version is used to populate {@link com.quasavia.app.pilot.about.AboutFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}
 * @see com.quasavia.app.pilot.about.AboutFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
 */
public class Version {

    /**
     * Hard-coded string shown on the About screen; it must be updated by hand for each release.
     */
    public static String getAppVersion() {
        return "1.0.1";
    }

}
