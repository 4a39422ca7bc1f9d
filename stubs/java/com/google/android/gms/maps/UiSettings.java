// Stand-in for Google Play services' UiSettings: there is no my-location button to show.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Ignores the flag; no button exists.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
