/*
 * Checks reverse geocoding through the HERE and Google web geocoders, the task that runs it in the
 * background, and GPSTrackerService picking up location fixes. setUp switches the default locale
 * to pt-BR and stores a config holding a multispectral key and a JSON list of named points. The
 * locale saved at construction is put back after each test. Tests idle the Robolectric main looper
 * by hand so that work posted back to it is carried out.
 */
package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeProgressDialogTask;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import stubs.StubServers;

/**
 * Reverse geocoding through the geocoding stand-ins, on a phone set to Brazilian Portuguese, and
 * the device position it starts from.
 */
@RunWith(RobolectricTestRunner.class)
public class WebGeocodersTest {

    /**
     * Captured when the test object is built, before setUp changes it, so the other tests still
     * run under the original locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        StubServers.startAll();
        // pt-BR writes decimals with a comma, which is why the geoportal test checks that
        // coordinates still go out with a dot.
        Locale.setDefault(new Locale("pt", "BR"));
        // The points element carries JSON inside the XML; "Estação Central" lies a short way from
        // the test position.
        PreferencesUtils.setObject("config", new Persister().read(ConfigResponse.class,
                "<response><multispectral_key>TICKET</multispectral_key>"
                        + "<points>[{\"name\": \"Estação Central\", \"lat\": -22.2139, \"lng\": -49.9458}]</points></response>", false));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void theGeoportalFallbackSendsCoordinatesWithADot() {
        // Calls the multispectral path directly, with the HERE key given as an app_id:app_code
        // pair.
        List<Address> found = new HereWebTaxifoneGeocoder("HERE_APP_ID:HERE_APP_CODE", null).findFromLocationMultispectral(-22.2125, -49.944);

        assertEquals(1, found.size());
        assertEquals("Avenida Sampaio Vidal", found.get(0).getThoroughfare());
        assertEquals("Marília", found.get(0).getSubAdminArea());
    }

    @Test
    public void googleFindsTheStreetAndAConfiguredPointReplacesIt() {
        // The state comes back as the code "SP", not as a full name.
        Address street = new GoogleWebTaxifoneGeocoder("KEY", null).findFromLocation(-22.2125, -49.944).get(0);
        assertEquals("Avenida Sampaio Vidal", street.getThoroughfare());
        assertEquals("SP", street.getAdminArea());

        // At the configured point's own coordinates, its name becomes the feature name while the
        // nearby street is kept.
        Address station = new GoogleWebTaxifoneGeocoder("KEY", null).findFromLocation(-22.2139, -49.9458).get(0);
        assertEquals("Estação Central", station.getFeatureName());
        assertEquals("Avenida Sampaio Vidal", station.getThoroughfare());
    }

    @Test
    public void aConfiguredPointFarFromEveryStreetStandsAlone() throws Exception {
        // Replaces the config with one point, "Aeroporto", far from the streets the geocoders
        // return.
        PreferencesUtils.setObject("config", new Persister().read(ConfigResponse.class, "<response><multispectral_key>TICKET</multispectral_key>"
                + "<points>[{\"name\": \"Aeroporto\", \"lat\": -22.1963, \"lng\": -49.9264}]</points></response>", false));
        // Both geocoders return the point alone, named, when no street lies near it.
        assertEquals("Aeroporto", new GoogleWebTaxifoneGeocoder("KEY", null).findFromLocation(-22.1963, -49.9264).get(0).getFeatureName());
        assertEquals("Aeroporto", new HereWebTaxifoneGeocoder("ID:CODE", null).findFromLocation(-22.1963, -49.9264).get(0).getFeatureName());
    }

    @Test
    public void theReverseGeocodeTaskHandsItsAddressToTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Address> found = new AtomicReference<>();
        new ReverseGeocodeProgressDialogTask(activity, "Buscando endereço").setLatitude(-22.2125).setLongitude(-49.944)
                .setOnCompleteCallback(found::set).execute();
        // Polls for up to 20 seconds, idling the main looper so the result posted back to it
        // reaches the callback; if time runs out, found.get() is still null.
        long end = System.currentTimeMillis() + 20000;
        while (found.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Avenida Sampaio Vidal", found.get().getThoroughfare());
    }

    @Test
    public void theTrackerFollowsNewFixes() {
        // The permission is granted before the tracker is built, so it is created with location
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSTrackerService tracker = new GPSTrackerService(RuntimeEnvironment.getApplication());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-22.2125);
        fix.setLongitude(-49.944);
        // simulateLocation hands the fix to the shadow LocationManager, and idling the main looper
        // delivers it before the tracker is read.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-22.2125, tracker.getLatitude(), 1e-9);
        assertEquals(-49.944, tracker.getLongitude(), 1e-9);
        // Stops the tracker once the checks are done.
        tracker.stopUsingGPS();
    }
}
