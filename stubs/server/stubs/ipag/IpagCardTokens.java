package stubs.ipag;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for iPag's card tokens (not the real service): POST /service/resources/card_tokens with
 * HTTP Basic authentication (the merchant's id and key) and {card, holder}. iPag is a payment
 * service: this stand-in answers as for a merchant that has not paid for it (403), so the app's
 * error path runs. Only a test may set {@link #paid}; then a well-formed card gets a token
 * (201 {token, attributes.card.last4 ...}) and a malformed one 422.
 */
public class IpagCardTokens implements HttpHandler {

    /** Set by tests alone. */
    public static volatile boolean paid;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Any non-empty merchant id and key get past the credential check, unlike iPag, which
        // checks them against the merchant's account.
        String[] credentials = basic(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().equals("/service/resources/card_tokens")) {
            send(exchange, 404, error("Recurso não encontrado."));
        } else if (credentials == null || credentials[0].isEmpty() || credentials[1].isEmpty()) {
            send(exchange, 401, error("Credenciais inválidas."));
        } else if (!paid) {
            send(exchange, 403, error("Serviço não contratado para esta conta."));
        } else {
            JsonObject card;
            try {
                card = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("card");
            } catch (RuntimeException e) {
                card = null;
            }
            String number = card == null ? "" : text(card, "number");
            if (!luhn(number) || !text(card, "expiryMonth").matches("0[1-9]|1[0-2]")
                    || !text(card, "expiryYear").matches("\\d{4}") || !text(card, "cvv").matches("\\d{3,4}")
                    || text(card, "holderName").trim().isEmpty()) {
                send(exchange, 422, error("Dados do cartão inválidos."));
                return;
            }
            JsonObject attributes = new JsonObject();
            JsonObject tokenCard = new JsonObject();
            tokenCard.addProperty("holder", text(card, "holderName"));
            tokenCard.addProperty("last4", number.substring(number.length() - 4));
            tokenCard.addProperty("expiry_month", text(card, "expiryMonth"));
            tokenCard.addProperty("expiry_year", text(card, "expiryYear"));
            attributes.add("card", tokenCard);
            JsonObject reply = new JsonObject();
            // The token is a fresh random UUID that is not stored, so unlike an iPag token it
            // cannot be looked up or charged later.
            reply.addProperty("token", UUID.randomUUID().toString());
            reply.add("attributes", attributes);
            send(exchange, 201, reply);
        }
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    /** The card number's check digit (Luhn), 12 to 19 digits. */
    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
