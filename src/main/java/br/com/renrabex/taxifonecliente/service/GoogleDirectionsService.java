/*
 * Gets driving distance and time between two points from the Google Directions web service. When
 * any step fails (an HTTP error, a non-OK status after retries, no routes, or unexpected JSON), it
 * falls back to the base class's straight-line estimate instead. If an autocomplete key is
 * configured, the request carries a key from GooglePlaceService and asks for alternative routes;
 * otherwise it goes out without a key.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDirectionsService extends DirectionsService {

	private ConfigResponse config;

	private static final String TAG = GoogleDirectionsService.class.getSimpleName();

	private static final String DIRECTIONS_API_URL_PATTERN = "https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s";

	private static final String DIRECTIONS_API_URL_PATTERN_WITH_KEY = "https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s&alternatives=true&key=%s";

	@Override
	public DistanceAndTime calculateDistanceAndTime(LatLng source, LatLng destination, boolean calculateShortest) {

		String apiKey = null;

		try {
			String url;
			// Only the keyed URL requests alternatives, so without a key calculateShortest usually
			// has a single route to compare.
			if(StringUtils.isNullOrEmpty(getConfig().getPlaceAutocompleteKey()))
			{
				url = String.format(DIRECTIONS_API_URL_PATTERN,
						Double.toString(source.latitude),
						Double.toString(source.longitude),
						Double.toString(destination.latitude),
						Double.toString(destination.longitude));
			}
			else
			{
				apiKey = GooglePlaceService.getCurrentApiKey(getConfig().getPlaceAutocompleteKeyList());

				url = String.format(DIRECTIONS_API_URL_PATTERN_WITH_KEY,
						Double.toString(source.latitude),
						Double.toString(source.longitude),
						Double.toString(destination.latitude),
						Double.toString(destination.longitude),
						apiKey);
			}

			// A null result covers both HTTP failures and a status that stayed non-OK after
			// retries.
			JSONObject json = doRequest(url, apiKey, 0);

			if (json == null)
			{
				return createStraightLineDistanceAndTime(source, destination);
			}

			JSONArray routesArray = (JSONArray) json.get("routes");

			if (routesArray.length() == 0)
			{
				return createStraightLineDistanceAndTime(source, destination);
			}

			JSONObject leg;

			int routeIndex = 0;
			int shortestDistance = 0;

			// This keeps the route whose first leg is shortest in meters; i == 0 seeds the
			// minimum, and ties keep the earlier route. For example, distances 5200, 4800 and 4800
			// give index 1.
			if (calculateShortest)
			{

				for (int i = 0; i < routesArray.length(); i++) {
					JSONObject route = (JSONObject) routesArray.get(i);
					JSONArray legsArray = (JSONArray) route.get("legs");
					JSONObject legsObj = (JSONObject) legsArray.get(0);
					JSONObject distance = (JSONObject) legsObj.get("distance");
					int distValue = distance.getInt("value");

					if (i == 0 || distValue < shortestDistance) {
						routeIndex = i;
						shortestDistance = distValue;
					}
				}
			}

			JSONObject route = (JSONObject) routesArray.get(routeIndex);
			JSONArray legsArray = (JSONArray) route.get("legs");
			// Only the first leg is read, for both distance and duration.
			leg = (JSONObject) legsArray.get(0);

			DistanceAndTime vo = new DistanceAndTime();

			JSONObject distanceJSON = (JSONObject) leg.get("distance");
			int meters = distanceJSON.getInt("value");
			// Floating division keeps fractions: 4800 m gives 4.8 km.
			vo.distanceInKm = meters / 1000.0;

			JSONObject durationJSON = (JSONObject) leg.get("duration");
			int seconds = durationJSON.getInt("value");

			// Minutes round up with a floor of 1: 0 to 60 s gives 1, 61 s gives 2, and 125 s gives
			// 3.
			int minutes = 1;
			if (seconds >= 60) {
				double doubleSeconds = seconds;
				minutes = (int) Math.ceil(doubleSeconds / 60);
			}
			vo.timeInMinutes = minutes;

			return vo;
		} catch (Exception e) {

			Log.d(TAG, "erro inesperado", e);
			return createStraightLineDistanceAndTime(source, destination);
		}
	}

	/**
	 * counter is the number of attempts already made. An HTTP error returns null at once, but any
	 * status other than "OK" is retried while counter is below 2, so there are at most three
	 * attempts. After the last one, the failure is reported if the config enables it.
	 */
	private JSONObject doRequest(String url, String apiKey, int counter)
	{
		Log.d(TAG, "chamando serviço directions; tentativas: " + counter + "; url: " + url.replace("key=" + apiKey, "key=***"));

		HttpRequest request = HttpRequest.get(url);
		if (!request.ok()) {
			return null;
		}

		try
		{
			JSONObject json = new JSONObject(request.body());

			String statusCode = json.getString("status");

			if(statusCode.equals("OK"))
			{
				return json;
			}
			else
			{
				if (counter < 2)
				{
					// The sleep blocks the calling thread for 500 ms before each retry.
					Thread.sleep(500);

					return doRequest(url, apiKey, ++counter);
				}
				else if(getConfig().isReportServiceError())
				{
					TaxifoneServiceClientFactory.create().serviceError("google_directions", apiKey, statusCode, null);
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "erro inesperado", e);
		}

		// This is reached after a final non-OK status or any parse error, which tells the caller
		// to use the straight-line estimate.
		return null;
	}
}
