// Stand-in for Play services' GooglePlayServicesUtil: a plain stand-in for the ad service, no
// network. It answers available, so that the settings screen's ad path runs.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
