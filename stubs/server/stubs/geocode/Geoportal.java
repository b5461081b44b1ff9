package stubs.geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.StubServers;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the geoportal (Multispectral) reverse geocoder (not the real one), answering from
 * GeoPlaces: GET /xgeocoder/cxinfo.aspx?Ticket&x=lng&y=lat gives
 * {@code <SERVMAPA><INFO Categoria="Logradouros" Bairro CEP NroIni NroFim>street</INFO>} and INFO
 * elements of the city, state and country. Without a ticket, or with coordinates it cannot read,
 * it answers an ERRO element; far from every street, an empty SERVMAPA.
 */
public class Geoportal implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        GeoPlaces.Address address = null;
        String error = null;
        if (query.getOrDefault("Ticket", "").isEmpty()) {
            error = "Ticket inválido";
        } else {
            try {
                address = GeoPlaces.reverse(Double.parseDouble(query.get("y")), Double.parseDouble(query.get("x")));
            } catch (RuntimeException e) {
                error = "Coordenadas inválidas";
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SERVMAPA>");
        if (error != null) {
            xml.append("<ERRO>").append(error).append("</ERRO>");
        } else if (address != null) {
            GeoPlaces.Street street = address.street;
            int number = Integer.parseInt(address.number);
            int blockStart = number - number % 100;
            xml.append("<INFO Categoria=\"Logradouros\" Bairro=\"").append(street.district).append("\" CEP=\"")
                    .append(street.postalCode).append("\" NroIni=\"").append(Math.max(blockStart, street.first))
                    .append("\" NroFim=\"").append(Math.min(blockStart + 99, street.last)).append("\">")
                    .append(street.name).append("</INFO>")
                    .append("<INFO Categoria=\"Cidade\">").append(street.city).append("</INFO>")
                    .append("<INFO Categoria=\"Estado\">").append(street.stateCode).append("</INFO>")
                    .append("<INFO Categoria=\"Pais\">Brasil</INFO>");
        }
        StubServers.send(exchange, 200, "text/xml", xml.append("</SERVMAPA>").toString());
    }
}
