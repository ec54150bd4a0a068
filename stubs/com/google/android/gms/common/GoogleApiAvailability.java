// Stand-in for Google Play services base (play-services-base), used because no package registry
// reachable here serves it. Only the members FreeCell.java calls.
package com.google.android.gms.common;

import android.content.Context;

/** Play services are always there. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always answers SUCCESS in this stub, unlike Play services, which checks the device and can
     * report services missing or out of date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
