/*
 * One car type offered on a route, bundling its type code, display label, extra options,
 * RoutePrice and image URL. Every setter except setImageUrl returns this, so those calls can be
 * chained.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteCarType implements Serializable {

    private String type = "";
    private String label = "";
    private ArrayList<RouteOption> options;
    private RoutePrice price;
    private String imageUrl;

    /**
     * Falls back to the type code only when label is null; an empty label, which is the field's
     * default, is returned as is.
     */
    public String getLabel() {
        return label == null ? type : label;
    }

    public String getType() {
        return type;
    }

    public RouteCarType setType(String type) {
        this.type = type;
        return this;
    }

    public RouteCarType setLabel(String label) {
        this.label = label;
        return this;
    }

    public RoutePrice getPrice() {
        return price;
    }

    public RouteCarType setPrice(RoutePrice price) {
        this.price = price;
        return this;
    }

    public ArrayList<RouteOption> getOptions() {
        return options;
    }

    public RouteCarType setOptions(ArrayList<RouteOption> options) {
        this.options = options;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
