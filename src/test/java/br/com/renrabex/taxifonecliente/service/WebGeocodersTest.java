package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.List;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import stubs.StubServers;

/** Reverse geocoding through the geocoding stand-ins, on a phone set to Brazilian Portuguese. */
@RunWith(RobolectricTestRunner.class)
public class WebGeocodersTest {

    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        StubServers.startAll();
        Locale.setDefault(new Locale("pt", "BR"));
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
        List<Address> found = new HereWebTaxifoneGeocoder("HERE_APP_ID:HERE_APP_CODE", null).findFromLocationMultispectral(-22.2125, -49.944);

        assertEquals(1, found.size());
        assertEquals("Avenida Sampaio Vidal", found.get(0).getThoroughfare());
        assertEquals("Marília", found.get(0).getSubAdminArea());
    }

    @Test
    public void googleFindsTheStreetAndAConfiguredPointReplacesIt() {
        Address street = new GoogleWebTaxifoneGeocoder("KEY", null).findFromLocation(-22.2125, -49.944).get(0);
        assertEquals("Avenida Sampaio Vidal", street.getThoroughfare());
        assertEquals("SP", street.getAdminArea());

        Address station = new GoogleWebTaxifoneGeocoder("KEY", null).findFromLocation(-22.2139, -49.9458).get(0);
        assertEquals("Estação Central", station.getFeatureName());
        assertEquals("Avenida Sampaio Vidal", station.getThoroughfare());
    }
}
