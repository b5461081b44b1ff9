/*
 * One priced option for a route, holding full and discounted BigDecimal prices, a discount
 * percentage as text, a customer kind code and a discount step. Discount parsing is delegated to
 * RidePrice, and getDiscountSteps turns the discount and step into an ascending list of levels
 * from zero up to the maximum.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePriceValue implements Serializable {

    /**
     * Short codes matched against kind in RoutePrice.getValues, where a value with a blank kind
     * matches either code.
     */
    public static final String KIND_PARTICULAR = "p";
    public static final String KIND_COMPANY = "c";

    private String type = "";
    private String label = "";
    private String discount;
    private BigDecimal price;
    private BigDecimal priceWithDiscount;
    private String kind;
    private Double discountStep;

    /**
     * Returns an empty list when discount is blank, the step is null, or the discount parses to
     * zero or less. Otherwise it counts up from 0 by the step while the running value stays below
     * the maximum, then appends the maximum itself: "10%" with step 3.0 gives 0, 3, 6, 9, 10, and
     * with step 5.0 gives 0, 5, 10, because 10 is not below 10.
     */
    public List<Double> getDiscountSteps() {
        if (!StringUtils.isNullOrEmpty(discount) && discountStep != null) {

            List<Double> list = new ArrayList<>();

            double i = 0.0;
            list.add(i);

            if (!hasDiscount()) {
                return Collections.emptyList();
            }

            Double maxDiscount = getDiscountValue();
            while ((i += discountStep) < maxDiscount) {
                list.add(i);
            }
            list.add(maxDiscount);

            return list;
        } else {
            return Collections.emptyList();
        }
    }

    public boolean hasDiscount() {
        return RidePrice.isDiscountValid(discount);
    }

    public double getDiscountValue() {
        return RidePrice.parseDiscountString(discount);
    }

    public String getType() {
        return type;
    }

    public RoutePriceValue setType(String type) {
        this.type = type;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public RoutePriceValue setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getDiscount() {
        return discount;
    }

    public RoutePriceValue setDiscount(String discount) {
        this.discount = discount;
        return this;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public RoutePriceValue setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public BigDecimal getPriceWithDiscount() {
        return priceWithDiscount;
    }

    public RoutePriceValue setPriceWithDiscount(BigDecimal priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
        return this;
    }

    public Double getDiscountStep() {
        return discountStep;
    }

    public void setDiscountStep(Double discountStep) {
        this.discountStep = discountStep;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
