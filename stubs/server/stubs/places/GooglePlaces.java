package stubs.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google's Places web service (not the real one), answering from PlaceList:
 * GET /maps/api/place/autocomplete/json?key&input[&location=lat,lng] gives the matching
 * predictions (place_id, description, structured_formatting), nearest to location first;
 * GET /maps/api/place/details/json?key&placeid gives the place (address_components,
 * formatted_address, geometry, name, types, vicinity). Without a key it answers REQUEST_DENIED.
 */
public class GooglePlaces implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String path = exchange.getRequestURI().getPath();
        // Any non-empty key is accepted here, unlike Google, which rejects keys that are not
        // valid. As with Google, the refusal is still sent with HTTP 200 and REQUEST_DENIED in the
        // body.
        if (query.getOrDefault("key", "").isEmpty()) {
            StubServers.send(exchange, 200, "{\"status\": \"REQUEST_DENIED\", \"error_message\": \"The provided API key is invalid.\"}");
        } else if (path.endsWith("/autocomplete/json")) {
            // Predictions come only from PlaceList's fixed places. The location only sorts them by
            // distance, while Google uses it to bias a search over its own data.
            List<PlaceList.Place> places = PlaceList.search(query.get("input"), StubServers.point(String.valueOf(query.get("location"))), 5);
            StringBuilder json = new StringBuilder("{\"predictions\": [");
            for (PlaceList.Place place : places) {
                String secondary = secondaryText(place);
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ")
                        .append("{\"place_id\": ").append(StubServers.quote(place.id))
                        .append(", \"description\": ").append(StubServers.quote(place.name + ", " + secondary))
                        .append(", \"structured_formatting\": {\"main_text\": ").append(StubServers.quote(place.name))
                        .append(", \"secondary_text\": ").append(StubServers.quote(secondary))
                        .append("}, \"types\": ").append(types(place)).append("}");
            }
            json.append("], \"status\": \"").append(places.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}");
            StubServers.send(exchange, 200, json.toString());
        } else if (path.endsWith("/details/json")) {
            PlaceList.Place place = PlaceList.find(query.get("placeid"));
            if (place == null) {
                StubServers.send(exchange, 200, "{\"status\": \"NOT_FOUND\"}");
            } else {
                StubServers.send(exchange, 200, "{\"result\": " + details(place) + ", \"status\": \"OK\"}");
            }
        } else {
            StubServers.send(exchange, 404, "{\"status\": \"INVALID_REQUEST\"}");
        }
    }

    private static String secondaryText(PlaceList.Place place) {
        return (place.isStreet() || "street_address".equals(place.googleType) ? "" : place.streetLine() + " - ")
                + place.areaLine() + ", Brasil";
    }

    private static String types(PlaceList.Place place) {
        return place.isStreet() || "street_address".equals(place.googleType)
                ? "[\"" + place.googleType + "\", \"geocode\"]"
                : "[\"" + place.googleType + "\", \"point_of_interest\", \"establishment\"]";
    }

    private static String details(PlaceList.Place place) {
        StringBuilder components = new StringBuilder("[");
        if (place.number != null && place.number.matches("\\d+")) {
            components.append(component(place.number, place.number, "street_number")).append(", ");
        }
        components.append(component(place.street, place.street, "route")).append(", ")
                .append(component(place.district, place.district, "sublocality_level_1\", \"sublocality\", \"political")).append(", ")
                .append(component(place.city, place.city, "administrative_area_level_2\", \"political")).append(", ")
                .append(component(place.state, place.stateCode, "administrative_area_level_1\", \"political")).append(", ")
                .append(component("Brasil", "BR", "country\", \"political")).append(", ")
                .append(component(place.postalCode, place.postalCode, "postal_code")).append("]");
        return String.format(Locale.US, "{\"address_components\": %s, \"formatted_address\": %s, "
                        + "\"geometry\": {\"location\": {\"lat\": %.6f, \"lng\": %.6f}}, \"name\": %s, \"place_id\": %s, "
                        + "\"types\": %s, \"vicinity\": %s}",
                components, StubServers.quote(place.streetLine() + " - " + place.areaLine() + ", " + place.postalCode + ", Brasil"),
                place.lat, place.lng, StubServers.quote(place.name), StubServers.quote(place.id), types(place),
                StubServers.quote(place.streetLine() + ", " + place.city));
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\": " + StubServers.quote(longName) + ", \"short_name\": " + StubServers.quote(shortName)
                + ", \"types\": [\"" + types + "\"]}";
    }
}
