package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Root;

/**
 * Reply of the cancel function: status "1" when the ride was cancelled, else the error text.
 */
@Root(name = "response", strict = false)
public class TaxiCancelResponse extends GenericResponse {
}
