/*
 * Simple XML model whose only data is an optional list of AgendaItem read from the agenda element;
 * getAgendaItems returns null when that element is absent.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element
public class TaxiAgendaResponse {
	
	public static final String STATUS_SUCCESS = "1";
	public static final String STATUS_FAIL = "2";
	
	@ElementList(name = "agenda", required = false)
	private List<AgendaItem> list;
	
	public List<AgendaItem> getAgendaItems() {
		return list;
	}
}
