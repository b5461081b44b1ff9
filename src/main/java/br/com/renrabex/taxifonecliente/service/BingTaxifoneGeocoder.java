/*
 * Turns coordinates or a free-text query into Android Address objects through the Bing Maps
 * Locations REST API, asking for pt-BR results. Both lookups build a URL with the key, log it with
 * the key masked and send a GET. They parse only the first resource of the first resource set into
 * a single Address. A non-OK response or any parse error gives an empty list. Text search is
 * biased toward the position given at construction and returns nothing when that position is null;
 * place ids are not supported and give null.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BingTaxifoneGeocoder extends TaxifoneGeocoder {

    /**
     * Bing Maps key, put into every request URL but never into logs.
     */
    private String key;
    /**
     * Same position passed to the superclass, fixed at construction and used as userLocation for
     * text searches.
     */
    private LatLng currentLatLng;

    public BingTaxifoneGeocoder(String key, LatLng latLng) {
        super(latLng);
        this.key = key;
        this.currentLatLng = latLng;
    }

    @Override
    public List<Address> findFromLocation(Double lat, Double lng) {
        String formatter = "http://dev.virtualearth.net/REST/v1/Locations/%s,%s?o=json&c=pt-BR&inclnb=0&key=%s";
        // Coordinates go in via Double.toString, e.g. -23.55 and -46.63 give
        // ".../Locations/-23.55,-46.63?...".
        String url = String.format(formatter, lat.toString(), lng.toString(), key);

        // The format is applied again with "***" in place of the key so the logged URL hides it.
        Log.d(LogUtil.getTag(getClass()), "pesquisando endereço no bing: " + String.format(formatter, lat.toString(), lng.toString(), "***"));
        HttpRequest request = HttpRequest.get(url);

        // HttpRequest.ok() is true only for HTTP 200; other codes fall through to an empty list.
        if(request.ok()) {
            List<Address> addresses = new ArrayList<Address>();
            try {
                JSONObject body = new JSONObject(request.body());
                JSONObject resourceSet = (JSONObject) ((JSONArray) body.get("resourceSets")).get(0);
                JSONObject resource = (JSONObject) ((JSONArray) resourceSet.get("resources")).get(0);
                JSONObject point = (JSONObject) resource.get("point");

                addresses.add(createFromJsonObject((JSONObject) resource.get("address"), point));
            } catch(Exception e) {}
            return addresses;
        }
        return new ArrayList<Address>();
    }

    @Override
    public List<Address> findFromLocationName(String location, int count) {

        if(currentLatLng == null) {
            return new ArrayList<Address>();
        }

        String formatter = "http://dev.virtualearth.net/REST/v1/Locations?c=pt-BR&addressLine=%s&userLocation=%s,%s&key=%s";
        // The query is URL-encoded; the bias position is passed as userLocation.
        String url = String.format(formatter, URLEncoder.encode(location), Double.toString(currentLatLng.latitude), Double.toString(currentLatLng.longitude), key);

        Log.d(LogUtil.getTag(getClass()), "pesquisando endereço no bing: " + String.format(formatter, URLEncoder.encode(location), Double.toString(currentLatLng.latitude), Double.toString(currentLatLng.longitude), "***"));
        HttpRequest request = HttpRequest.get(url);

        if(request.ok()) {
            List<Address> addresses = new ArrayList<Address>();
            try {
                JSONObject body = new JSONObject(request.body());
                JSONObject resourceSet = (JSONObject) ((JSONArray) body.get("resourceSets")).get(0);
                JSONObject resource = (JSONObject) ((JSONArray) resourceSet.get("resources")).get(0);
                JSONObject point = (JSONObject) resource.get("point");

                addresses.add(createFromJsonObject((JSONObject) resource.get("address"), point));
            } catch(Exception e) {
                // nenhum resultado encontrado no Bing Maps
            }
            return addresses;
        }
        return new ArrayList<Address>();
    }

    @Override
    public Address findFromPlaceId(String placeId) {
        // Place-id lookup is unsupported by this geocoder; callers get null.
        return null;
    }

    /**
     * Splits addressLine on commas, with the last part as the number, e.g. "Av. A, Bloco B, 12"
     * gives sub-thoroughfare "12" and thoroughfare "Av. A, Bloco B". A line with no comma,
     * including a missing one read as "", becomes the thoroughfare alone.
     */
    private Address createFromJsonObject(JSONObject addressObject, JSONObject pointObject) throws Exception {
        Address address = new Address(Locale.getDefault());

        String addressLine = addressObject.optString("addressLine");
        List<String> addressLinesSplit = new ArrayList<String>(Arrays.asList(addressLine.split(",")));
        if(addressLinesSplit.size() == 1) {
            address.setThoroughfare(addressLinesSplit.get(0));
        } else if(addressLinesSplit.size() > 1) {
            address.setSubThoroughfare(addressLinesSplit.remove(addressLinesSplit.size()-1).trim());
            address.setThoroughfare(TextUtils.join(",", addressLinesSplit).trim());
        }

        // getString throws when locality, adminDistrict or countryRegion is missing, which the
        // callers turn into an empty list; postalCode is optional and becomes null.
        String locality = addressObject.getString("locality");
        address.setSubAdminArea(locality);

        String adminDistrict = addressObject.getString("adminDistrict");
        address.setAdminArea(adminDistrict);

        String countryRegion = addressObject.getString("countryRegion");
        address.setCountryName(countryRegion);

        String postalCode = addressObject.optString("postalCode", null);
        address.setPostalCode(postalCode);

        // The coordinates array is read as [latitude, longitude].
        JSONArray coordinates = (JSONArray) pointObject.get("coordinates");
        double lat = coordinates.getDouble(0);
        double lng = coordinates.getDouble(1);
        address.setLatitude(lat);
        address.setLongitude(lng);

        address.setAddressLine(0, addressLine);
        // Second line joins locality and district, e.g. "São Paulo - SP".
        address.setAddressLine(1, TextUtils.join(" - ", new String [] { locality, adminDistrict }));

        return address;
    }
}
