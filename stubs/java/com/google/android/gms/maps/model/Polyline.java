// Stand-in for Google Play services' Polyline: the points and colour it was drawn with.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    public final List<LatLng> points;
    public final int color;

    public Polyline(PolylineOptions options) {
        this.points = options.points;
        this.color = options.color;
    }
}
