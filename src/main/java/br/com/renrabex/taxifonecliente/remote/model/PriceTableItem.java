/*
 * Plain holder for a km value paired with two double rates, b1 and b2.
 */
package br.com.renrabex.taxifonecliente.remote.model;

public class PriceTableItem {
    
    public int km;
    public double b1;
    public double b2;
}
