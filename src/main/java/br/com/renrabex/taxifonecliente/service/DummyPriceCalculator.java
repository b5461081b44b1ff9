/*
 * Stands in for a real price calculator by returning one of two preset costs instead of computing
 * a fare, choosing the discounted cost only when a discount label is set and the caller asks for
 * it.
 */
package br.com.renrabex.taxifonecliente.service;

import br.com.renrabex.taxifonecliente.util.StringUtils;

public class DummyPriceCalculator extends PriceCalculator {

	public DummyPriceCalculator(Double costMin, Double costMinWithDiscount, String discountValueString) {
		super();
		this.costMin = costMin;
		this.costMinWithDiscount = costMinWithDiscount;		
		this.discountValueString = discountValueString;
	}
	
	public DummyPriceCalculator() {}

	@Override
	public boolean isHasDiscount() {
		// A null or empty discount string means no discount, so getCost(true) then falls back to
		// costMin.
		return !StringUtils.isNullOrEmpty(this.discountValueString);
	}
	
	@Override
	public Double getCost(boolean withDiscount) {
		
		Double finalCost = null;
			
		if	(isHasDiscount())
		{
			if (withDiscount)			
				finalCost = costMinWithDiscount;
			else
				finalCost = costMin;
		}
		else finalCost = costMin;
		
		return finalCost;
	}

}
