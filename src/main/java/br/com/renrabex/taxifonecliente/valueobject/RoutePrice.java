/*
 * Price block for one car type: a price type, a list of price values, a fixed flag and discount
 * display settings. getValues filters the values by customer kind, turning request words into the
 * short codes defined in RoutePriceValue.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class RoutePrice implements Serializable {

    private RoutePriceType type;
    private List<RoutePriceValue> values;
    private boolean fixed;
    private RouteDiscountConf discountConfig;

    public RouteDiscountConf getDiscountConfig() {
        return discountConfig;
    }

    public RoutePrice setDiscountConfig(RouteDiscountConf discountConfig) {
        this.discountConfig = discountConfig;
        return this;
    }

    public boolean isFixed() {
        return fixed;
    }

    public RoutePrice setFixed(boolean fixed) {
        this.fixed = fixed;
        return this;
    }

    /**
     * Null or empty values give an immutable empty list, and a null or empty kind returns the
     * stored list itself, so a caller that changes it changes this object. Otherwise values whose
     * kind is blank or equal to the code are kept: with "empresa", values of kind "c" or null stay
     * and kind "p" is dropped.
     */
    public List<RoutePriceValue> getValues(String kind) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        } else if (StringUtils.isNullOrEmpty(kind)) {
            return values;
        } else {
            // Map request levels to the value kind codes
            if ("particular".equals(kind)) {
                kind = RoutePriceValue.KIND_PARTICULAR;
            } else if ("empresa".equals(kind)) {
                kind = RoutePriceValue.KIND_COMPANY;
            }
            // Copied to a final local because the lambda cannot capture kind, which may be
            // reassigned above.
            final String kindFinal = kind;

            return Stream.of(values)
                    .filter(value -> StringUtils.isNullOrEmpty(value.getKind()) || kindFinal.equals(value.getKind()))
                    .collect(Collectors.toList());
        }
    }

    public RoutePrice setValues(List<RoutePriceValue> values) {
        this.values = values;
        return this;
    }

    public RoutePriceType getType() {
        return type;
    }

    public RoutePrice setType(RoutePriceType type) {
        this.type = type;
        return this;
    }
}
