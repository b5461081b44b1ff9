package stubs.routing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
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
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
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
        send(exchange, json.toString());
    }

    private static String route(double km, double kmPerHour) {
        return String.format(Locale.US, "{\"legs\": [{\"distance\": {\"value\": %d}, \"duration\": {\"value\": %d}}]}",
                Math.round(km * 1000), Math.round(km / kmPerHour * 3600));
    }

    /** "lat,lng" as two numbers, or null when it is not that. */
    static double[] point(String text) {
        try {
            String[] parts = text.replace("geo!", "").split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The great-circle distance between two points, in km. */
    static double kilometres(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    map.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, json);
    }
}
