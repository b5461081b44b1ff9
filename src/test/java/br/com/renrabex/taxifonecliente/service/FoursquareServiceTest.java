/*
 * Checks key fallback in the place-search services. Foursquare reads comma-separated client ids
 * and secrets from the stored config. Google and HERE take a list of keys and keep the last key
 * that worked in a static currentApiKey field. config() stores a ConfigResponse built from the
 * given XML elements, and remember() sets that static field by reflection so a search starts from
 * a chosen key.
 */
package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FoursquareServiceTest {

    @Test
    public void aRefusedClientPassesTheSearchToTheNextOneAndNoneLeftGivesNothing() throws Exception {
        StubServers.startAll();
        // The first client has no secret, which Foursquare refuses.
        config("<foursquare_client_id>spent,good</foursquare_client_id><foursquare_client_secret>,s2</foursquare_client_secret>");
        long calls = TaxifoneClientApplication.State.foursquareVenuesSearchCalls;
        List<Address> venues = new FoursquareService().search(-23.5629, -46.6544, "&query=terminal", "SP", true);
        // Exactly two venue searches are counted: the refused first pair, then the accepted second
        // pair.
        assertEquals(calls + 2, TaxifoneClientApplication.State.foursquareVenuesSearchCalls);
        // The venue's name becomes the feature name, and its address is split into street and
        // number.
        assertEquals("Terminal Rodoviário Barra Funda", venues.get(0).getFeatureName());
        assertEquals("Rua Mário de Andrade", venues.get(0).getThoroughfare());
        assertEquals("664", venues.get(0).getSubThoroughfare());

        // The only pair has a blank secret, so no client is left and the search returns an empty
        // list rather than an error.
        config("<foursquare_client_id>spent</foursquare_client_id><foursquare_client_secret> </foursquare_client_secret>");
        assertTrue(new FoursquareService().search(-23.5629, -46.6544, null, null, true).isEmpty());
    }

    @Test
    public void placeSearchesKeepTheirKeyOnNoResultsAndFallBackToTheOtherKey() throws Exception {
        StubServers.startAll();
        config("");
        // The second Google key is empty, which Google refuses.
        List<String> google = Arrays.asList("KEY", "");
        remember(GooglePlaceService.class, "KEY");
        // "zzzz" finds nothing, yet the remembered key stays "KEY", so an empty result is not
        // treated as a refused key.
        assertTrue(new GooglePlaceService(google).autocompleteSearch("zzzz", null, null).isEmpty());
        assertEquals("KEY", GooglePlaceService.getCurrentApiKey(google));
        remember(GooglePlaceService.class, "");
        // Starting from the refused empty key, the search retries with "KEY", returns results and
        // remembers "KEY".
        assertFalse(new GooglePlaceService(google).autocompleteSearch("terminal", null, null).isEmpty());
        assertEquals("KEY", GooglePlaceService.getCurrentApiKey(google));

        // The second HERE key has no app_id, which HERE refuses.
        remember(HerePlaceAutosuggestService.class, ":CODE");
        // HERE keys are "app_id:app_code" pairs; starting from ":CODE", the search falls back to
        // "ID:CODE" and still finds results.
        assertFalse(new HerePlaceAutosuggestService(Arrays.asList("ID:CODE", ":CODE")).search("terminal", null, 5).isEmpty());
    }

    /** The key a place search remembers from an earlier search. */
    private static void remember(Class<?> service, String key) throws Exception {
        // The field is static, so it is set with a null target and stays in place for every later
        // search in the same run.
        Field field = service.getDeclaredField("currentApiKey");
        field.setAccessible(true);
        field.set(null, key);
    }

    private static void config(String elements) throws Exception {
        // Wraps the elements in a response root and stores the parsed config for the services to
        // read.
        Preferences.setConfigResponse(new Persister().read(ConfigResponse.class, "<response>" + elements + "</response>"));
    }
}
