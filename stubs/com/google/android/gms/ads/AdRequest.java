// Stand-in for Play services' AdRequest: a plain stand-in for the ad service, no network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
