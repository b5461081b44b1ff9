/*
 * Turns coordinates, free-text queries and place ids into android Address objects using the Google
 * Geocoding JSON web service, with a Multispectral XML service as the fallback for reverse
 * lookups. Each public lookup builds a URL and sends it through doRequest, which retries non-OK
 * statuses and returns the parsed JSON or null. Each result then becomes an Address through one of
 * the two createFromJsonObject builders. Reverse lookups are also checked against the configured
 * points of interest. The only state kept across calls is the key and the lazily loaded
 * configuration, and every request blocks the calling thread.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.Stream;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

public class GoogleWebTaxifoneGeocoder extends TaxifoneGeocoder {

    private static final String TAG = GoogleWebTaxifoneGeocoder.class.getSimpleName();

    /**
     * Google API key, which may be null or empty. Without it, URLs use plain http and carry no key
     * parameter, except in findFromPlaceId, which always uses https.
     */
    private String key;

    /**
     * Filled by getConfig on first use and reused afterwards.
     */
    private ConfigResponse config;

    /**
     * The bias is handed to the superclass; this class only stores the key.
     */
    public GoogleWebTaxifoneGeocoder(String key, LatLng bias){
        super(bias);
        this.key = key;
    }

    /**
     * Reverse-geocodes one point and keeps only the first Google result. If doRequest returns null
     * (HTTP failure, an exception, or a non-OK status such as ZERO_RESULTS after three tries), the
     * Multispectral service is asked instead. An OK response with an empty results array makes
     * get(0) throw, and that is logged and leaves the list empty.
     */
    @Override
    public List<Address> findFromLocation(Double latitude, Double longitude) {
        String urlFormat = "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s";
        if(!StringUtils.isNullOrEmpty(key)){
            urlFormat += "&key=" + key;
        }
        // The scheme fills the first placeholder, so a missing key gives http and a present key
        // gives https; latitude and longitude then fill the latlng pair in that order.
        String url = String.format(urlFormat, (StringUtils.isNullOrEmpty(key) ? "http" : "https"), latitude.toString(), longitude.toString());

        JSONObject result = this.doRequest(url, 0);

        List<Address> response = new ArrayList<Address>();

        if(result == null) {
            response = findFromLocationMultispectral(latitude, longitude);
        }else {
            try {

                JSONArray results = (JSONArray) result.get("results");

                // firstResult
                JSONObject firstResult = (JSONObject) results.get(0);

                response.add(createFromJsonObject(
                        firstResult.getString("formatted_address"),
                        (JSONArray) firstResult.get("address_components"),
                        (JSONObject) ((JSONObject) firstResult.get("geometry")).get("location"))
                );

            } catch (Exception e) {
                Log.e(TAG, "erro inesperado ao pesquisar endereço", e);
            }
        }

        // A configured point of interest at the same location replaces the geocoded address; if
        // both Google and Multispectral produced nothing, the point stands without a street.
        PointOfInterest pointOfInterest = Stream.of(this.getConfig().getPointsItems())
                .filter(v -> AddressService.isSameLocation(new LatLng(latitude, longitude), new LatLng(v.lat, v.lng)))
                .findFirst()
                .orElse(null);

        if(pointOfInterest != null){
            Address address = AddressService.createPointOfInterestAddress(pointOfInterest, null, response.isEmpty() ? null : response.get(0));
            // Arrays.asList returns a fixed-size list, so unlike the ArrayList in the other
            // branch, callers cannot add to this result.
            return Arrays.asList(address);
        }else{
            return response;
        }
    }

    /**
     * Asks Multispectral for a SERVMAPA XML document and folds its INFO entries into one Address,
     * stamped with the queried coordinates rather than any coordinates from the service. Returns
     * an empty list on a non-200 reply, on an exception or when parsing yields null; otherwise it
     * returns exactly one address.
     */
    public List<Address> findFromLocationMultispectral(Double latitude, Double longitude){
        // Multispectral takes x as longitude and y as latitude, so the arguments are passed in the
        // reverse of the method's order. Locale.US keeps a dot as the decimal separator.
        String url = String.format(Locale.US, "https://www.geoportal.com.br/xgeocoder/cxinfo.aspx?Ticket=%s&x=%f&y=%f", Preferences.getConfigResponse().getMultispectralApiKey(), longitude, latitude);
        Log.d(TAG, "realizando geocodificação multispectral: x=" + longitude + "; y=" + latitude);
        List<Address> result = new ArrayList<Address>();
        try {

            HttpRequest httpRequest = HttpRequest.get(url);

            if (httpRequest.ok()) {

                MultispectralGeocodeServMapa model = this.parseMultispectralGeocodeResult(httpRequest.body());

                if (model != null) {
                    // Always uses the pt-BR locale, unlike the Google builders, which use the
                    // device default.
                    Address address = new Address(new Locale("pt", "BR"));
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);

                    // Entries are matched on Categoria and other categories are skipped. If
                    // several Logradouros entries arrive, the last one overwrites the street,
                    // number, district and postal code.
                    for (MultispectralGeocodeInfo info : model.infoList) {
                        if (MultispectralGeocodeInfo.CATEGORIA_LOGRADOUROS.equals(info.categoria)) {
                            address.setThoroughfare(info.body);
                            address.setSubThoroughfare(info.nroIni);
                            address.setSubLocality(info.bairro);
                            address.setPostalCode(info.cep);
                        } else if (MultispectralGeocodeInfo.CATEGORIA_CIDADE.equals(info.categoria)) {
                            address.setSubAdminArea(info.body);
                        } else if (MultispectralGeocodeInfo.CATEGORIA_ESTADO.equals(info.categoria)) {
                            address.setAdminArea(info.body);
                        } else if (MultispectralGeocodeInfo.CATEGORIA_PAIS.equals(info.categoria)) {
                            address.setCountryName(info.body);
                        }
                    }

                    // Name and subtitle are derived from the fields set in the loop, so this must
                    // run after it.
                    TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(address);
                    address.setFeatureName(taxifoneAddress.computePlaceName());
                    AddressService.setPlaceSubtitle(address, taxifoneAddress.computePlaceSubtitle());

                    result.add(address);
                }

            }else{
                // Exceptions thrown below reach the catch with the list still empty, so they give
                // the same empty result.
                return new ArrayList<>();
            }


        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return result;
    }

    /**
     * Simple's Persister maps the body onto the annotated classes below; non-strict roots ignore
     * unknown elements and attributes, but malformed XML or a missing Categoria throws to the
     * caller.
     */
    public MultispectralGeocodeServMapa parseMultispectralGeocodeResult(String body) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(MultispectralGeocodeServMapa.class, body);
    }

    /**
     * Forward-geocodes free text, restricted to Brazil with Portuguese results, and converts every
     * result in order. If one result fails to convert, the loop stops and the addresses built
     * before it are returned; a null from doRequest gives an empty list.
     */
    @Override
    public List<Address> findFromLocationName(String locationName, int maxResults) {
        String urlFormat = "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s&components=country:BR&language=pt&region=BR";
        if(!StringUtils.isNullOrEmpty(key)){
            urlFormat += "&key=" + key;
        }
        // Spaces become '+', so "Rua A 10" is sent as "Rua+A+10" and cannot break the query
        // string.
        String addressEncoded = URLEncoder.encode(locationName);
        String url = String.format(urlFormat, (StringUtils.isNullOrEmpty(key) ? "http" : "https"), addressEncoded);

        JSONObject result = this.doRequest(url, 0);

        final List<Address> response = new ArrayList<Address>();

        if(result == null) return new ArrayList<>();

        try {

            JSONArray results = (JSONArray) result.get("results");

            for (int i = 0; i < results.length(); i++) {
                JSONObject currentResult = (JSONObject) results.get(i);

                response.add(createFromJsonObject(
                        currentResult.getString("formatted_address"),
                        (JSONArray) currentResult.get("address_components"),
                        (JSONObject) ((JSONObject) currentResult.get("geometry")).get("location"))
                );

            }

        } catch (Exception e) {
            Log.d(TAG, "erro ao ler json", e);
        }

        return response;

    }

    /**
     * Returns the first result for a place id, or null when the request or the parsing fails. The
     * URL is https whether or not a key is set.
     */
    @Override
    public Address findFromPlaceId(String placeId) {
        String urlFormat =
                !StringUtils.isNullOrEmpty(key) ?
               "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&place_id=%s&key=" + key :
               "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&place_id=%s";

        String url = String.format(urlFormat,placeId);

        JSONObject result = this.doRequest(url, 0);

        Address response = null;

        if(result == null) return null;

        try {
            // Writes the whole response body to the log at info level.
            Log.i("Root", result.toString());
            JSONArray results = (JSONArray) result.get("results");

            // firstResult
            JSONObject firstResult = (JSONObject) results.get(0);

            String formatted = firstResult.getString("formatted_address");
            JSONArray addressComponents = (JSONArray) firstResult.get("address_components");
            JSONObject location = (JSONObject) ((JSONObject) firstResult.get("geometry")).get("location");
            // tipos do endereço
            JSONArray types = (JSONArray) firstResult.get("types");
            if(types.toString().isEmpty()){
                response = createFromJsonObject(formatted,addressComponents,location);
            }else{
                // The four-argument builder stores these result types as JSON text in the premises
                // field.
                response = createFromJsonObject(
                        formatted,
                        addressComponents,
                        location,
                        types
                );}

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return response;
    }



    /**
     * Components are first collapsed into a map keyed by each component's first type, so a later
     * component with the same first type overwrites an earlier one. The state keeps its short_name
     * (for example "SP"), any sublocality keeps its short_name under the key sublocality_level_1,
     * and every other component keeps its long_name.
     */
    private Address createFromJsonObject(String formatted, JSONArray addressComponents, JSONObject location) throws Exception {
        Map<String, String> addressComponentsMap = new HashMap<>();

        for(int i = 0; i < addressComponents.length(); i++) {

            JSONObject addressComponent = addressComponents.getJSONObject(i);
            // getJSONArray throws when a component has no types, which aborts the whole address
            // and hands the error to the caller's catch.
            JSONArray array = addressComponent.getJSONArray("types");
            ArrayList<String> types = new ArrayList<>();

            if(array != null) {
                for(int j = 0; j < array.length(); j++) {
                    types.add(array.getString(j));
                }
            }

            if(!types.isEmpty()){

                String mainType = types.get(0);

                String aux;
                if(mainType.equals("administrative_area_level_1")){
                    aux = addressComponent.getString("short_name");
                    if(!StringUtils.isNullOrEmpty(aux)){
                        addressComponentsMap.put(mainType, aux);
                    }
                }else {
                    if (types.contains("sublocality") || types.contains("sublocality_level_1")) {

                        aux = addressComponent.getString("short_name");
                        if (!StringUtils.isNullOrEmpty(aux)) {
                            addressComponentsMap.put("sublocality_level_1", aux);
                        }
                    } else {
                        aux = addressComponent.getString("long_name");
                        if (!StringUtils.isNullOrEmpty(aux)) {
                            addressComponentsMap.put(mainType, aux);
                        }
                    }
                }
            }
        }

        final Address response = new Address(Locale.getDefault());

        // With no route, the full formatted address takes the street's place, so a result without
        // a street still shows readable text.
        String route = addressComponentsMap.get("route");
        if(!StringUtils.isNullOrEmpty(route)){
            response.setThoroughfare(route);
        }
        if(StringUtils.isNullOrEmpty(route)){
            response.setThoroughfare(formatted);
        }

        String streetNumber = addressComponentsMap.get("street_number");
        if(!StringUtils.isNullOrEmpty(streetNumber)){
            response.setSubThoroughfare(streetNumber);
        }

        String subLocality = addressComponentsMap.get("neighborhood");
        if(!StringUtils.isNullOrEmpty(subLocality)){
            response.setSubLocality(subLocality);
        }

        // This is set after neighborhood, so a sublocality wins when both are present.
        String subLocality_level_1 = addressComponentsMap.get("sublocality_level_1");
        if(!StringUtils.isNullOrEmpty(subLocality_level_1)){
            response.setSubLocality(subLocality_level_1);
        }

        // The city prefers administrative_area_level_2 and falls back to locality; it is set even
        // when both are missing, which leaves the sub-admin area null.
        String city = addressComponentsMap.get("administrative_area_level_2");
        if(StringUtils.isNullOrEmpty(city)){
            city = addressComponentsMap.get("locality");
        }
        response.setSubAdminArea(city);

        String adminArea = addressComponentsMap.get("administrative_area_level_1");
        if(!StringUtils.isNullOrEmpty(adminArea)){
            response.setAdminArea(adminArea);
        }

        String countryName = addressComponentsMap.get("country");
        if(!StringUtils.isNullOrEmpty(countryName)){
            response.setCountryName(countryName);
        }

        String postalCode = addressComponentsMap.get("postal_code");
        if(!StringUtils.isNullOrEmpty(postalCode)){
            response.setPostalCode(postalCode);
        }

        response.setLatitude(location.getDouble("lat"));
        response.setLongitude(location.getDouble("lng"));

        List<String> addressLine1s = new ArrayList<String>();
        if(!StringUtils.isNullOrEmpty(route)){
            addressLine1s.add(route);
        }
        if(!StringUtils.isNullOrEmpty(streetNumber)){
            addressLine1s.add(streetNumber);
        }
        response.setAddressLine(0, TextUtils.join(", ", addressLine1s));

        List<String> addressLine2s = new ArrayList<String>();
        if(!StringUtils.isNullOrEmpty(city)){
            addressLine2s.add(city);
        }
        if(!StringUtils.isNullOrEmpty(adminArea)){
            addressLine2s.add(adminArea);
        }
        response.setAddressLine(1, TextUtils.join(" - ", addressLine2s));

        // Name and subtitle are derived from the fields already set, so this must come last.
        TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(response);
        response.setFeatureName(taxifoneAddress.computePlaceName());
        AddressService.setPlaceSubtitle(response, taxifoneAddress.computePlaceSubtitle());

        return response;
    }

    //TIPOS - placeID
    private Address createFromJsonObject(String formatted, JSONArray addressComponents, JSONObject location, JSONArray types) throws Exception {
        // Applies the same component mapping and field rules as the three-argument builder and is
        // used by place id lookups. It differs in two ways: it stores the result's types array as
        // JSON text in premises (for example ["street_address"]), and it sets no feature name or
        // place subtitle.
        Map<String, String> addressComponentsMap = new HashMap<>();

        for(int i = 0; i < addressComponents.length(); i++) {

            JSONObject addressComponent = addressComponents.getJSONObject(i);
            JSONArray array = addressComponent.getJSONArray("types");
            ArrayList<String> comptypes = new ArrayList<>();

            if(array != null) {
                for(int j = 0; j < array.length(); j++) {
                    comptypes.add(array.getString(j));
                }
            }

            if(!comptypes.isEmpty()){

                String mainType = comptypes.get(0);

                String aux;
                if(mainType.equals("administrative_area_level_1")){
                    aux = addressComponent.getString("short_name");
                    if(!StringUtils.isNullOrEmpty(aux)){
                        addressComponentsMap.put(mainType, aux);
                    }
                }else {
                    if (comptypes.contains("sublocality") || comptypes.contains("sublocality_level_1")) {
                        aux = addressComponent.getString("short_name");
                        if (!StringUtils.isNullOrEmpty(aux)) {
                            addressComponentsMap.put("sublocality_level_1", aux);
                        }
                    } else {

                        aux = addressComponent.getString("long_name");
                        if (!StringUtils.isNullOrEmpty(aux)) {
                            addressComponentsMap.put(mainType, aux);
                        }
                    }


                }
            }
        }

        final Address response = new Address(Locale.getDefault());

        String route = addressComponentsMap.get("route");
        if(!StringUtils.isNullOrEmpty(route)){
            response.setThoroughfare(route);
        }
        if(StringUtils.isNullOrEmpty(route)){
            response.setThoroughfare(formatted);
        }

        String streetNumber = addressComponentsMap.get("street_number");
        if(!StringUtils.isNullOrEmpty(streetNumber)){
            response.setSubThoroughfare(streetNumber);
        }

        String subLocality = addressComponentsMap.get("neighborhood");
        if(!StringUtils.isNullOrEmpty(subLocality)){
            response.setSubLocality(subLocality);
        }

        String subLocality_level_1 = addressComponentsMap.get("sublocality_level_1");
        if(!StringUtils.isNullOrEmpty(subLocality_level_1)){
            response.setSubLocality(subLocality_level_1);
        }

        String city = addressComponentsMap.get("administrative_area_level_2");
        if(StringUtils.isNullOrEmpty(city)){
            city = addressComponentsMap.get("locality");
        }
        response.setSubAdminArea(city);

        String adminArea = addressComponentsMap.get("administrative_area_level_1");
        if(!StringUtils.isNullOrEmpty(adminArea)){
            response.setAdminArea(adminArea);
        }

        String countryName = addressComponentsMap.get("country");
        if(!StringUtils.isNullOrEmpty(countryName)){
            response.setCountryName(countryName);
        }

        String postalCode = addressComponentsMap.get("postal_code");
        if(!StringUtils.isNullOrEmpty(postalCode)){
            response.setPostalCode(postalCode);
        }

        response.setLatitude(location.getDouble("lat"));
        response.setLongitude(location.getDouble("lng"));

        List<String> addressLine1s = new ArrayList<String>();
        if(!StringUtils.isNullOrEmpty(route)){
            addressLine1s.add(route);
        }
        if(!StringUtils.isNullOrEmpty(streetNumber)){
            addressLine1s.add(streetNumber);
        }
        response.setAddressLine(0, TextUtils.join(", ", addressLine1s));

        List<String> addressLine2s = new ArrayList<String>();
        if(!StringUtils.isNullOrEmpty(city)){
            addressLine2s.add(city);
        }
        if(!StringUtils.isNullOrEmpty(adminArea)){
            addressLine2s.add(adminArea);
        }
        response.setAddressLine(1, TextUtils.join(" - ", addressLine2s));

        response.setPremises(types.toString());

        return response;
    }


    /**
     * Returns the JSON only when its status is OK. Any other status is retried after 500 ms while
     * attempt is below 2, so a call starting at 0 makes at most three requests. For example, three
     * ZERO_RESULTS replies give null and, if the config enables it, a report of the last status. A
     * non-200 reply or an exception returns null at once, with no retry.
     */
    private JSONObject doRequest(String url, int attempt) {
        // Every occurrence of the key becomes *** so that it does not appear in the log.
        String loggedUrl = StringUtils.isNullOrEmpty(key) ? url : url.replace(key, "***");
        Log.d(TAG, "realizando geocodificação; tentativas: " + attempt + "; url: " + loggedUrl);

        try {

            HttpRequest httpRequest = HttpRequest.get(url);

            if (httpRequest.ok()) {
                // The counters grow on every 200 reply, including replies whose status leads to a
                // retry; an empty but non-null key is counted as a keyed call.
                if(key == null) {
                    TaxifoneClientApplication.State.geocodeWithoutKeyCalls++;
                }else {
                    TaxifoneClientApplication.State.geocodeWithKeyCalls++;
                }
                JSONObject result = new JSONObject(httpRequest.body());
                String status = result.getString("status");

                if (status.equals("OK")) {
                    return result;
                } else {
                    if(attempt < 2){
                        Thread.sleep(500);
                        return doRequest(url, ++attempt);
                    }else{
                        if(this.getConfig().isReportServiceError()) {
                            TaxifoneServiceClientFactory.create().serviceError("google_geocode", key, status, null);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    /**
     * Reads the stored configuration on the first call and returns the same object afterwards; if
     * Preferences gives null, the lookup repeats on the next call.
     */
    private ConfigResponse getConfig(){
        if(this.config == null){
            this.config =  Preferences.getConfigResponse();
        }
        return this.config;
    }


    /**
     * Root element SERVMAPA; the INFO entries sit directly under it (inline) with no wrapping list
     * element.
     */
    @Root(name = "SERVMAPA",  strict = false)
    public static class MultispectralGeocodeServMapa {
        @ElementList(entry = "INFO",inline = true)
        public List<MultispectralGeocodeInfo> infoList;
    }

    /**
     * One INFO element: Categoria is required, the other attributes are optional, and the
     * element's text becomes body, which holds the street, city, state or country name according
     * to the category.
     */
    @Root(strict = false)
    public static class MultispectralGeocodeInfo {
        public static final String CATEGORIA_CIDADE = "Cidade";
        public static final String CATEGORIA_KM_LEVE = "KmLeve";
        public static final String CATEGORIA_KM_PESADO = "KmPesado";
        public static final String CATEGORIA_ESTADO = "Estado";
        public static final String CATEGORIA_LOGRADOUROS = "Logradouros";
        public static final String CATEGORIA_PAIS = "Pais";

        @Attribute(name = "Categoria") public String categoria;
        @Attribute(name = "NroIni", required = false) public String nroIni;
        @Attribute(name = "NroFim", required = false) public String nroFim;
        @Attribute(name = "Bairro", required = false) public String bairro;
        @Attribute(name = "CEP", required = false) public String cep;
        @Text public String body;
    }
}
