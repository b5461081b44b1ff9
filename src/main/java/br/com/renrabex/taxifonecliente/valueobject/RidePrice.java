/*
 * Holds one ride price as a base value and a discounted value, and chooses between them by whether
 * the discount string parses to a positive number. The static helpers parseDiscountString and
 * isDiscountValid are also called by RoutePriceValue, so a change to discount parsing affects both
 * classes.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.math.BigDecimal;

public class RidePrice {

    public static String VARIATION_B1 = "b1";
    public static String VARIATION_B2 = "b2";

    private String priceTypeLabel;
    private BigDecimal value;
    private BigDecimal withDiscount;
    private String variation;
    private String discountString;
    private Double discountStep;

    public RidePrice(String priceTypeLabel, BigDecimal value, BigDecimal withDiscount, String discountString, Double discountStep, String variation) {
        this.priceTypeLabel = priceTypeLabel;
        this.value = value;
        this.withDiscount = withDiscount;
        this.discountString = discountString;
        this.discountStep = discountStep;
        this.variation = variation;
    }

    /**
     * Removes every "%" and parses the rest as a double, so "15%" gives 15.0; null, empty or
     * unparsable text such as "abc" gives 0.0 instead of throwing.
     */
    public static double parseDiscountString(String discountString) {
        if (StringUtils.isNullOrEmpty(discountString)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(discountString.replaceAll("%", ""));
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static boolean isDiscountValid(String discountString) {
        return parseDiscountString(discountString) > 0.0;
    }

    public boolean hasDiscount() {
        return isDiscountValid(discountString);
    }

    /**
     * Returns withDiscount only when the discount string parses above zero; "0%" or null falls
     * back to value even if withDiscount is set.
     */
    public BigDecimal get() {
        return hasDiscount() ? withDiscount : value;
    }

    /**
     * With no valid discount the flag is ignored and value is returned; useDiscount chooses
     * between the two prices only when a discount exists.
     */
    public BigDecimal get(boolean useDiscount) {
        if (hasDiscount()) {
            return useDiscount ? withDiscount : value;
        } else {
            return value;
        }
    }

    public BigDecimal getValue() {
        return value;
    }

    public BigDecimal getWithDiscount() {
        return withDiscount;
    }

    public String getDiscountString() {
        return discountString;
    }

    public String getVariation() {
        return variation;
    }

    public String getPriceTypeLabel() {
        return priceTypeLabel;
    }

    public Double getDiscountStep() {
        return discountStep;
    }

}
