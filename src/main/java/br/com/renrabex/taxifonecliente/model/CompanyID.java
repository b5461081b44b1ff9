/*
 * Company identifier codes kept as strings, so their leading zeros survive.
 */
package br.com.renrabex.taxifonecliente.model;

public class CompanyID {
    public static final String VIP_SERVICE_CLUB_0081 = "0081";

    public static final String LIGUE_TAXI_BH = "0064";
}
