package stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Stand-in for the companies' settings host (not the real one): GET
 * /config/company_CODE.properties, with HTTP Basic authentication, answers the file of that
 * name under stubs/config, or 404 when the company has none.
 */
public class CompanyProperties implements HttpHandler {

    private static final String USER = "CONFIG_USER";
    private static final String PASSWORD = "CONFIG_PASSWORD";
    private static final Path FOLDER = Paths.get("stubs", "config");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        Path file = FOLDER.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"config\"");
            exchange.sendResponseHeaders(401, -1);
        } else if (!"GET".equals(exchange.getRequestMethod())
                || !path.matches("/config/company_\\w+\\.properties") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
