package stubs.clientportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.appserver.AppServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the client portal (not the real one): GET
 * /portal/usuarioDeTaxi/recuperarSenha?codigoDeEmpresa=CODE&amp;email=EMAIL answers JSON
 * {"sucesso": true} when the app server's stand-in knows a user with that e-mail, after putting a
 * password-reset mail for it in SENT_MAILS, and {"sucesso": false} otherwise.
 */
public class ClientPortal implements HttpHandler {

    /** The reset mails sent, one "company code:e-mail" each. */
    public static final List<String> SENT_MAILS = Collections.synchronizedList(new ArrayList<>());

    private final AppServer appServer;

    public ClientPortal(AppServer appServer) {
        this.appServer = appServer;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!exchange.getRequestURI().getPath().equals("/portal/usuarioDeTaxi/recuperarSenha")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String email = query.get("email");
        boolean known = email != null && appServer.knowsEmail(email);
        if (known) {
            SENT_MAILS.add(query.get("codigoDeEmpresa") + ":" + email);
        }
        byte[] body = ("{\"sucesso\": " + known + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
