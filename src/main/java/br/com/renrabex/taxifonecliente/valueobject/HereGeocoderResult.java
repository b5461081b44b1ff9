/*
 * One geocoder result; Gson fills its HereGeocoderLocation only from the capitalised key
 * "Location", so a lowercase key leaves it null.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

public class HereGeocoderResult {

    @SerializedName("Location")
    private HereGeocoderLocation location;

    public HereGeocoderLocation getLocation() {
        return location;
    }

    public void setLocation(HereGeocoderLocation location) {
        this.location = location;
    }
}
