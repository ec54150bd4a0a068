// Stand-in for Google Play services base (play-services-base), used because no package registry
// reachable here serves it. Only the members FreeCell.java calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
