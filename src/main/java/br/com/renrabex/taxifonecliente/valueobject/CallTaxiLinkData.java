/*
 * Holds trip data that Gson maps from snake_case JSON keys, including minimum and maximum
 * estimates, place names, and coordinates kept as strings; Serializable lets it go through Java
 * serialization.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CallTaxiLinkData implements Serializable {
    @SerializedName("estimate_min")
    public Double estimateMin;
    @SerializedName("estimate_max")
    public Double estimateMax;
    @SerializedName("start_place")
    public String startPlace;
    @SerializedName("end_place")
    public String endPlace;
    @SerializedName("start_latitude")
    public String startLatitude;
    @SerializedName("start_longitude")
    public String startLongitude;
    @SerializedName("end_latitude")
    public String endLatitude;
    @SerializedName("end_longitude")
    public String endLongitude;
    public Double distance;
    /**
     * The JSON key "time" fills timeInSeconds, while unannotated distance, duration and currency
     * use keys equal to their field names under Gson's default naming.
     */
    @SerializedName("time")
    public Integer timeInSeconds;
    public Integer duration;
    public String currency;
    @SerializedName("estimate")
    public String estimation;
}
