/*
 * Top of a route result: the route's distance and time details plus the list of car types, each
 * carrying its own price. Both fields stay null until set.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteData implements Serializable {

    private ArrayList<RouteCarType> carTypes;
    private RouteDetails route;

    public RouteDetails getRoute() {
        return route;
    }

    public void setRoute(RouteDetails route) {
        this.route = route;
    }

    public ArrayList<RouteCarType> getCarTypes() {
        return carTypes;
    }

    public void setCarTypes(ArrayList<RouteCarType> carTypes) {
        this.carTypes = carTypes;
    }
}
