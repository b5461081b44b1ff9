package stubs.routing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for HERE's routing service 7.2 (not the real one): GET
 * /routing/7.2/calculateroute.json?app_id&app_code&waypoint0=geo!lat,lng&waypoint1=geo!lat,lng
 * &mode=shortest|fastest;car;... answers one route's summary (distance in m, travelTime in s).
 * With no road map here, the shortest mode runs the great-circle distance times a small detour
 * at town speed, the fastest a longer detour at a higher speed. Without app_id and app_code it
 * refuses (401), and a bad waypoint gets 400.
 */
public class HereRouting implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        double[] from = GoogleDirections.point(query.get("waypoint0"));
        double[] to = GoogleDirections.point(query.get("waypoint1"));
        if (query.getOrDefault("app_id", "").isEmpty() || query.getOrDefault("app_code", "").isEmpty()) {
            StubServers.send(exchange, 401, "{\"type\": \"PermissionError\", \"subtype\": \"InvalidCredentials\"}");
        } else if (from == null || to == null) {
            StubServers.send(exchange, 400, "{\"type\": \"ApplicationError\", \"subtype\": \"InvalidInputData\"}");
        } else {
            boolean shortest = String.valueOf(query.get("mode")).startsWith("shortest");
            double km = GoogleDirections.kilometres(from, to) * (shortest ? 1.25 : 1.4);
            double kmPerHour = shortest ? 25 : 40;
            StubServers.send(exchange, 200, String.format(Locale.US,
                    "{\"response\": {\"route\": [{\"summary\": {\"distance\": %d, \"travelTime\": %d}}]}}",
                    Math.round(km * 1000), Math.round(km / kmPerHour * 3600)));
        }
    }
}
