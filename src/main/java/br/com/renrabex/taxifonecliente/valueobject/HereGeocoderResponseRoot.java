/*
 * Top of the geocoder JSON tree: the key "Response" parses into HereGeocoderResponse, whose Views
 * hold the Results.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

public class HereGeocoderResponseRoot {

    @SerializedName("Response")
    private HereGeocoderResponse response;

    public HereGeocoderResponse getResponse() {
        return response;
    }

    public void setResponse(HereGeocoderResponse response) {
        this.response = response;
    }
}
