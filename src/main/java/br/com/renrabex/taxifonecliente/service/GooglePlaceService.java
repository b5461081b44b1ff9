/*
 * Runs Places autocomplete queries with org.json, choosing among several API keys, and converts
 * each prediction into an AutocompletePrediction. autocompleteSearch starts from the static
 * currentApiKey, shared by every instance, or else from the list's first entry.
 * doAutocompleteSearch retries the same key on HTTP failure and alternates between the first two
 * keys on a bad status. The key of the last ok HTTP reply is written back to currentApiKey, which
 * getCurrentApiKey exposes. A second search routine instead walks forward through the whole list,
 * with helpers that pick and reorder keys.
 */
package br.com.renrabex.taxifonecliente.service;

import android.text.style.CharacterStyle;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaceService {

    private static final String TAG = GooglePlaceService.class.getName();
    private static final String PLACE_AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/";
    private static final int MAX_TRIES = 3;
    /**
     * Static, so a key that worked for one instance becomes the starting key for later searches
     * from every instance, even ones built with another list.
     */
    private static String currentApiKey;

    private final List<String> apiKeyList;
    private ConfigResponse config;

    public GooglePlaceService(List<String> apiKeyList) {
        this.apiKeyList = apiKeyList;
    }

    public ArrayList<AutocompletePrediction> autocompleteSearch(String input, LatLng myPosition, Integer radius) {
        if (StringUtils.isNullOrEmpty(input))
            return new ArrayList<>();

        // With no key chosen yet the first list entry is used, so the list must not be empty here.
        if (GooglePlaceService.currentApiKey == null)
            GooglePlaceService.currentApiKey = this.apiKeyList.get(0);

        JSONObject result = doAutocompleteSearch(input, myPosition, radius, GooglePlaceService.currentApiKey, 0);

        if (result == null)
            return new ArrayList<>();

        ArrayList<AutocompletePrediction> predictions = new ArrayList<>();

        try {
            // A missing or non-array predictions value throws and leaves the list empty; if one
            // entry fails to convert, the predictions built before it are still returned.
            JSONArray array = (JSONArray) result.get("predictions");

            for (int i = 0 ; i < array.length(); i++) {
                predictions.add(createAutocompletePredictionFromJsonObject(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return predictions;
    }

    /**
     * An absent secondary_text gives an empty one; other absent fields throw JSONException, which
     * ends the loop in autocompleteSearch early.
     */
    private AutocompletePrediction createAutocompletePredictionFromJsonObject(JSONObject object) throws JSONException {
        CustomAutocompletePrediction prediction = new CustomAutocompletePrediction();

        prediction.setPlaceId(object.getString("place_id"));
        prediction.setFullText(object.getString("description"));

        JSONObject structuredFormatting = object.getJSONObject("structured_formatting");

        prediction.setPrimaryText(structuredFormatting.getString("main_text"));
        prediction.setSecondaryText(structuredFormatting.optString("secondary_text"));

        return prediction;
    }

    /**
     * On a non-OK status this switches to the other of the first two keys; MAX_TRIES stops the
     * recursion.
     */
    private JSONObject doAutocompleteSearch(String input, LatLng myPosition, Integer radius, String hintApiKey, int tries) {
        // Unlike the routine below, radius is fixed at 50000 here and the radius argument is not
        // used; Locale.ENGLISH keeps a decimal point in the coordinates.
        String url = String.format(Locale.ENGLISH,
                "%sjson?key=%s&language=pt&components=country:br&radius=50000&input=%s",
                PLACE_AUTOCOMPLETE_URL,
                hintApiKey,
                StringUtils.urlEncode(input));

        if (myPosition != null)
            url += String.format(Locale.ENGLISH, "&location=%f,%f", myPosition.latitude, myPosition.longitude);

        Log.d(TAG, "realizando pesquisa autocomplete; url: " + url);

        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                // Recorded as soon as the HTTP response is ok, before the status is read. A key
                // whose reply then carries an error status therefore still becomes the shared
                // current key, unless a backup call replaces it.
                GooglePlaceService.currentApiKey = hintApiKey;

                JSONObject result = new JSONObject(request.body());
                String status = result.getString("status");
                // ZERO_RESULTS counts as success, so an empty answer neither reports an error nor
                // switches keys.
                if (status.equals("OK") || status.equals("ZERO_RESULTS")) {
                    GooglePlaceService.currentApiKey = hintApiKey;
                    return result;
                }

                if (getConfig().isReportServiceError()) {
                    TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", hintApiKey, status, null);
                }

                // Suppose the keys are [A, B] and both keep returning a bad status. Tries 0 uses
                // A, 1 uses B, 2 uses A and 3 uses B. Then tries < MAX_TRIES fails, and null is
                // returned after four requests, each one reported if the config asks.
                String backupKey = backupKey(hintApiKey);

                if (backupKey != null && tries < MAX_TRIES)
                    return doAutocompleteSearch(input, myPosition, radius, backupKey, tries + 1);
            } else {
                if (tries < MAX_TRIES)
                    return doAutocompleteSearch(input, myPosition, radius, hintApiKey, tries + 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    /**
     * Recurses once per key, moving forward from the hint through apiKeyList. It stops when a
     * request returns status OK or when nextKeyRotating has no key left. There is no try counter,
     * so with distinct keys it makes at most one more request than the list has keys. Only OK is
     * accepted, so ZERO_RESULTS also moves on, and a radius is sent only when given.
     */
    private JSONObject doAutocompleteSearchRotatingKey(String input, LatLng myPosition, Integer radius, String hintApiKey, List<String> apiKeyList) {
        String url = String.format(Locale.ENGLISH,
                "%sjson?key=%s&language=pt&components=country:br&input=%s",
                PLACE_AUTOCOMPLETE_URL,
                hintApiKey,
                StringUtils.urlEncode(input));

        if (myPosition != null)
            url += String.format(Locale.ENGLISH, "&location=%f,%f", myPosition.latitude, myPosition.longitude);

        if (radius != null)
            url += String.format(Locale.ENGLISH, "&radius=%d", radius);

        Log.d(TAG, "realizando pesquisa autocomplete; url: " + url);

        try {
            HttpRequest request = HttpRequest.get(url);
            // An HTTP failure moves to the next key; on the last key it returns null without
            // reporting anything.
            if (!request.ok()) {
                String key = nextKeyRotating(hintApiKey, apiKeyList);
                if (key != null) {
                    return doAutocompleteSearchRotatingKey(input, myPosition, radius, key, apiKeyList);
                }

                return null;
            }

            JSONObject result = new JSONObject(request.body());
            String status = result.getString("status");
            if (status.equals("OK")) {
                GooglePlaceService.currentApiKey = hintApiKey;

                return result;
            }

            String key = nextKeyRotating(hintApiKey, apiKeyList);

            if (key != null)
                return doAutocompleteSearchRotatingKey(input, myPosition, radius, key, apiKeyList);

            if (getConfig().isReportServiceError()) {
                TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", hintApiKey, status, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    /**
     * Returns the entry after the hint, null when the hint is the last entry, and the first entry
     * when the hint is absent. For example, with [A, B, C], A gives B, C gives null and X gives A.
     */
    private String nextKeyRotating(String hintApiKey, List<String> apiKeyList) {
        int index = apiKeyList.indexOf(hintApiKey);
        if (index != -1) {
            if (apiKeyList.indexOf(hintApiKey) < apiKeyList.size() -1)
                return apiKeyList.get(index + 1);

            return null;
        }

        return apiKeyList.get(0);
    }

    /**
     * The second list entry backs up any other key, and the first backs up the second; a one-key
     * list never has a backup.
     */
    private String backupKey(String hintApiKey) {
        String backup = null;
        if (apiKeyList.size() > 1)
            backup = apiKeyList.get(1);

        if (backup == null)
            return null;

        return backup.equals(hintApiKey) ? apiKeyList.get(0) : backup;
    }

    /**
     * Rotates the list so the hint comes first while keeping the cyclic order. With [A, B, C, D]
     * and hint C, index and offset are both 2, so A and B land at 2 and 3 and C and D at 0 and 1,
     * giving [C, D, A, B]. The input list itself is returned for one key, a hint already first, or
     * an absent hint.
     */
    private List<String> queueApiKeys(List<String> apiKeys, String hintApiKey) {
        if (apiKeys.size() == 1)
            return apiKeys;

        if (apiKeys.contains(hintApiKey)) {
            String[] queue = new String[apiKeys.size()];
            int index = apiKeys.indexOf(hintApiKey);

            if (index == 0)
                return apiKeys;

            int offset = apiKeys.size() - index;

            for (int i = 0; i < apiKeys.size(); i++) {
                if (i < index)
                    queue[i + offset] = apiKeys.get(i);
                else
                    queue[i - index] = apiKeys.get(i);
            }

            return Arrays.asList(queue);
        }

        return apiKeys;
    }

    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }

        return config;
    }

    /**
     * Does not store the fallback, so until a search records a key this returns the first entry of
     * whatever list is passed.
     */
    public static String getCurrentApiKey(List<String> apiKeyList) {
        if (GooglePlaceService.currentApiKey == null)
            return apiKeyList.get(0);

        return GooglePlaceService.currentApiKey;
    }

    /**
     * Holds values parsed from JSON. The CharacterStyle arguments are ignored, so no spans are
     * applied. getPlaceTypes is always empty, freeze returns the same object, and isDataValid
     * always reports true.
     */
    class CustomAutocompletePrediction implements AutocompletePrediction {

        private String placeId;
        private CharSequence fullText;
        private CharSequence primaryText;
        private CharSequence secondaryText;

        @Override
        public CharSequence getFullText(CharacterStyle characterStyle) {
            return this.fullText;
        }

        public void setFullText(CharSequence fullText) {
            this.fullText = fullText;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle characterStyle) {
            return this.primaryText;
        }

        public void setPrimaryText(CharSequence primaryText) {
            this.primaryText = primaryText;
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle characterStyle) {
            return this.secondaryText;
        }

        public void setSecondaryText(CharSequence secondaryText) {
            this.secondaryText = secondaryText;
        }

        @Override
        public String getPlaceId() {
            return this.placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        @Override
        public List<Integer> getPlaceTypes() {
            return new ArrayList<>();
        }

        @Override
        public AutocompletePrediction freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

}
