/*
 * Queries the Places autocomplete and details endpoints with one API key and an optional session
 * token, and parses the replies with Gson. Each public method rejects empty input and delegates to
 * a private overload. That overload builds the URL and calls itself with a raised counter when the
 * HTTP response is not ok. A reply whose status is not "OK" yields null and, when the lazily read
 * config asks for it, is reported through serviceError. search turns null into an empty list,
 * while fetchPlaceDetails returns null to its caller.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceDetailsResponse;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceDetailsResult;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceResponse;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GooglePlacePlainService {

    private static final String TAG = GooglePlacePlainService.class.getName();
    private static final String PLACE_AUTOCOMPLETE_URL =
            "https://maps.googleapis.com/maps/api/place/autocomplete/";
    private static final String PLACE_DETAILS_URL =
            "https://maps.googleapis.com/maps/api/place/details/";
    /**
     * Retries run while tries < MAX_TRIES, starting from 0, so one call makes at most four
     * requests. Only a non-ok HTTP response is retried, not a bad status or an exception.
     */
    private static final int MAX_TRIES = 3;
    private final String apiKey;
    /**
     * When null, the sessiontoken parameter is left off both URLs; otherwise every request of this
     * instance sends the same token.
     */
    private final String sessionToken;

    private ConfigResponse config;

    public GooglePlacePlainService(String apiKey, String sessionToken) {
        this.apiKey = apiKey;
        this.sessionToken = sessionToken;
    }

    public List<GooglePlacePrediction> search(String input, LatLng myPosition, Integer radius) {
        if (StringUtils.isNullOrEmpty(input))
            return new ArrayList<>();

        GooglePlaceResponse result = search(input, myPosition, radius, 0);

        if (result == null)
            return new ArrayList<>();
        else {
            return result.getPredictions();
        }
    }

    private GooglePlaceResponse search(String input, LatLng myPosition, Integer radius, int tries) {
        // The query fixes radius=50000, country br and Portuguese language; the radius argument
        // does not reach the URL.
        String url = String.format(Locale.ENGLISH,
                "%sjson?key=%s&language=pt&components=country:br&radius=50000&input=%s",
                PLACE_AUTOCOMPLETE_URL,
                apiKey,
                StringUtils.urlEncode(input));

        if (myPosition != null) {
            // Locale.ENGLISH keeps a decimal point, and %f prints six decimals, so -23.55 becomes
            // -23.550000; a comma decimal would blur the lat,lng pair.
            url += String.format(Locale.ENGLISH, "&location=%f,%f", myPosition.latitude, myPosition.longitude);
        }

        if (sessionToken != null)
            url += String.format(Locale.ENGLISH, "&sessiontoken=%s", sessionToken);

        Log.d(TAG, "realizando pesquisa autocomplete google; url: " + url);

        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {

                Gson gson = new Gson();
                GooglePlaceResponse respostaGoogle = gson.fromJson(request.body(), GooglePlaceResponse.class);

                if (respostaGoogle != null && respostaGoogle.getStatus().equals("OK")) {
                    return respostaGoogle;
                }

                if (getConfig().isReportServiceError()) {
                    // A null parse result, as from an empty body, is reported with an empty status
                    // string.
                    String status = respostaGoogle == null ? "" : respostaGoogle.getStatus();
                    TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", apiKey, status, null);
                }
            } else {
                if (tries < MAX_TRIES)
                    return search(input, myPosition, radius, tries + 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    public GooglePlaceDetailsResult fetchPlaceDetails(String placeId) {
        if (StringUtils.isNullOrEmpty(placeId))
            return null;

        return fetchPlaceDetails(placeId, 0);
    }

    private GooglePlaceDetailsResult fetchPlaceDetails(String placeId, int tries) {
        // The fields parameter limits the details reply to address components, formatted address,
        // geometry, name, types and vicinity.
        String url = String.format(Locale.ENGLISH,
                "%sjson?key=%s&language=pt&placeid=%s&fields=address_component,formatted_address,geometry,name,type,vicinity",
                PLACE_DETAILS_URL,
                apiKey,
                placeId);

        if (sessionToken != null)
            url += String.format(Locale.ENGLISH, "&sessiontoken=%s", sessionToken);

        Log.d(TAG, "obtendo detalhes do local google; url: " + url);

        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {

                Gson gson = new Gson();
                GooglePlaceDetailsResponse detailsResponse = gson
                        .fromJson(request.body(), GooglePlaceDetailsResponse.class);

                if (detailsResponse != null && detailsResponse.getStatus().equals("OK")) {
                    return detailsResponse.getResult();
                }

                if (getConfig().isReportServiceError()) {
                    String status = detailsResponse == null ? "" : detailsResponse.getStatus();
                    TaxifoneServiceClientFactory.create().serviceError("google_place_details", apiKey, status, null);
                }

            } else {
                if (tries < MAX_TRIES)
                    return fetchPlaceDetails(placeId, tries + 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    /**
     * Read from Preferences on first use and kept for the instance's lifetime, so later preference
     * changes are not seen here.
     */
    private ConfigResponse getConfig() {
        if (config == null)
            config = Preferences.getConfigResponse();

        return config;
    }
}
