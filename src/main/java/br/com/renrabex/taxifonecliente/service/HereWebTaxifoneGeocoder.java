/*
 * Turns place names into addresses, and coordinates into addresses, using HERE's geocoder web
 * services with an optional "app_id:app_code" key. A reverse lookup takes the first result of the
 * first view and stamps it with the queried coordinates. When the HERE request itself fails, a
 * geoportal XML service is asked instead and its INFO entries are mapped onto an Android Address.
 * A configured point of interest at the same location then replaces the result, wrapping whatever
 * street address was found. doRequest makes every HERE call and returns null on any non-OK reply
 * or error.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderResponseRoot;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderResult;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

public class HereWebTaxifoneGeocoder extends TaxifoneGeocoder {

    private static final String TAG = HereWebTaxifoneGeocoder.class.getSimpleName();

    private String key;

    private ConfigResponse config;

    public HereWebTaxifoneGeocoder(String key, LatLng userOrigin) {
        super(userOrigin);
        this.key = key;
    }

    /**
     * The tries argument only appears in the log; no retry happens here. A null return means the
     * request failed or could not be parsed, and callers treat it as no result.
     */
    private HereGeocoderResponseRoot doRequest(String url, int tries) {
        Log.d(TAG, "realizando geocodificação; tentativas: " + tries + "; url: " + url.replaceAll("app_code=[^&]*", "app_code=***"));
        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                String body = request.body();
                Gson parser = new Gson();
                return parser.fromJson(body, HereGeocoderResponseRoot.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    @Override
    public List<Address> findFromLocationName(String placeName, int maxResult) {
        List<Address> addresses = new ArrayList<>();

        // HERE's geocoding search, the forward twin of the reverse geocoding below
        String url = String.format(Locale.ENGLISH, "https://geocoder.api.here.com/6.2/geocode.json?searchtext=%s&country=BRA&language=pt-BR&maxresults=%d",
                StringUtils.urlEncode(placeName), maxResult);
        // Without a key, the URL carries no credentials and is still sent.
        if (!StringUtils.isNullOrEmpty(key)) {
            // key has the form "app_id:app_code"
            String[] apiKeys = key.split(":");
            url += String.format("&app_id=%s&app_code=%s", apiKeys[0], apiKeys[1]);
        }

        // The country stays fixed to Brazil and the language to Brazilian Portuguese, and
        // maxResult is passed straight through as maxresults.
        HereGeocoderResponseRoot root = doRequest(url, 0);
        try {
            // A failed reply, or one with no views, leaves the list empty.
            for (HereGeocoderResult result : root.getResponse().getView().get(0).getResult()) {
                addresses.add(AddressService.toAndroidAddress(result));
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado ao pesquisar endereço", e);
        }
        return addresses;
    }

    /**
     * Always returns null: lookups by place id yield no address from this geocoder.
     */
    @Override
    public Address findFromPlaceId(String placeId) {
        return null;
    }

    @Override
    public List<Address> findFromLocation(Double latitude, Double longitude) {
        List<Address> addresses = new ArrayList<>();

        // The two %s slots take latitude, then longitude. Double.toString always writes a dot as
        // the decimal separator, whatever the device locale.
        String urlFormat = "https://reverse.geocoder.api.here.com/6.2/reversegeocode.json?prox=%s,%s&mode=retrieveAddresses&maxresults=1";
        if (!StringUtils.isNullOrEmpty(key)) {
            // key has the form "app_id:app_code"
            String[] apiKeys = key.split(":");
            urlFormat += String.format("&app_id=%s&app_code=%s", apiKeys[0], apiKeys[1]);
        }

        String url = String.format(urlFormat, latitude.toString(), longitude.toString());

        HereGeocoderResponseRoot root = doRequest(url, 0);
        // Only a failed HERE request switches to the geoportal service. A reply with no view or
        // result throws below, is logged, and leaves the list empty without that fallback.
        if (root == null) {
            addresses = findFromLocationMultispectral(latitude, longitude);
        }
        else {
            try {
                HereGeocoderView view = root.getResponse().getView().get(0);
                Address androidAddress = AddressService.toAndroidAddress(view.getResult().get(0));
                // The address keeps the queried point rather than the position HERE matched, so
                // callers see the coordinates they asked about.
                androidAddress.setLatitude(latitude);
                androidAddress.setLongitude(longitude);
                addresses.add(androidAddress);
            } catch (Exception e) {
                Log.e(TAG, "erro inesperado ao pesquisar endereço", e);
            }
        }

        // a configured point of interest at this location takes precedence
        Optional<PointOfInterest> poi = Stream.of(getConfig().getPointsItems())
                .filter(item -> AddressService.isSameLocation(new LatLng(latitude, longitude), new LatLng(item.lat, item.lng)))
                .findFirst();
        if (poi.isPresent()) {
            // If both geocoders produced nothing, the point stands without a street.
            return Arrays.asList(AddressService.createPointOfInterestAddress(poi.get(), null, addresses.isEmpty() ? null : addresses.get(0)));
        }

        return addresses;
    }

    /**
     * Reverse-geocodes through the geoportal service, whose ticket comes from the stored
     * configuration. A non-OK reply, a null parse or an exception yields an empty list, because
     * the address is added only as the last step. Otherwise the list holds exactly one address.
     */
    public List<Address> findFromLocationMultispectral(Double latitude, Double longitude) {
        ConfigResponse config = Preferences.getConfigResponse();
        String multiApiKey = config.getMultispectralApiKey();
        // The service takes x as longitude and y as latitude, in that order; Locale.US keeps dot
        // decimals in the %f values.
        String url = String.format(Locale.US, "https://www.geoportal.com.br/xgeocoder/cxinfo.aspx?Ticket=%s&x=%f&y=%f", multiApiKey, longitude, latitude);
        Log.d(TAG, "realizando geocodificação multispectral: " + url.replaceAll("Ticket=[^&]*", "Ticket=***"));

        List<Address> addresses = new ArrayList<>();
        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                Address address = new Address(new Locale("pt", "BR"));
                address.setLatitude(latitude);
                address.setLongitude(longitude);

                String body = request.body();
                Serializer xmlParser = new Persister();
                MultispectralGeocodeServMapa servMapa = xmlParser.read(MultispectralGeocodeServMapa.class, body);
                if (servMapa != null) {
                    // Each INFO element fills fields according to its category, and a later
                    // element of the same category overwrites earlier values. The KmLeve and
                    // KmPesado categories, and unknown ones, are ignored.
                    for (MultispectralGeocodeInfo info : servMapa.infoList) {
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

                    // Name and subtitle are derived from the fields set in the loop, so this step
                    // must come after it.
                    TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(address);
                    address.setFeatureName(taxifoneAddress.computePlaceName());
                    AddressService.setPlaceSubtitle(address, taxifoneAddress.computePlaceSubtitle());

                    addresses.add(address);
                }
            } else {
                return new ArrayList<>();
            }

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return addresses;
    }

    /**
     * Parses a geoportal reply the same way findFromLocationMultispectral does, but passes any
     * parse error on to the caller.
     */
    public MultispectralGeocodeServMapa parseMultispectralGeocodeResult(String body) throws Exception {
        Serializer xmlParser = new Persister();
        return xmlParser.read(MultispectralGeocodeServMapa.class, body);
    }

    /**
     * Maps the SERVMAPA root. strict = false lets unknown elements and attributes pass, and inline
     * = true reads INFO children directly under the root with no wrapper element.
     */
    @Root(name = "SERVMAPA", strict = false)
    public static class MultispectralGeocodeServMapa {
        @ElementList(entry = "INFO", inline = true)
        public List<MultispectralGeocodeInfo> infoList;
    }

    /**
     * One INFO element: Categoria is required, the other attributes are optional and stay null
     * when absent, and the element's text goes into body.
     */
    @Root(strict = false)
    public static class MultispectralGeocodeInfo {
        @Attribute(name = "Categoria")
        public String categoria;

        @Attribute(name = "Bairro", required = false)
        public String bairro;

        @Attribute(name = "CEP", required = false)
        public String cep;

        @Attribute(name = "NroIni", required = false)
        public String nroIni;

        @Attribute(name = "NroFim", required = false)
        public String nroFim;

        @Text
        public String body;

        public static final String CATEGORIA_CIDADE = "Cidade";
        public static final String CATEGORIA_ESTADO = "Estado";
        public static final String CATEGORIA_PAIS = "Pais";
        public static final String CATEGORIA_LOGRADOUROS = "Logradouros";
        public static final String CATEGORIA_KM_LEVE = "KmLeve";
        public static final String CATEGORIA_KM_PESADO = "KmPesado";
    }

    /**
     * Loads the configuration once from Preferences and reuses it for point-of-interest matching.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }
}
