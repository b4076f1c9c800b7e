package com.quasavia.app.pilot;

/**
 * Screen for URL rules. ContentActivity already shows URL rules in its WebView, so this is that
 * activity under its own name.
 */
public class UrlContentActivity extends ContentActivity {
}
