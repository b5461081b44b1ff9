/*
 * Base for geocoders that turn text, coordinates or a place id into Android Address objects,
 * keeping an optional reference position for sorting. create reads the stored config and picks
 * HereWebTaxifoneGeocoder when its key is non-empty. Otherwise it uses GoogleWebTaxifoneGeocoder
 * with the geocode key, or with the map key when no geocode key exists. Subclasses implement the
 * three lookups; the shared helpers build a query string or sort the results.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class TaxifoneGeocoder {

    protected LatLng currentLatLng;

    public TaxifoneGeocoder(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
    }

    public static TaxifoneGeocoder create(Context context) {
        // Without a location, currentLatLng is null.
        return create(null, context);
    }
    
    public static TaxifoneGeocoder create(LatLng location, Context context) {
        // The config object is dereferenced right away, so it must already be stored in
        // preferences under "config".
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        TaxifoneGeocoder taxifoneGeocoder = null;
        if (!StringUtils.isNullOrEmpty(config.getGeocodeKeyHere())) {
            taxifoneGeocoder = new HereWebTaxifoneGeocoder(config.getGeocodeKeyHere(), location);
        } else if (config.getGeocodeKeyGoogle() != null) {
            taxifoneGeocoder = createGoogleGeocoder(config.getGeocodeKeyGoogle(), location, context);
        } else {
            taxifoneGeocoder = createGoogleGeocoder(config.getMapKey(), location, context);
        }

        return taxifoneGeocoder;
    }
    
    public static TaxifoneGeocoder createGoogleGeocoder(String geocodeKeyGoogle, LatLng location, Context context) {
        return new GoogleWebTaxifoneGeocoder(geocodeKeyGoogle, location);
    }

    public List<Address> findFromLocationComponents(int maxResults, String... locationParts) {
        List<String> finalPartsList = new ArrayList<>();
        // Null parts are dropped before joining, so ("Rua A", null, "SP") becomes "Rua A, SP";
        // empty strings are kept.
        for (String part : locationParts) {
            if (part == null) {
                continue;
            }
            finalPartsList.add(part);
        }

        String partsString = TextUtils.join(", ", finalPartsList);
        return findFromLocationName(partsString, maxResults);
    }

    public abstract List<Address> findFromLocationName(String strAddress, int maxResults);

    public List<Address> findFromLocationNameAndSort(String strAddress, int maxResults) {
        List<Address> addresses = findFromLocationName(strAddress, maxResults);

        // The same list is returned after AddressService.sortByDistance orders it relative to
        // currentLatLng.
        AddressService.sortByDistance(addresses, currentLatLng);

        return addresses;
    }

    public abstract List<Address> findFromLocation(Double latitude, Double longitude);

    public abstract Address findFromPlaceId(String placeId);
}
