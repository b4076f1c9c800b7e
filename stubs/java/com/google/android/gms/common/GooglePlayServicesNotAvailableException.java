// Stand-in for Google Play services (not served here): the exception its callers catch.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
