// Stand-in for Play services' AdView: a plain stand-in for the ad service, no network. It is a
// band in the layout that keeps its request and whether it is resumed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    AdRequest request;
    boolean resumed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    /** Called on resume. */
    public void c() {
        resumed = true;
    }

    /** Called on pause. */
    public void b() {
        resumed = false;
    }
}
