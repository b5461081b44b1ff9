/*
 * Robolectric tests of AddressSearchActivity, run against the servers that StubServers starts
 * before each test. Each test writes a config through setConfig into Preferences, then opens the
 * activity with the PAULISTA position and, optionally, a base address. It finds the tab fragments
 * through the fragment manager, types into or taps their views, and ends by reading the address
 * the activity returns. Searches finish on other threads, so waitFor keeps idling the main looper
 * until their results have reached the views.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.adapter.OriginalPlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.fragment.AddressPlaceSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.AddressSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.PointOfInterestListFragment;
import br.com.renrabex.taxifonecliente.fragment.UserAddressSelectFragment;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;
import stubs.StubServers;

/**
 * The address search screen's jobs through AddressSearchActivity and the place stand-ins, each
 * returning the chosen address as the map reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchActivityTest {

    /**
     * Base position sent with every launch; base() uses the same coordinates so both extras
     * describe one place.
     */
    private static final LatLng PAULISTA = new LatLng(-23.5629, -46.6544);
    /**
     * Written with single quotes so the JSON fits in a Java string; setConfig turns them into
     * double quotes before parsing.
     */
    private static final String POINTS = "<points_name>Pontos</points_name><points>["
            + "{'name': 'Ponto MASP', 'lat': -23.5614, 'lng': -46.6559},"
            + "{'name': 'Ponto Paulista', 'lat': -23.5630, 'lng': -46.6545},"
            + "{'name': 'Ponto Consolação', 'lat': -23.5560, 'lng': -46.6620}]</points>";

    /**
     * Set by open(), or directly by the legacy test, and read by result() and the tab lookups.
     */
    private Activity activity;

    @Before
    public void startStandIns() {
        // Runs before every test, so each one starts with the servers up.
        StubServers.startAll();
    }

    @Test
    public void googleAutocompleteAsksForTheStreetNumberThenReturnsTheAddress() {
        // must_have_street_number makes a street chosen without a number send the user back to
        // type one.
        open("<address_autocomplete>1</address_autocomplete><place_autocomplete_key>k1</place_autocomplete_key>"
                + "<must_have_street_number>1</must_have_street_number>", base());
        // Without Foursquare the search tab is the first one, and a base address selects it.
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        // Only one search fragment exists, so fragment() takes the first match.
        AddressPlaceSearchFragment search = fragment(AddressPlaceSearchFragment.class);

        // Setting the text is enough to start the autocomplete search, and click then waits for
        // its rows.
        type(search, "Avenida Paulista");
        click(search, "Avenida Paulista");
        // The street was chosen without a number, so the screen stays open and shows a toast
        // instead of finishing.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.enter_address_number), ShadowToast.getTextOfLatestToast());
        // The field is refilled as street plus comma and space, ready for the user to add the
        // number.
        assertEquals("Avenida Paulista, ", text(search));

        type(search, "Avenida Paulista, 1500");
        click(search, "Avenida Paulista, 1500");
        Address address = result();
        assertEquals("Avenida Paulista", address.getThoroughfare());
        assertEquals("1500", address.getSubThoroughfare());
        assertEquals("SP", address.getAdminArea());
    }

    @Test
    public void tryAgainSearchesWithTheFallbackKey() {
        // geocode_key_try_again supplies the second key that the try-again button switches to.
        open("<address_autocomplete>1</address_autocomplete><place_autocomplete_key>k1</place_autocomplete_key>"
                + "<geocode_key_try_again>k2</geocode_key_try_again><must_have_street_number>1</must_have_street_number>", base());
        AddressPlaceSearchFragment search = fragment(AddressPlaceSearchFragment.class);
        View tryAgain = search.getView().findViewById(R.id.tryAgainLayout);
        assertEquals(View.GONE, tryAgain.getVisibility());

        // After this search the try-again row is visible; the asserts pin down its hidden, shown
        // and hidden again states.
        type(search, "masp");
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        search.getView().findViewById(R.id.tryAgainButton).performClick();
        assertEquals(View.GONE, tryAgain.getVisibility());
        ListView list = search.getView().findViewById(R.id.listView);
        // The adapter the button installs holds the fallback key in its private field "key".
        assertEquals("k2", ReflectionHelpers.getField(list.getAdapter(), "key"));
        click(search, "MASP");
        Address address = result();
        assertEquals("MASP", address.getFeatureName());
        assertEquals("1578", address.getSubThoroughfare());
    }

    @Test
    public void hereAutosuggestReadsTheChosenItemsPlaceAndAsksAStreetForItsNumber() {
        // No base address, and HERE is used for suggestions instead of Google.
        open("<address_autocomplete>1</address_autocomplete><geocode_key_here>app:code</geocode_key_here>"
                + "<must_have_street_number>1</must_have_street_number>", null);
        AddressPlaceSearchFragment search = fragment(AddressPlaceSearchFragment.class);

        type(search, "Avenida Paulista");
        click(search, "Avenida Paulista");
        // The field is filled only after the chosen street has been looked up, so the test waits
        // on the text; by then the toast has been shown.
        waitFor(() -> "Avenida Paulista, ".equals(text(search)));
        assertEquals(activity.getString(R.string.enter_address_number), ShadowToast.getTextOfLatestToast());

        // Congonhas is a place rather than a bare street, so it is returned at once without asking
        // for a number.
        type(search, "congonhas");
        click(search, "Aeroporto de Congonhas");
        Address address = result();
        assertEquals("Avenida Washington Luís", address.getThoroughfare());
        assertEquals("SP", address.getAdminArea());
        assertEquals(-23.6266, address.getLatitude(), 1e-4);
    }

    @Test
    public void theNearbyListPutsPointsWithin300mFirstNearestFirstThenFoursquareVenues() {
        // From PAULISTA, Ponto Paulista is about 15 m away, Ponto MASP about 230 m and Ponto
        // Consolação about 770 m, so only the first two fall within 300 m.
        open("<address_autocomplete>1</address_autocomplete><place_autocomplete_key>k1</place_autocomplete_key>"
                + "<foursquare_client_id>id1</foursquare_client_id><foursquare_client_secret>s1</foursquare_client_secret>"
                + POINTS, base());
        // With Foursquare the recent tab comes first and the search tab second.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        AddressPlaceSearchFragment search = fragment(AddressPlaceSearchFragment.class);
        ListView list = search.getView().findViewById(R.id.listView);
        // More than two rows means the Foursquare venues have arrived after the configured points.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // The nearer point comes first, then the farther one within 300 m, then the venue.
        assertEquals("Ponto Paulista", title(list.getAdapter(), 0));
        assertEquals("Ponto MASP", title(list.getAdapter(), 1));
        assertEquals("MASP", title(list.getAdapter(), 2));
    }

    /** Searches Avenida Paulista 1000 in São Paulo on the free-text tab and waits for the list. */
    private static ListView searchAvenidaPaulista1000(View view) {
        ((EditText) view.findViewById(R.id.addressEditText)).setText("Avenida Paulista");
        ((EditText) view.findViewById(R.id.numberEditText)).setText("1000");
        ((EditText) view.findViewById(R.id.cityEditText)).setText("São Paulo");
        // The search starts only on the button, unlike the autocomplete tab.
        view.findViewById(R.id.searchButton).performClick();
        ListView list = view.findViewById(R.id.listView);
        // A non-empty adapter means the geocode answer has reached the list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void freeTextSearchGeocodesStreetNumberAndCityWithHere() {
        // With only a HERE key, the free-text AddressSearchFragment is the first such fragment.
        open("<geocode_key_here>app:code</geocode_key_here>", null);
        AddressSearchFragment search = fragment(AddressSearchFragment.class);
        View view = search.getView();
        ListView list = searchAvenidaPaulista1000(view);

        // Tapping the first geocoded row returns it; the null view and id 0 are enough for the
        // list's item-click handler.
        list.performItemClick(null, 0, 0);
        Address address = result();
        assertEquals("1000", address.getSubThoroughfare());
        assertEquals("SP", address.getAdminArea());
    }

    @Test
    public void theBusTerminalTabListsFoursquaresTerminalsNearestFirst() {
        // Foursquare credentials with no address_autocomplete; the terminal tab is the last one.
        open("<foursquare_client_id>id1</foursquare_client_id><foursquare_client_secret>s1</foursquare_client_secret>", base());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Selecting the last tab is what brings up the terminal list.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        List<Fragment> searches = fragments(AddressSearchFragment.class);
        // The terminal tab is also an AddressSearchFragment, so the last one in the fragment
        // manager's order is taken.
        AddressSearchFragment terminals = (AddressSearchFragment) searches.get(searches.size() - 1);
        ListView list = terminals.getView().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // Exactly two terminals, the nearer one (Barra Funda) listed first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Terminal Rodoviário Barra Funda", title(list.getAdapter(), 0));
        assertEquals("Terminal Rodoviário Tietê", title(list.getAdapter(), 1));
    }

    @Test
    public void aPointOfInterestIsReturnedUnderItsName() {
        // No Foursquare and no base address: the tab count asserted below includes the points tab
        // at index 2.
        open(POINTS, null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        ListView list = fragment(PointOfInterestListFragment.class).getView().findViewById(R.id.listView);
        // Row 0 is the first entry in POINTS, Ponto MASP, which is returned under its name as the
        // feature name.
        list.performItemClick(null, 0, 0);
        assertEquals("Ponto MASP", result().getFeatureName());
    }

    @Test
    public void theRecentTabLeavesOutTheBaseAddressAndReturnsTheChosenFavourite() {
        // blockingGet waits for the insert, so both rows are saved before the screen queries them.
        MainDB.getInstance().taxifoneAddressDao().insertAll(
                saved(TaxifoneAddress.TYPE_FAVORITE, "Rua Dona Adma Jafet", -23.5572, -46.6535),
                saved(TaxifoneAddress.TYPE_RECENT, "Avenida Paulista", PAULISTA.latitude, PAULISTA.longitude)).blockingGet();
        open("<foursquare_client_id>id1</foursquare_client_id><foursquare_client_secret>s1</foursquare_client_secret>", base());
        ListView list = fragment(UserAddressSelectFragment.class).getView().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        // The recent row has the base address's coordinates and is left out, so only the favourite
        // is listed.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Address address = result();
        assertEquals("Rua Dona Adma Jafet", address.getThoroughfare());
        assertEquals("SP", address.getAdminArea());
    }

    /**
     * Builds a stored address at number 91 in São Paulo, SP; only the type, street and coordinates
     * differ between calls.
     */
    private static TaxifoneAddress saved(String type, String street, double lat, double lng) {
        TaxifoneAddress address = new TaxifoneAddress();
        address.setType(type);
        address.setStreet(street);
        address.setNumber("91");
        address.setCity("São Paulo");
        address.setStateCode("SP");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Test
    public void anEmptyRecentListShowsTheSearchTabAndFavouritesShowTheirEmptyText() {
        // Foursquare is configured so the recent tab exists, but the database is empty.
        open("<foursquare_client_id>id1</foursquare_client_id><foursquare_client_secret>s1</foursquare_client_secret>", null);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // An empty recent list makes the screen move to the search tab, which is at index 1 in
        // this layout.
        waitFor(() -> tabs.getSelectedTabPosition() == 1);
        for (Fragment fragment : fragments(UserAddressSelectFragment.class)) {
            // Each address list, recent and favourite alike, must end up showing its empty text.
            waitFor(() -> fragment.getView().findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theLegacyPlacesApiPathReturnsThePlace() {
        // Unlike open(), the activity is built step by step so a field can be set while it starts.
        setConfig("<address_autocomplete>1</address_autocomplete><place_autocomplete_key>k1</place_autocomplete_key>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressSearchActivity.class)
                .putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, PAULISTA);
        // Only create() runs here; the callback below must be registered before the remaining
        // lifecycle steps.
        ActivityController<AddressSearchActivity> controller = Robolectric.buildActivity(AddressSearchActivity.class, intent).create();
        activity = controller.get();
        // R.bool.place_old_api_active switched on for the search fragment, which reads it once,
        // between its creation and its view.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    // The false argument registers the callback for this manager's fragments only,
                    // not their child fragments.
                    @Override
                    public void onFragmentCreated(@NonNull FragmentManager manager, @NonNull Fragment fragment, Bundle state) {
                        if (fragment instanceof AddressPlaceSearchFragment) {
                            // The private cached flag is set to true so the fragment takes the
                            // legacy Places path without reading the resource.
                            ReflectionHelpers.setField(fragment, "cachedIsPlaceOldApiActive", true);
                        }
                    }
                }, false);
        // The steps that setup() would have run after create, driven one by one now that the
        // callback is in place.
        controller.start().postCreate(null).resume().visible();
        AddressPlaceSearchFragment search = fragment(AddressPlaceSearchFragment.class);

        type(search, "masp");
        assertTrue(((ListView) search.getView().findViewById(R.id.listView)).getAdapter() instanceof OriginalPlaceAutocompleteAdapter);
        click(search, "MASP");
        assertEquals(-23.5614, result().getLatitude(), 1e-3);
    }

    private static Address base() {
        // A pt-BR address at Avenida Paulista 1000, with PAULISTA's coordinates.
        Address base = new Address(new Locale("pt", "BR"));
        base.setThoroughfare("Avenida Paulista");
        base.setSubThoroughfare("1000");
        base.setSubAdminArea("São Paulo");
        base.setAdminArea("São Paulo");
        base.setLatitude(PAULISTA.latitude);
        base.setLongitude(PAULISTA.longitude);
        return base;
    }

    private static void setConfig(String elements) {
        try {
            // The elements are wrapped in a response root and read with Simple XML into
            // ConfigResponse; any parse error fails the test.
            ConfigResponse config = new Persister().read(ConfigResponse.class,
                    "<response>" + elements.replace('\'', '"') + "</response>");
            // Stored as the app stores a fetched config, with the time it came.
            config.setLastUpdateDate(new Date());
            // Saved where the screen reads its config on creation, so this must run before the
            // activity is built.
            Preferences.setConfigResponse(config);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sends PAULISTA as the base position on every launch; the base address goes only when one is
     * given.
     */
    private void open(String config, Address base) {
        setConfig(config);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressSearchActivity.class)
                .putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, PAULISTA);
        if (base != null) {
            intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, base);
        }
        // setup() runs the whole lifecycle up to visible.
        activity = Robolectric.buildActivity(AddressSearchActivity.class, intent).setup().get();
        // Runs the work posted during startup, such as tab selection, before the test looks at the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Fragment> fragments(Class<? extends Fragment> type) {
        List<Fragment> all = ((AddressSearchActivity) activity).getSupportFragmentManager().getFragments();
        // Keeps instances of the type, subclasses included, in the fragment manager's order.
        all.removeIf(fragment -> !type.isInstance(fragment));
        return all;
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F fragment(Class<F> type) {
        // The first match; an IndexOutOfBoundsException if no fragment of that type is attached.
        return (F) fragments(type).get(0);
    }

    private static void type(Fragment search, String text) {
        ((EditText) search.getView().findViewById(R.id.addressEditText)).setText(text);
    }

    private static String text(Fragment search) {
        return ((EditText) search.getView().findViewById(R.id.addressEditText)).getText().toString();
    }

    /** Waits for the list to show the item of that title and taps it. */
    private static void click(Fragment search, String title) {
        ListView list = search.getView().findViewById(R.id.listView);
        // position() returns -1 while the adapter is null or lacks the title, so the wait keeps
        // polling until the row appears.
        waitFor(() -> position(list.getAdapter(), title) >= 0);
        int position = position(list.getAdapter(), title);
        // Looked up again because the adapter may have changed between the wait and this line.
        list.performItemClick(null, position, position);
    }

    private static int position(ListAdapter adapter, String title) {
        // A null adapter ends the loop at once and gives -1.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (title.equals(title(adapter, i))) {
                return i;
            }
        }
        return -1;
    }

    private static String title(ListAdapter adapter, int position) {
        Object item = adapter.getItem(position);
        // Google and HERE suggestion rows carry their own title fields; any other row is taken to
        // be an Address.
        if (item instanceof GooglePlacePrediction) {
            return ((GooglePlacePrediction) item).getStructuredFormatting().getMainText();
        } else if (item instanceof HereAutoSuggestResultItem) {
            return ((HereAutoSuggestResultItem) item).getTitle();
        }
        Address address = (Address) item;
        // Points and venues have a feature name; geocoded streets fall back to the thoroughfare.
        return address.getFeatureName() != null ? address.getFeatureName() : address.getThoroughfare();
    }

    /** Waits for the screen to finish and returns the address it hands back. */
    private Address result() {
        // The screen finishes once it has handed back an address.
        waitFor(() -> activity.isFinishing());
        // A cancelled or failed pick would leave a code other than RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
    }

    /** Runs the main looper until the condition holds (searches run on real threads). */
    private static void waitFor(BooleanSupplier condition) {
        // A 15-second limit on waiting for background searches.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets results posted from background threads reach the views before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test with the interruption as the cause.
                throw new AssertionError(e);
            }
        }
    }


    @Test
    public void withNoPlaceServiceTheSearchTabOpensWithAnEmptyList() {
        open("<address_autocomplete>1</address_autocomplete>", null);
        ListView list = fragment(AddressPlaceSearchFragment.class).getView().findViewById(R.id.listView);
        // address_autocomplete is on but no key is configured, so no adapter is ever set.
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void aTapWhileANewSearchRunsTakesTheShownAddress() throws Exception {
        open("<geocode_key_here>app:code</geocode_key_here>", null);
        AddressSearchFragment search = fragment(AddressSearchFragment.class);
        View view = search.getView();
        ListView list = searchAvenidaPaulista1000(view);
        // Captured now, since the list must still show this row after the second search has its
        // answer.
        String shown = ((Address) list.getAdapter().getItem(0)).getThoroughfare();

        // a second search has its answer, not shown yet, when the user taps the list
        Object firstAnswer = ReflectionHelpers.getField(search, "addressList");
        ((EditText) view.findViewById(R.id.addressEditText)).setText("Rua Augusta");
        // Starts the second search; its answer replaces the fragment's addressList field.
        view.findViewById(R.id.searchButton).performClick();
        long end = System.currentTimeMillis() + 15000;
        // Only sleeps and never idles the main looper, so the new answer is stored but not yet
        // shown; the loop gives up after 15 seconds.
        while (ReflectionHelpers.getField(search, "addressList") == firstAnswer && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The tap must take the row on screen, not the newer list that has not been shown.
        list.performItemClick(null, 0, 0);
        assertEquals(shown, result().getThoroughfare());
    }
}
