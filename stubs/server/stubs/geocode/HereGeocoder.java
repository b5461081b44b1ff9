/*
 * Any non-empty app_id and app_code are accepted here, unlike HERE, which rejects credentials it
 * did not issue; results come only from GeoPlaces, not from HERE's own address data.
 */
package stubs.geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for HERE's Geocoder API 6.2 (not the real one), answering from GeoPlaces:
 * GET /6.2/reversegeocode.json?prox=lat,lng[,radius]&mode=retrieveAddresses&maxresults (reverse) and
 * GET /6.2/geocode.json?searchtext&maxresults (forward), each with app_id and app_code; gives
 * {Response: {View: [{Result: [{Location: {DisplayPosition, Address}}]}]}}, View empty when
 * nothing is found. Without app_id or app_code it answers 401.
 */
public class HereGeocoder implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String path = exchange.getRequestURI().getPath();
        if (query.getOrDefault("app_id", "").isEmpty() || query.getOrDefault("app_code", "").isEmpty()) {
            StubServers.send(exchange, 401, "application/json",
                    "{\"_type\": \"ns2:Error\", \"_subtype\": \"InvalidCredentials\", \"Details\": \"invalid credentials\"}");
            return;
        }
        int max = Integer.parseInt(query.getOrDefault("maxresults", "10").replaceAll("\\D", "0"));
        List<GeoPlaces.Address> found = new ArrayList<>();
        if (path.endsWith("/reversegeocode.json")) {
            double[] point = StubServers.point(String.valueOf(query.get("prox")));
            GeoPlaces.Address address = point == null ? null : GeoPlaces.reverse(point[0], point[1]);
            if (address != null) {
                found.add(address);
            }
        } else if (path.endsWith("/geocode.json")) {
            found = GeoPlaces.search(query.get("searchtext"), max);
        } else {
            StubServers.send(exchange, 404, "application/json", "{\"_type\": \"ns2:Error\", \"_subtype\": \"NotFound\"}");
            return;
        }
        StringBuilder results = new StringBuilder();
        for (GeoPlaces.Address address : found.subList(0, Math.min(max, found.size()))) {
            results.append(results.length() == 0 ? "" : ", ").append(result(address));
        }
        String view = results.length() == 0 ? "" : "{\"_type\": \"SearchResultsViewType\", \"ViewId\": 0, \"Result\": [" + results + "]}";
        StubServers.send(exchange, 200, "application/json", "{\"Response\": {\"View\": [" + view + "]}}");
    }

    private static String result(GeoPlaces.Address address) {
        GeoPlaces.Street street = address.street;
        // Every result gets Relevance 1.0 and Country BRA, where HERE scores each match and gives
        // each address its own country.
        return String.format(Locale.US, "{\"Relevance\": 1.0, \"MatchLevel\": \"%s\", \"Location\": {\"LocationId\": %s, "
                        + "\"LocationType\": \"point\", \"DisplayPosition\": {\"Latitude\": %.6f, \"Longitude\": %.6f}, "
                        + "\"Address\": {\"Label\": %s, \"Country\": \"BRA\", \"State\": %s, \"County\": %s, \"City\": %s, "
                        + "\"District\": %s, \"Street\": %s, \"HouseNumber\": %s, \"PostalCode\": %s, \"AdditionalData\": "
                        + "[{\"value\": \"Brasil\", \"key\": \"CountryName\"}, {\"value\": %s, \"key\": \"StateName\"}]}}}",
                address.number == null ? "street" : "houseNumber", StubServers.quote(address.id()), address.lat, address.lng,
                StubServers.quote(address.label()), StubServers.quote(street.stateCode), StubServers.quote(street.city),
                StubServers.quote(street.city), StubServers.quote(street.district), StubServers.quote(street.name),
                StubServers.quote(address.number), StubServers.quote(street.postalCode), StubServers.quote(street.state));
    }
}
