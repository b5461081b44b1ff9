/*
 * Gson reads the JSON array under key "Result" into HereGeocoderResult objects, which callers
 * reach through getResult() and then each element's getLocation().
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HereGeocoderView {

    @SerializedName("Result")
    private ArrayList<HereGeocoderResult> result;

    public ArrayList<HereGeocoderResult> getResult() {
        return result;
    }

    public void setResult(ArrayList<HereGeocoderResult> result) {
        this.result = result;
    }
}
