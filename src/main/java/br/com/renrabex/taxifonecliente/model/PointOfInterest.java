/*
 * A named map point with a description and optional coordinates; getLatLng returns a LatLng only
 * when both latitude and longitude are set, and null otherwise.
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.android.gms.maps.model.LatLng;

public class PointOfInterest {

    public String name, descr;
    public Double lat, lng;

    public PointOfInterest(String name, String descr, Double lat, Double lng) {
        this.name = name;
        this.descr = descr;
        this.lat = lat;
        this.lng = lng;
    }

    public LatLng getLatLng() {
        return (lat != null && lng != null) ? new LatLng(lat, lng) : null;
    }
}
