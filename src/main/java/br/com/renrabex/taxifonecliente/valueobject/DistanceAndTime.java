/*
 * Mutable carrier for a route's distance in kilometres and time in minutes, plus a flag telling
 * whether the distance is a straight-line measure.
 */
package br.com.renrabex.taxifonecliente.valueobject;

public class DistanceAndTime {
    public Double distanceInKm;
    public Integer timeInMinutes;
    public boolean isStraightLine;

    public DistanceAndTime() {
    }

    public DistanceAndTime(Double distanceInKm, Integer timeInMinutes, boolean isStraightLine) {
        this.distanceInKm = distanceInKm;
        this.timeInMinutes = timeInMinutes;
        this.isStraightLine = isStraightLine;
    }
}
