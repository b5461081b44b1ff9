/*
 * Serializable route summary of distance in kilometres, time in minutes, a straight-line flag and
 * a variation code, all boxed so any of them may be null.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;

import java.io.Serializable;

public class RouteDetails implements Serializable {
    private Double distanceInKm;
    private Integer timeInMinutes;
    private Boolean straightLine;
    private String variation;

    public Double getDistanceInKm() {
        return distanceInKm;
    }

    public void setDistanceInKm(Double distanceInKm) {
        this.distanceInKm = distanceInKm;
    }

    public Integer getTimeInMinutes() {
        return timeInMinutes;
    }

    public void setTimeInMinutes(Integer timeInMinutes) {
        this.timeInMinutes = timeInMinutes;
    }

    public Boolean getStraightLine() {
        return straightLine;
    }

    public void setStraightLine(Boolean straightLine) {
        this.straightLine = straightLine;
    }

    /**
     * In a debuggable build this always returns null whatever variation was stored, so callers
     * there see no variation.
     */
    public String getVariation() {
        if (TaxifoneClientApplication.isDebuggable()) {
            return null;
        }
        return variation;
    }

    public void setVariation(String variation) {
        this.variation = variation;
    }
}
