/*
 * Gson maps the JSON key "View" into a list of HereGeocoderView; the list stays null when the key
 * is absent.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HereGeocoderResponse {

    @SerializedName("View")
    private ArrayList<HereGeocoderView> view;

    public ArrayList<HereGeocoderView> getView() {
        return view;
    }

    public void setView(ArrayList<HereGeocoderView> view) {
        this.view = view;
    }
}
