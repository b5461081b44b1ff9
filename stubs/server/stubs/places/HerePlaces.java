package stubs.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for HERE's places service v1 (not the real one), answering from PlaceList:
 * GET /places/v1/autosuggest?app_id&app_code&q[&at=lat,lng][&size] gives results[] (title,
 * vicinity with "<br/>" breaks, position, category, href), nearest to at first; the href,
 * GET /places/v1/places/{id}?app_id&app_code, gives the place (name, location{position,
 * address}, categories[]): a street without a house number is a "street-square", a numbered
 * address a "building". Without app_id and app_code it refuses (401).
 */
public class HerePlaces implements HttpHandler {

    private static final String PLACES = "/places/v1/places/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String path = exchange.getRequestURI().getPath();
        String credentials = "app_id=" + query.get("app_id") + "&app_code=" + query.get("app_code");
        // Any non-empty app_id and app_code are accepted here, unlike HERE, which checks the pair.
        if (query.getOrDefault("app_id", "").isEmpty() || query.getOrDefault("app_code", "").isEmpty()) {
            StubServers.send(exchange, 401, "{\"status\": 401, \"message\": \"Invalid app_id app_code combination\"}");
        } else if (path.endsWith("/autosuggest")) {
            int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : 10;
            // Suggestions come only from PlaceList's fixed places, not from HERE's own place data.
            List<PlaceList.Place> places = PlaceList.search(query.get("q"), StubServers.point(String.valueOf(query.get("at"))), size);
            StringBuilder json = new StringBuilder("{\"results\": [");
            for (PlaceList.Place place : places) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ")
                        .append(String.format(Locale.US, "{\"title\": %s, \"vicinity\": %s, \"position\": [%.6f, %.6f], "
                                        + "\"category\": %s, \"href\": %s, \"type\": \"urn:nlp-types:place\", \"resultType\": %s}",
                                StubServers.quote(place.name), StubServers.quote(vicinity(place)), place.lat, place.lng,
                                StubServers.quote(place.hereCategory),
                                StubServers.quote("https://places.api.here.com" + PLACES + place.id + "?" + credentials),
                                StubServers.quote(place.number == null || "building".equals(place.hereCategory) ? "address" : "place")));
            }
            StubServers.send(exchange, 200, json.append("]}").toString());
        } else if (path.startsWith(PLACES) && PlaceList.find(path.substring(PLACES.length())) != null) {
            PlaceList.Place place = PlaceList.find(path.substring(PLACES.length()));
            String house = place.number != null && place.number.matches("\\d+") ? StubServers.quote(place.number) : "null";
            StubServers.send(exchange, 200, String.format(Locale.US, "{\"name\": %s, \"placeId\": %s, \"location\": "
                            + "{\"position\": [%.6f, %.6f], \"address\": {\"text\": %s, \"house\": %s, \"street\": %s, "
                            + "\"postalCode\": %s, \"district\": %s, \"city\": %s, \"county\": %s, \"stateCode\": %s, "
                            + "\"country\": \"Brasil\", \"countryCode\": \"BRA\"}}, \"categories\": [{\"id\": %s}]}",
                    StubServers.quote(place.name), StubServers.quote(place.id), place.lat, place.lng,
                    StubServers.quote(vicinity(place)), house, StubServers.quote(place.street),
                    StubServers.quote(place.postalCode), StubServers.quote(place.district), StubServers.quote(place.city),
                    StubServers.quote(place.state), StubServers.quote(place.stateCode), StubServers.quote(place.hereCategory)));
        } else {
            StubServers.send(exchange, 404, "{\"status\": 404, \"message\": \"Not found\"}");
        }
    }

    private static String vicinity(PlaceList.Place place) {
        return place.streetLine() + "<br/>" + place.areaLine();
    }
}
