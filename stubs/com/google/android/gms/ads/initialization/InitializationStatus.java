// Stand-in for the Google Mobile Ads SDK (play-services-ads), used because no package registry
// reachable here serves it. Only the members FreeCell.java calls; no network, no real ads.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
