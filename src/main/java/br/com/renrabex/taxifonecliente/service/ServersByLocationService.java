/*
 * Asks the server which hosts serve a location and stores the answer as host and port overrides in
 * preferences. It also stores the city and state of the last successful lookup, which
 * shouldUpdateServers compares with a new address so repeat lookups can be skipped. The coordinate
 * and Location overloads wrap their input in an Address and delegate to update(Address).
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.location.Location;

import br.com.renrabex.taxifonecliente.remote.model.ServersByLocationResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class ServersByLocationService {

	public boolean shouldUpdateServers(Address address) {
		String lastCityAndState = Preferences.getServersByLocationLastCityAndState();
		// An empty stored value means nothing was stored yet, so an update is requested.
		if (lastCityAndState.isEmpty()) {
			return true;
		}

		return !lastCityAndState.equals(formatCityAndState(address));
	}

	private String formatCityAndState(Address address) {
		String subAdminArea = address.getSubAdminArea();
		String adminArea = address.getAdminArea();

		if (LangUtil.isNullOrEmpty(subAdminArea) && LangUtil.isNullOrEmpty(adminArea)) {
			return "";
		}

		// Example: sub-admin area "Campinas" and admin area "São Paulo" give "Campinas São Paulo".
		return String.format("%s %s", subAdminArea, adminArea).trim();
	}

	public void setLastCityAndState(Address address) {
		if (address != null) {
			Preferences.setServersByLocationLastCityAndState(formatCityAndState(address));
		}
	}

	public boolean update(double lat, double lng) throws Exception {
		// An Address built from coordinates alone has no area fields, so the city and state stored
		// after this lookup is empty.
		Address address = new Address(null);
		address.setLatitude(lat);
		address.setLongitude(lng);

		return update(address);
	}

	public boolean update(Location location) throws Exception {
		Address address = new Address(null);
		address.setLatitude(location.getLatitude());
		address.setLongitude(location.getLongitude());

		return update(address);
	}

	public boolean update(Address address) throws Exception {
		ServersByLocationResponse response = TaxifoneServiceClientFactory.create()
				.serversByLocation(address.getLatitude(), address.getLongitude(), Preferences.user.getLoginRequest());
		if (response != null && response.isStatusSuccess()) {
			// Empty server or port fields leave the existing override untouched.
			if (!StringUtils.isNullOrEmpty(response.getServers())) {
				Preferences.service.setHostsStringOverride(response.getServers());
			}
			if (!StringUtils.isNullOrEmpty(response.getPort())) {
				Preferences.service.setHostsPortOverride(response.getPort());
			}
			setLastCityAndState(address);

			return true;
		}

		// Returns false for a null or unsuccessful response; exceptions from the client propagate
		// to the caller.
		return false;
	}
}
