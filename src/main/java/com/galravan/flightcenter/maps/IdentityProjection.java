/*
 * Passes coordinates through unchanged: latitude maps to x and longitude to y in both directions.
 * New points get z of zero, and a reused point keeps its z.
 */
package com.galravan.flightcenter.maps;

public class IdentityProjection implements Projection {

    @Override
    public void toLatLong(PointXYZ p, LatLong ll) {
        ll.lat = p.x;
        ll.lng = p.y;
    }

    @Override
    public PointXYZ toXY(LatLong ll, PointXYZ p) {
        if (p == null)
            p = new PointXYZ(ll.lat, ll.lng, 0);
        else {
            p.x = ll.lat;
            p.y = ll.lng;
        }

        return p;
    }

}
