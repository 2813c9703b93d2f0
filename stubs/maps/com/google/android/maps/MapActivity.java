// Stand-in for the Google Maps v1 add-on's MapActivity (a device library that no registry
// serves in a form that runs): a plain Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

/**
 * A bare Activity that manages no map lifecycle, unlike the add-on.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}
