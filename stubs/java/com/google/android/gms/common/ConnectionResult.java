// Stand-in for Google sign-in (Play services, not rebuilt here): a failed connection's result.
package com.google.android.gms.common;

public class ConnectionResult {
}
