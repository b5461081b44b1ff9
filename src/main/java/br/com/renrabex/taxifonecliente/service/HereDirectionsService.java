/*
 * Estimates driving distance and time between two points with the HERE routing service. It falls
 * back to the superclass's straight-line estimate whenever the request, the route list or the
 * summary fields fail. The URL takes its credentials from an "app_id:app_code" key in the
 * configuration, and doRequest retries replies that lack a response and masks the credentials in
 * the log.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HereDirectionsService extends DirectionsService {

    private static final String TAG = HereDirectionsService.class.getSimpleName();

    private ConfigResponse config;

    @Override
    public DistanceAndTime calculateDistanceAndTime(LatLng from, LatLng to,boolean lessTime) {
        try {
            String geocodeKeyHere = getConfig().getGeocodeKeyHere();
            // The key needs a colon; without one, bits[1] throws and the outer catch returns the
            // straight-line estimate. lessTime selects the shortest mode instead of fastest, and
            // traffic is ignored.
            String[] bits = geocodeKeyHere.split(":");
            String url = String.format(Locale.US, "https://route.api.here.com/routing/7.2/calculateroute.json?app_id=%s&app_code=%s&waypoint0=geo!%f,%f&waypoint1=geo!%f,%f&mode=%s;car;traffic:disabled", bits[0], bits[1], from.latitude, from.longitude, to.latitude, to.longitude, lessTime ? "shortest" : "fastest");

            JSONObject result = this.doRequest(url, geocodeKeyHere, 0);
            if(result == null){
                return this.createStraightLineDistanceAndTime(from, to);
            }

            JSONArray routes = result.getJSONObject("response").getJSONArray("route");
            if(routes.length() == 0){
                return this.createStraightLineDistanceAndTime(from, to);
            }

            JSONObject summary = routes.getJSONObject(0).getJSONObject("summary");
            DistanceAndTime response = new DistanceAndTime();

            boolean success = true;

            // distância em metros
            try {
                // Distance arrives in metres, so 2500 becomes 2.5 km.
                response.distanceInKm = summary.getInt("distance") / 1000d;
            }catch (Exception e){
                Log.d(TAG, "erro inesperado", e);
                success = false;
            }

            // tempo em segundos
            try {
                int travelTime = summary.getInt("travelTime");
                // Seconds are rounded up to whole minutes with a floor of one: 0 s or 45 s give 1,
                // 61 s gives 2.
                if(travelTime < 60){
                    response.timeInMinutes = 1;
                }else{
                    response.timeInMinutes = (int) Math.ceil(travelTime / 60d);
                }
            }catch (Exception e){
                Log.d(TAG, "erro inesperado", e);
                success = false;
            }

            if(!success){
                return this.createStraightLineDistanceAndTime(from, to);
            }

            return response;

        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
            return this.createStraightLineDistanceAndTime(from, to);
        }
    }

    /**
     * Retries after 500 ms while the JSON lacks response, making at most three requests, then
     * optionally reports the failure with an empty status; a non-200 reply returns null with no
     * retry. The get and ok() calls sit outside the try, so their errors reach the caller's catch.
     */
    private JSONObject doRequest(String url, String key, int attempt) {
        // oculta app_id e app_code no log
        String loggedUrl = url;
        // Each colon-separated part is masked on its own, because app_id and app_code appear as
        // separate query values.
        for (String part : key.split(":")) {
            if (!part.isEmpty()) {
                loggedUrl = loggedUrl.replace(part, "***");
            }
        }
        Log.d(TAG, "chamando serviço here routing; tentativas: " + attempt + "; url: " + loggedUrl);

        HttpRequest httpRequest = HttpRequest.get(url);

        if(!httpRequest.ok()){
            return null;
        }

        try {
            JSONObject result = new JSONObject(httpRequest.body());

            if(result.has("response")){
                return result;
            }else{
                if(attempt < 2){
                    Thread.sleep(500);
                    return doRequest(url, key, ++attempt);
                }else{
                    if(this.getConfig().isReportServiceError()) {
                        TaxifoneServiceClientFactory.create().serviceError("here_directions", key, "", null);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
            return null;
        }

        return null;
    }
}
