package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An option a car type offers for a ride ("list" with its values, or "boolean").
 */
public class RouteOption implements Serializable {

    private String type;
    private String name;
    private String label;
    private ArrayList<String> values;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
