package stubs;

import com.sun.net.httpserver.HttpHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-ins for the outside services the app reaches (see README, "Stand-ins"). Not the real
 * services: small servers on this machine that do the work from what they are sent.
 * Each outside host name the app calls maps to the handler that answers for it (HTTPS on 443 and
 * HTTP on 80 of 127.0.0.1, chosen by the Host header); stubs/hosts maps the same names to
 * 127.0.0.1 for the JVM. The app server's stand-in answers on the ports in PORTS.
 */
public final class StandIns {

    public static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();
    public static final Map<Integer, HttpHandler> PORTS = new LinkedHashMap<>();

    static {
        // one line a stand-in: HOSTS.put("host.name", handler) or PORTS.put(port, handler)
        HOSTS.put("config.taxi-client.example", new stubs.config.CompanyProperties());
        HOSTS.put("maps.googleapis.com/maps/api/directions", new stubs.routing.GoogleDirections());
        HOSTS.put("route.api.here.com", new stubs.routing.HereRouting());
        HOSTS.put("maps.googleapis.com/maps/api/place", new stubs.places.GooglePlaces());
        HOSTS.put("places.api.here.com", new stubs.places.HerePlaces());
        HOSTS.put("api.foursquare.com", new stubs.places.Foursquare());
        HOSTS.put("api.ipag.com.br", new stubs.ipag.IpagCardTokens());
        HOSTS.put("api.paypal.com", new stubs.paypal.PaypalApi());
        HOSTS.put("api.sandbox.paypal.com", HOSTS.get("api.paypal.com"));
        HOSTS.put("maps.googleapis.com/maps/api/geocode", new stubs.geocode.GoogleGeocoding());
        HOSTS.put("reverse.geocoder.api.here.com", new stubs.geocode.HereGeocoder());
        HOSTS.put("geocoder.api.here.com", HOSTS.get("reverse.geocoder.api.here.com"));
        HOSTS.put("www.geoportal.com.br", new stubs.geocode.Geoportal());
        PORTS.put(8887, new stubs.appserver.AppServer());
        PORTS.put(8759, PORTS.get(8887));
        HOSTS.put("clientportal.example", new stubs.clientportal.ClientPortal((stubs.appserver.AppServer) PORTS.get(8887)));
    }

    private StandIns() {
    }
}
