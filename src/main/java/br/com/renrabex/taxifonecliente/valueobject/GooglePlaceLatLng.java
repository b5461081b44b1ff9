package br.com.renrabex.taxifonecliente.valueobject;

/**
 * A place's geometry.location: lat and lng.
 */
public class GooglePlaceLatLng {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
