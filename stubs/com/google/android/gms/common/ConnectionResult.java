// Stand-in for Play services' ConnectionResult: a plain stand-in for the ad service, no network.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
