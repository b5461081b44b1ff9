package stubs.geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google's Geocoding web service (not the real one), answering from GeoPlaces:
 * GET /maps/api/geocode/json?latlng=lat,lng (reverse), ?address=text (forward) or ?place_id=id,
 * each with key; gives {results: [{address_components, formatted_address, geometry.location,
 * place_id, types}], status}. Without a key it answers REQUEST_DENIED; nothing found, ZERO_RESULTS.
 */
public class GoogleGeocoding implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        // Any non-empty key is accepted in this stub, unlike Google's service, which answers
        // REQUEST_DENIED for a key it does not recognise.
        if (query.getOrDefault("key", "").isEmpty()) {
            StubServers.send(exchange, 200, "application/json",
                    "{\"results\": [], \"status\": \"REQUEST_DENIED\", \"error_message\": \"You must use an API key.\"}");
            return;
        }
        List<GeoPlaces.Address> found = new ArrayList<>();
        if (query.containsKey("latlng")) {
            double[] point = StubServers.point(query.get("latlng"));
            GeoPlaces.Address address = point == null ? null : GeoPlaces.reverse(point[0], point[1]);
            found = address == null ? found : Collections.singletonList(address);
        } else if (query.containsKey("address")) {
            found = GeoPlaces.search(query.get("address"), 10);
        } else if (query.containsKey("place_id")) {
            GeoPlaces.Address address = GeoPlaces.find(query.get("place_id"));
            found = address == null ? found : Collections.singletonList(address);
        } else {
            StubServers.send(exchange, 400, "application/json", "{\"results\": [], \"status\": \"INVALID_REQUEST\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"results\": [");
        for (GeoPlaces.Address address : found) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ").append(result(address));
        }
        json.append("], \"status\": \"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}");
        StubServers.send(exchange, 200, "application/json", json.toString());
    }

    private static String result(GeoPlaces.Address address) {
        GeoPlaces.Street street = address.street;
        StringBuilder components = new StringBuilder("[");
        if (address.number != null) {
            components.append(component(address.number, address.number, "street_number")).append(", ");
        }
        components.append(component(street.name, street.name, "route")).append(", ")
                .append(component(street.district, street.district, "sublocality_level_1\", \"sublocality\", \"political")).append(", ")
                .append(component(street.city, street.city, "administrative_area_level_2\", \"political")).append(", ")
                .append(component(street.state, street.stateCode, "administrative_area_level_1\", \"political")).append(", ")
                .append(component("Brasil", "BR", "country\", \"political")).append(", ")
                .append(component(street.postalCode, street.postalCode, "postal_code")).append("]");
        // Geometry here holds only location, unlike Google's results, whose geometry also carries
        // location_type and viewport.
        return String.format(Locale.US, "{\"address_components\": %s, \"formatted_address\": %s, "
                        + "\"geometry\": {\"location\": {\"lat\": %.6f, \"lng\": %.6f}}, \"place_id\": %s, \"types\": [\"%s\"]}",
                components, StubServers.quote(address.label()), address.lat, address.lng, StubServers.quote(address.id()),
                address.number == null ? "route" : "street_address");
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\": " + StubServers.quote(longName) + ", \"short_name\": " + StubServers.quote(shortName)
                + ", \"types\": [\"" + types + "\"]}";
    }
}
