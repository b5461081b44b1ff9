package stubs.places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Foursquare's venue search v2 (not the real one), answering from PlaceList's venues:
 * GET /v2/venues/search?v&client_id&client_secret&ll=lat,lng[&categoryId=a,b][&query][&radius]
 * [&limit] gives the venues within radius (50 km unless given) of ll, of one of the categories and
 * matching the query when given, nearest first (response.venues[]: name, location{address, lat,
 * lng, state, city, distance}, categories[]). Without client_id and client_secret it refuses with
 * 400 invalid_auth, and without ll with 400 param_error.
 */
public class Foursquare implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        double[] near = StubServers.point(String.valueOf(query.get("ll")));
        // Any non-empty client_id and client_secret are accepted here, unlike Foursquare, which
        // checks them against a registered app.
        if (query.getOrDefault("client_id", "").isEmpty() || query.getOrDefault("client_secret", "").isEmpty()) {
            StubServers.send(exchange, 400, "{\"meta\": {\"code\": 400, \"errorType\": \"invalid_auth\", "
                    + "\"errorDetail\": \"Missing access credentials.\"}, \"response\": {}}");
            return;
        } else if (near == null) {
            StubServers.send(exchange, 400, "{\"meta\": {\"code\": 400, \"errorType\": \"param_error\", "
                    + "\"errorDetail\": \"Must provide parameter ll\"}, \"response\": {}}");
            return;
        }
        List<String> categories = query.containsKey("categoryId")
                ? Arrays.asList(query.get("categoryId").split("[,|]")) : null;
        double radius = query.containsKey("radius") ? Double.parseDouble(query.get("radius")) : 50000;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 30;
        List<PlaceList.Place> venues = new ArrayList<>();
        // Only PlaceList's fixed places are searched, not Foursquare's own venue data.
        for (PlaceList.Place place : query.containsKey("query")
                ? PlaceList.search(query.get("query"), near, Integer.MAX_VALUE) : PlaceList.PLACES) {
            if (!place.isStreet() && place.metresFrom(near) <= radius
                    && (categories == null || place.foursquareCategories.stream().anyMatch(categories::contains))) {
                venues.add(place);
            }
        }
        venues.sort((a, b) -> Double.compare(a.metresFrom(near), b.metresFrom(near)));
        StringBuilder json = new StringBuilder("{\"meta\": {\"code\": 200}, \"response\": {\"venues\": [");
        for (PlaceList.Place place : venues.subList(0, Math.min(limit, venues.size()))) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ")
                    .append(String.format(Locale.US, "{\"id\": %s, \"name\": %s, \"location\": {\"address\": %s, "
                                    + "\"lat\": %.6f, \"lng\": %.6f, \"distance\": %d, \"postalCode\": %s, \"city\": %s, "
                                    + "\"state\": %s, \"country\": \"Brasil\", \"cc\": \"BR\"}, \"categories\": [{\"id\": %s}]}",
                            StubServers.quote(place.id), StubServers.quote(place.name), StubServers.quote(place.streetLine()),
                            place.lat, place.lng, Math.round(place.metresFrom(near)), StubServers.quote(place.postalCode),
                            StubServers.quote(place.city), StubServers.quote(place.stateCode),
                            StubServers.quote(place.foursquareCategories.get(0))));
        }
        StubServers.send(exchange, 200, json.append("]}}").toString());
    }
}
