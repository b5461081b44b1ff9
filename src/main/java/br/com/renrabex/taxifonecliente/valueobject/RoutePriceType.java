/*
 * Names how a route price is presented and carries separate labels for the particular and company
 * kinds. The six NAME constants cover hidden prices, ranges, and estimated or fixed prices each
 * with and without discount; setName stores any string without checking it against them.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

public class RoutePriceType implements Serializable {

    public static final String NAME_HIDDEN = "hidden";
    public static final String NAME_RANGE = "range";
    public static final String NAME_ESTIMATION_WITH_DISCOUNT = "estimation_with_discount";
    public static final String NAME_ESTIMATION_WITHOUT_DISCOUNT = "estimation_without_discount";
    public static final String NAME_FIXED_WITH_DISCOUNT = "fixed_with_discount";
    public static final String NAME_FIXED_WITHOUT_DISCOUNT = "fixed_without_discount";

    private String name;
    private String labelParticular;
    private String labelCompany;

    public String getName() {
        return name;
    }

    public RoutePriceType setName(String name) {
        this.name = name;
        return this;
    }

    public String getLabelParticular() {
        return labelParticular;
    }

    public RoutePriceType setLabelParticular(String labelParticular) {
        this.labelParticular = labelParticular;
        return this;
    }

    public String getLabelCompany() {
        return labelCompany;
    }

    public RoutePriceType setLabelCompany(String labelCompany) {
        this.labelCompany = labelCompany;
        return this;
    }
}
