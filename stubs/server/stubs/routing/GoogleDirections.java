package stubs.routing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google's Directions web service (not the real one): GET
 * /maps/api/directions/json?origin=lat,lng&destination=lat,lng[&alternatives=true] answers the
 * routes between the two points. With no road map here, a route runs the great-circle distance
 * times a detour factor at a town driving speed; alternatives add a longer, faster route.
 */
public class GoogleDirections implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        double[] origin = point(query.get("origin"));
        double[] destination = point(query.get("destination"));
        StringBuilder json = new StringBuilder("{\"routes\": [");
        String status;
        if (origin == null || destination == null) {
            status = "INVALID_REQUEST";
        } else {
            double km = kilometres(origin, destination);
            json.append(route(km * 1.3, 30));
            if ("true".equals(query.get("alternatives"))) {
                json.append(", ").append(route(km * 1.5, 45));
            }
            status = "OK";
        }
        json.append("], \"status\": \"").append(status).append("\"}");
        StubServers.send(exchange, 200, json.toString());
    }

    private static String route(double km, double kmPerHour) {
        return String.format(Locale.US, "{\"legs\": [{\"distance\": {\"value\": %d}, \"duration\": {\"value\": %d}}]}",
                Math.round(km * 1000), Math.round(km / kmPerHour * 3600));
    }

    /** "lat,lng" (HERE's "geo!lat,lng" too) as two numbers, or null when it is not that. */
    static double[] point(String text) {
        return StubServers.point(text == null ? null : text.replace("geo!", ""));
    }

    /** The great-circle distance between two points, in km. */
    static double kilometres(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
