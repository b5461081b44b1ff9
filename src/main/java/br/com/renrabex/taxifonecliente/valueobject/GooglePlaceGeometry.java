/*
 * Wraps one GooglePlaceLatLng as the location of a place's geometry, read and written through
 * plain accessors.
 */
package br.com.renrabex.taxifonecliente.valueobject;

public class GooglePlaceGeometry {
    private GooglePlaceLatLng location;

    public GooglePlaceLatLng getLocation() {
        return location;
    }

    public void setLocation(GooglePlaceLatLng location) {
        this.location = location;
    }
}
