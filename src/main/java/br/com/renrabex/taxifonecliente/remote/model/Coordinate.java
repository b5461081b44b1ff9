package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

/**
 * A latitude/longitude pair read from the server's text fields.
 */
public class Coordinate implements Serializable {

    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The server sends "" or "-" when it has no position; those, and any text that is not a
     * number, give null.
     */
    public static Coordinate createFrom(String latitude, String longitude) {
        try {
            return new Coordinate(Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
