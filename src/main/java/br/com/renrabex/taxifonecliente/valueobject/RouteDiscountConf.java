/*
 * Display settings for a route discount: a label, a message, whether the discount is applied by
 * default and whether its value is shown. Each setter returns this so calls can be chained.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

public class RouteDiscountConf implements Serializable {

    private String label;
    private String message;
    /**
     * Primitive flags, so an unset value reads as false rather than null.
     */
    private boolean applyByDefault;
    private boolean showValue;

    public String getLabel() {
        return label;
    }

    public RouteDiscountConf setLabel(String label) {
        this.label = label;
        return this;
    }

    public boolean isApplyByDefault() {
        return applyByDefault;
    }

    public RouteDiscountConf setApplyByDefault(boolean applyByDefault) {
        this.applyByDefault = applyByDefault;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public RouteDiscountConf setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public RouteDiscountConf setShowValue(boolean showValue) {
        this.showValue = showValue;
        return this;
    }
}
