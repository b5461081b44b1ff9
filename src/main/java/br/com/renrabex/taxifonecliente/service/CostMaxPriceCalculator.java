/*
 * Price calculator where a promotional minimum and a regular maximum may both be set; costMin
 * comes from PriceCalculator.
 */
package br.com.renrabex.taxifonecliente.service;

public class CostMaxPriceCalculator extends PriceCalculator {

    private Double costMax;

    @Override
    public boolean isHasDiscount() {
        return costMin != null && costMax != null;
    }

    @Override
    public Double getCost(boolean calculatePromotional) {
        // E.g. min 20.0 and max 25.0 give 20.0 when promotional, else 25.0; without a max both
        // give 20.0.
        if (isHasDiscount()) {
            return calculatePromotional ? costMin : costMax;
        } else {
            return costMin;
        }
    }

    public void setCostMax(Double costMax) {
        this.costMax = costMax;
    }
}
