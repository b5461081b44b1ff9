/*
 * Numeric ids for data-binding properties, mirrored by name in DataBinderMapperImpl.InnerBrLookup.
 */
package br.com.renrabex.taxifonecliente.teletaxiPop;

public class BR {
  public static final int _all = 0;

  public static final int companySpinnerAdapter = 1;

  public static final int vm = 2;
}
