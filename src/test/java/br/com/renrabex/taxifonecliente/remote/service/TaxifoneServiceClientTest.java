/*
 * Integration tests of TaxifoneServiceClient, built by TaxifoneServiceClientFactory, against
 * StubServers started once for the class, plus parsing checks of ConfigResponse and Coordinate.
 * Calls are made either synchronously or through an OriginalServiceResultHandler, whose reply
 * await collects by sleeping and idling the main looper. Sign-up issues a PIN that must be
 * validated before login succeeds. A called ride moves from open to forwarded as time passes, at a
 * pace set by a system property before the servers start.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;

import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.Coordinate;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;

import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import stubs.StubServers;

/**
 * The app server's calls through the app's own client and request (hosts from the properties
 * file) against the app server's stand-in, and the parsing rules of its replies.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxifoneServiceClientTest {

    @BeforeClass
    public static void startServers() {
        // Each ride step is set to 3 seconds before startAll, so the ride test sees a change after
        // a short sleep.
        System.setProperty("appserver.stepMillis", "3000");
        StubServers.startAll();
    }

    @AfterClass
    public static void restoreRideSteps() {
        // Clears the property so it does not carry over to other test classes in the same JVM.
        System.clearProperty("appserver.stepMillis");
    }

    /**
     * The password is hashed with AuthenticationService.createPasswordHash before it is set, and
     * the name is fixed.
     */
    private static LoginRequest account(String email, String mobile, String password) {
        LoginRequest request = new LoginRequest();
        request.setAction(LoginRequest.ACTION_LOGIN);
        request.setEmail(email);
        request.setMobile(mobile);
        request.setName("Cliente Teste");
        request.setPassword(AuthenticationService.createPasswordHash(password));
        return request;
    }

    /**
     * Turns a callback call into a return value: onSucess stores the reply and onFailure a
     * "failure: " string. The loop waits up to 200 × 50 ms = 10 seconds, idling the main looper
     * each time so callbacks posted there run. On timeout it returns null.
     */
    private static Object await(java.util.function.Consumer<OriginalServiceResultHandler> call) throws Exception {
        Object[] result = new Object[1];
        call.accept(new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object o) {
                result[0] = o;
            }

            @Override
            public void onFailure(String response) {
                result[0] = "failure: " + response;
            }
        });
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void signUpIssuesAPinThatMustBeValidatedBeforeLogin() throws Exception {
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        LoginRequest registry = account("nova@email.example", "14911112222", "segredo");
        registry.setAction(LoginRequest.ACTION_REGISTRY);
        // Registration succeeds and returns a 4-character PIN.
        LoginResponse registered = (LoginResponse) await(handler -> client.login(registry, handler));
        assertTrue(registered.isStatusSuccess());
        assertEquals(4, registered.getPin().length());

        LoginRequest login = account("nova@email.example", null, "segredo");
        // Before pinValidated, login with the right password reports the PIN as not validated.
        // Afterwards it succeeds and returns the mobile given at sign-up, though this login sent
        // none.
        assertTrue(client.loginSync(login).isStatusPinNotValidated());
        assertTrue(client.pinValidated(login.getEmail(), login.getPassword()).isStatusSuccess());
        LoginResponse loggedIn = client.loginSync(login);
        assertTrue(loggedIn.isStatusSuccess());
        assertEquals("14911112222", loggedIn.getMobile());

        // A wrong password fails and carries an error message.
        LoginResponse wrong = client.loginSync(account("nova@email.example", null, "outra"));
        assertFalse(wrong.isStatusSuccess());
        assertNotNull(wrong.getError());
    }

    @Test
    public void rideIsCalledAfterItsQuestionAndMovesThroughItsStates() throws Exception {
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        // a user of its own, so that no other test's ride is in progress for it
        LoginRequest user = account("corrida@email.example", "14977778888", "senha123");
        user.setAction(LoginRequest.ACTION_REGISTRY);
        // Registers and validates a fresh user synchronously, then switches the action back to
        // login for the calls below.
        assertTrue(client.loginSync(user).isStatusSuccess());
        assertTrue(client.pinValidated(user.getEmail(), user.getPassword()).isStatusSuccess());
        user.setAction(LoginRequest.ACTION_LOGIN);
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.setMobile(user.getMobile());
        // The config lists two car types and no ride in progress, and is stored in Preferences
        // before the ride is called.
        ConfigResponse config = client.configSync(configRequest);
        assertEquals(Arrays.asList("Comum", "Executivo"), config.getCarTypeList());
        assertFalse(config.isTemPedidoEmAndamento());
        Preferences.setConfigResponse(config);

        Address origin = new Address(Locale.US);
        origin.setLatitude(-22.2139);
        origin.setLongitude(-49.9458);
        origin.setThoroughfare("Rua Exemplo");
        Address destination = new Address(Locale.US);
        destination.setLatitude(-22.2300);
        destination.setLongitude(-49.9300);
        CallTaxiRequest request = new CallTaxiRequest();
        // A first call with false comes back as a question flagged for a forced call; repeating it
        // with true sends the ride.
        CallTaxiResponse question = client.call(request, origin, destination, user, false);
        assertEquals(CallTaxiResponse.STATUS_QUESTION, question.getStatus());
        assertTrue(question.isForceCall());
        CallTaxiResponse sent = client.call(request, origin, destination, user, true);
        assertEquals(CallTaxiResponse.STATUS_SUCCESS, sent.getStatus());

        // Right after sending, the ride is open and no taxi position is known yet.
        TaxiStatusResponse open = client.callStatus(sent.getCode(), user);
        assertEquals(TaxiStatusResponse.RIDE_STATUS_OPEN, open.getRideStatus());
        assertNull(open.getTaxiCoordinate());
        // currentStatus answers "1" for this mobile while the ride is in progress.
        assertEquals("1", client.currentStatus(new CurrentStatusRequest(null, null, user.getMobile())).getTemPedidoEmAndamento());

        // 3.2 s passes the 3-second step. A second reading 300 ms later must be forwarded, with
        // the taxi nearer the passenger than in the first.
        Thread.sleep(3200);
        TaxiStatusResponse first = client.callStatus(sent.getCode(), user);
        Thread.sleep(300);
        TaxiStatusResponse later = client.callStatus(sent.getCode(), user);
        assertEquals(TaxiStatusResponse.RIDE_STATUS_FORWARDED, later.getRideStatus());
        // Nearness is compared in plain degrees, which is enough to tell nearer from farther.
        double before = distance(first.getTaxiCoordinate(), open.getPassengerCoordinate());
        assertTrue(distance(later.getTaxiCoordinate(), open.getPassengerCoordinate()) < before);

        TaxiAgendaRequest historyRequest = new TaxiAgendaRequest();
        historyRequest.setMobile(user.getMobile());
        // The first history entry is the ride just sent, and its status code joins the ride status
        // and the code with " - ".
        TaxiAgendaResponse history = (TaxiAgendaResponse) await(handler -> client.history(historyRequest, handler));
        AgendaItem item = history.getAgendaItems().get(0);
        assertEquals(sent.getCode(), item.getCode());
        assertEquals(later.getRideStatus() + " - " + sent.getCode(), item.getStatusCode());
        GenericRequest query = new GenericRequest();
        query.put("code", sent.getCode());
        // rideStatus looks the ride up by code and returns its origin street and a final price
        // below the listed price.
        AgendaItem ride = client.rideStatus(query);
        assertEquals("Rua Exemplo", ride.getFullAddress());
        assertTrue(ride.getFinalPrice() < ride.getPrice());
    }

    @Test
    public void callStatusIsAskedBeforeAnyConfigIsStored() {
        // No config is stored at this point, and callStatus must still return a reply.
        assertNull(Preferences.getConfigResponse());
        assertNotNull(TaxifoneServiceClientFactory.create().callStatus("1", account("cliente@email.example", "14955556666", "senha123")));
    }

    @Test
    public void routePricesEachCarTypeFromTheFare() {
        Address origin = new Address(Locale.US);
        origin.setLatitude(-22.2139);
        origin.setLongitude(-49.9458);
        // The distance of 5.0 passed in comes back as the route's distance, and both car types are
        // priced.
        RouteData route = TaxifoneServiceClientFactory.create().route(origin, new LatLng(-22.2300, -49.9300),
                new Date(), null, 5.0, 12, account("cliente@email.example", "14955556666", "senha123"));
        assertEquals(5.0, route.getRoute().getDistanceInKm(), 0.001);
        assertEquals(2, route.getCarTypes().size());
        double comum = route.getCarTypes().get(0).getPrice().getValues("particular").get(0).getPrice().doubleValue();
        double executivo = route.getCarTypes().get(1).getPrice().getValues("particular").get(0).getPrice().doubleValue();
        // Comum must exceed 4.5 + 5 × 2.7 = 18.0, and executivo must exceed comum.
        assertTrue(comum > 4.5 + 5 * 2.7 && executivo > comum);
    }

    /**
     * Euclidean distance in degrees, not metres, used only to compare two distances.
     */
    private static double distance(Coordinate a, Coordinate b) {
        return Math.hypot(a.getLatitude() - b.getLatitude(), a.getLongitude() - b.getLongitude());
    }

    @Test
    public void configListsAndEmbeddedJsonAreRead() throws Exception {
        // Strict reading, so every element here must map onto a ConfigResponse field.
        ConfigResponse config = new Persister().read(ConfigResponse.class, "<response><status>1</status>"
                + "<driver_language>|Inglês|Espanhol</driver_language><maxpassageiros>3</maxpassageiros>"
                + "<maxbagagens>0</maxbagagens><foursquare_client_id>A,B</foursquare_client_id>"
                + "<foursquare_client_secret>a,b</foursquare_client_secret><geocode_key_here>i:c,j:d</geocode_key_here>"
                + "<points>[{\"name\": \"P\", \"lat\": -23.5, \"lng\": -46.6}]</points><radar_timer></radar_timer>"
                + "<QtdePedidosAgendados>2</QtdePedidosAgendados><TemPedidoEmAndamento>1</TemPedidoEmAndamento></response>");
        // The leading "|" yields an empty first entry.
        assertEquals(Arrays.asList("", "Inglês", "Espanhol"), config.getDriverLanguageList());
        // A maximum of 3 passengers expands to the choices 1, 2 and 3.
        assertEquals(Arrays.asList("1", "2", "3"), config.getMaxpassageirosList());
        // A maximum of 0 bags hides the bag count.
        assertFalse(config.showQtdeBagagens());
        // Comma-separated ids and secrets pair up by position, so B maps to b.
        assertEquals("b", config.getFoursquareClientIdsAndSecrets().get("B"));
        // The first of the comma-separated keys, i:c, is returned.
        assertEquals("i:c", config.getGeocodeKeyHere());
        // points holds JSON inside the XML, parsed into items with lat and lng.
        assertEquals(-46.6, config.getPointsItems().get(0).lng, 0);
        // An empty radar_timer reads as null.
        assertNull(config.getRadarTimer());
        // QtdePedidosAgendados parses to 2, and TemPedidoEmAndamento "1" means true.
        assertEquals(2, config.getQtdePedidosAgendadosAsInt());
        assertTrue(config.isTemPedidoEmAndamento());
        // A fresh ConfigResponse without points gives an empty list.
        assertTrue(new ConfigResponse().getPointsItems().isEmpty());
    }

    @Test
    public void coordinatesWithoutAPositionAreNull() {
        // createFrom returns null when either value is empty, null or only a minus sign; a leading
        // space still parses, as in " -23.5".
        assertNull(Coordinate.createFrom("", "-46.6"));
        assertNull(Coordinate.createFrom("-23.5", "-"));
        assertNull(Coordinate.createFrom(null, null));
        assertEquals(-46.6, Coordinate.createFrom(" -23.5", "-46.6").getLongitude(), 0);
    }
}
