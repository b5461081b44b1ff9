/*
 * Searches venues near a point and turns each one into an Android Address for address lookup.
 * Client id and secret pairs from the stored config are tried in turn: a pair is abandoned on a
 * transport error, a non-200 status or an unreadable body, and the first pair that gets a readable
 * 200 response supplies the result. Each request that returns a status code is counted in the
 * application state, and failed statuses can be reported back to the service. If no pair succeeds,
 * or none is configured, an empty list is returned.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareService {
		
	private static final String TAG = FoursquareService.class.getSimpleName();

	private static final String BASE_URL = "https://api.foursquare.com/v2/venues";

	private static final String SEARCH_URL = BASE_URL + "/search?v=20180323";
	
	private ConfigResponse config;
	
	public List<Address> search(Double lat, Double lon, String query, String state, boolean requireAddress) {
		
		config = Preferences.getConfigResponse();
		Map<String, String> keys = config.getFoursquareClientIdsAndSecrets();				
		
		for(Map.Entry<String, String> entry : keys.entrySet())
		{
			// The coordinates go in through Double.toString, and the query is appended exactly as
			// given, so it must bring its own '&' separator and any encoding it needs.
			String url = String.format("%s&client_id=%s&client_secret=%s&ll=%s,%s", SEARCH_URL, entry.getKey(), entry.getValue(), lat, lon);			
			
			if(!StringUtils.isNullOrEmpty(query)) url += query;
			
			Log.d(TAG, "pesquisando no foursquare: " + url.replace("client_secret=" + entry.getValue(), "client_secret=***"));
			
			HttpRequest request = HttpRequest.get(url).connectTimeout(15000).readTimeout(10000);
						
			int statusCode;
			try
			{
				// The request is actually sent here; the call counter only rises once a status
				// code comes back, and any failure at this point moves on to the next pair.
				statusCode = request.code();
				TaxifoneClientApplication.State.foursquareVenuesSearchCalls++;
			}
			catch (Exception e) {
				Log.d(TAG, "erro inesperado", e);
				continue;
			}
				
			try {
				
				List<Address> addresses = new ArrayList<Address>();
				
				JSONObject json = new JSONObject(request.body());
				// On a non-200 status, errorType and errorDetail from the body's meta object are
				// reported if the config enables it, and the next pair is tried; a body that is
				// not JSON also falls through to the next pair.
				if(statusCode != HttpURLConnection.HTTP_OK) {
					if(config.isReportServiceError())
					{						
						JSONObject meta = json.getJSONObject("meta");
						TaxifoneServiceClientFactory.create().serviceError("foursquare_venues_search", entry.getKey(), meta.getString("errorType"), 
								meta.getString("errorDetail"));
					}
					continue;
				}				
				
				JSONArray venues = json.getJSONObject("response").getJSONArray("venues");
				
				JSONObject jVenue = null;
				JSONObject jLocation = null;
				
				for(int i = 0; i < venues.length(); i++)
				{				
					jVenue = venues.getJSONObject(i);
					jLocation = jVenue.getJSONObject("location");
					
					// With a state filter, venues that have no state or a different one are
					// skipped; the comparison is exact and case-sensitive.
					if(!StringUtils.isNullOrEmpty(state))
					{
						String venueState = null;
						if (jLocation.has("state"))
							venueState = jLocation.getString("state");
						
						if(venueState == null || !venueState.equals(state))
							continue;
					}
					
					Address address = new Address(Locale.getDefault());				
					address.setFeatureName(jVenue.getString("name"));
					
					if(jLocation.has("address"))
					{
						String streetAddress = jLocation.getString("address");
						String streetNumber = null;
						
						// Example: "Rua A, 123" becomes thoroughfare "Rua A" and number "123",
						// while "Rua A, Centro" is kept whole with no number, because only a
						// purely numeric last part counts as a number.
						if(streetAddress.contains(","))
						{
							List<String> parts = new ArrayList<String>();
							parts.addAll(Arrays.asList(streetAddress.split(",")));
							if(parts.size() > 1)
							{
								String lastPart = parts.remove(parts.size()-1);
								if(lastPart.trim().matches("\\d+"))
								{
									// last comma-separated part is the street number
									streetAddress = TextUtils.join(",", parts);
									streetNumber = lastPart.trim();									
								}
								else streetNumber = null;											
							}
							else streetNumber = null;
						}
						
						address.setThoroughfare(streetAddress);
						address.setSubThoroughfare(streetNumber);
					}
					else if(requireAddress)
						continue;
								
					// Venues without both coordinates are dropped, even when a name and address
					// were already filled in.
					if(	jLocation.has("lat") && jLocation.has("lng")) { 
						address.setLatitude(jLocation.getDouble("lat"));
						address.setLongitude(jLocation.getDouble("lng"));
						addresses.add(address);
					}											
					
				}					
				
				// The first successful pair ends the search even if its list is empty; later pairs
				// are not tried.
				return addresses;				
			} catch (Exception e) {
				Log.e(TAG, "erro ao ler resposta foursquare", e);
			}
		}
		
		return new ArrayList<Address>();
	}

}
