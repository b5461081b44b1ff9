/*
 * Fetches HERE Places autosuggest results for typed text and returns them as a list of suggestion
 * items. search picks the process-wide current key, and doSearch builds the request and sends it.
 * On an HTTP failure, doSearch may report the error and then retry itself with the other of the
 * first two listed keys. A key that answers successfully becomes the current key, so later
 * searches by any instance start with it.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResult;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HerePlaceAutosuggestService {

    private static final String TAG = HerePlaceAutosuggestService.class.getCanonicalName();

    private static final String PLACE_AUTOCOMPLETE_URL = "https://places.api.here.com/places/v1/autosuggest";

    private final List<String> apiKeyList;

    private ConfigResponse config;

    private static final int MAX_TRIES = 3;

    /**
     * Static, so every instance shares it; after the first search it holds the first listed key,
     * and afterwards the key of the last successful request.
     */
    private static String currentApiKey;

    public HerePlaceAutosuggestService(List<String> apiKeyList) {
        this.apiKeyList = apiKeyList;
    }

    /**
     * Empty or null text returns an empty list without sending a request; otherwise the key list
     * must hold at least one entry. A null result from doSearch, after failed retries or an error,
     * also becomes an empty list.
     */
    public List<HereAutoSuggestResultItem> search(String value, LatLng coord, Integer maxResult) {
        if (StringUtils.isNullOrEmpty(value)) {
            return new ArrayList<>();
        }
        if (currentApiKey == null) {
            currentApiKey = apiKeyList.get(0);
        }

        HereAutoSuggestResult result = doSearch(value, coord, maxResult, currentApiKey, 0);
        return result == null ? new ArrayList<>() : result.getResults();
    }

    private HereAutoSuggestResult doSearch(String value, LatLng coord, Integer maxResult, String apiKey, int tries) {
        Address address = MapFragment.getOrigin();
        // Country falls back to "BRA" when the map origin or its country code is missing; the
        // origin's two-letter code is sent as its three-letter one. The same code fills both the
        // country and addressFilter parameters.
        String country = address != null && StringUtils.isNotNullOrEmpty(address.getCountryCode()) ? new Locale("", address.getCountryCode()).getISO3Country() : "BRA";

        String url;

        // apiKey has the form "app_id:app_code"
        String[] apiKeyArr = apiKey.split(":");
        url = String.format(Locale.ENGLISH, "%s?app_id=%s&app_code=%s&country=%s&addressFilter=countryCode=%s&result_types=address,place&size=10&q=%s",
                PLACE_AUTOCOMPLETE_URL, apiKeyArr[0], apiKeyArr[1], country, country, StringUtils.urlEncode(value));

        // When coordinates are given, HERE receives a position to bias the suggestions. The
        // English locale keeps the decimals written with a dot.
        if (coord != null) {
            url += String.format(Locale.ENGLISH, "&at=%f,%f", coord.latitude, coord.longitude);
        }

        Log.d(TAG, "realizando pesquisa autosuggest here; url: " + url.replaceAll("app_code=[^&]*", "app_code=***"));
        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                currentApiKey = apiKey;
                Gson parser = new Gson();
                return parser.fromJson(request.body(), HereAutoSuggestResult.class);
            } else if (tries < MAX_TRIES) {
                if (getConfig().isReportServiceError()) {
                    TaxifoneServiceClientFactory.create()
                            .serviceError("here_place_autocomplete", apiKey, String.valueOf(request.code()), null)
                    ;
                }

                // The first two list entries back each other up; MAX_TRIES ends the alternation.
                String backup = backupKey(apiKey);
                if (backup != null) {
                    return doSearch(value, coord, maxResult, backup, tries + 1);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    /**
     * With keys A and B listed first, A maps to B and B maps to A; any other key maps to B. A list
     * of one key gives null, so no retry happens.
     */
    private String backupKey(String apiKey) {
        String backup = apiKeyList.size() > 1 ? apiKeyList.get(1) : null;
        return backup != null && backup.equals(apiKey) ? apiKeyList.get(0) : backup;
    }

    /**
     * Loads the configuration once from Preferences and reuses it for later error reports.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }

}
