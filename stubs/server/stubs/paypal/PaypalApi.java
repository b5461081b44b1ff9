package stubs.paypal;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for PayPal's REST API, live and sandbox (not the real service): POST /v1/... with a
 * Bearer token and a JSON body. PayPal is a billing service: this stand-in answers every
 * well-formed request as for a merchant that has not paid (403 PERMISSION_DENIED), so the app's
 * refusal path runs; no token 401, a body that is not JSON 400, another method or path 404.
 */
public class PaypalApi implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().startsWith("/v1/")) {
            send(exchange, 404, "RESOURCE_NOT_FOUND", "The requested resource was not found.");
        } else if (authorization == null || !authorization.matches("Bearer \\S+") || authorization.equals("Bearer null")) {
            send(exchange, 401, "AUTHENTICATION_FAILURE", "Authentication failed due to invalid authentication credentials.");
        } else if (!json(exchange)) {
            send(exchange, 400, "MALFORMED_REQUEST", "The request is not well-formed JSON.");
        } else {
            send(exchange, 403, "PERMISSION_DENIED", "The merchant account is not enabled for this service.");
        }
    }

    private static boolean json(HttpExchange exchange) {
        try {
            return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int status, String name, String message) throws IOException {
        byte[] body = ("{\"name\": \"" + name + "\", \"message\": \"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
