/*
 * Simple XML model reading two optional text elements, carlist and eta, kept as raw strings;
 * strict = false makes the parser skip any other elements.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RadarResponse {
	
	private static final String TAG = RadarResponse.class.getSimpleName();
	
	@Element(required = false)
	private String carlist;
	
	@Element(required = false)
	private String eta;

	public String getCarlist() {
		return carlist;
	}


	public String getEta() {
		return eta;
	}	
}
