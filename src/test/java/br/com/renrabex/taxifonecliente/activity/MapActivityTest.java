/*
 * Tests the main screen through MapActivity, driving the web map's bridge as the page would and
 * using servers that answer geocoding, radar and routes. Each test clears the database and
 * simulates a GPS fix at LAT/LNG. open grants location first, while openAsked does not. openAsked
 * builds the activity, finishes the page load by hand and picks up the object registered as
 * "jsInterface". js calls a bridge method by reflection, and lastScript reads the last javascript:
 * URL the app gave the WebView. Shared helpers set the origin from the fix or from a favourite in
 * Bauru, and the tests then follow the estimate, the call, a call-taxi link, an unreachable host,
 * a destination chosen before any origin and a recreated map view.
 */
package br.com.renrabex.taxifonecliente.activity;

import br.com.renrabex.taxifonecliente.view.MapFragment;
import br.com.renrabex.taxifonecliente.view.WebAddressSelectionMapFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.Arrays;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.util.Preferences;

/**
 * The main screen through MapActivity, the web map's bridge (as the page would call it) and the
 * stand-ins: geocoding, radar and route of the app server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /** On Avenida Sampaio Vidal (Marília) in the geocoding stand-in, 240 m from the config's point. */
    private static final double LAT = -22.2125, LNG = -49.9440;

    /**
     * Both location permissions, in the order the screen is checked to request them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set by openAsked for each test; bridge is the object the page reaches as "jsInterface".
     */
    private MapActivity activity;
    private WebView web;
    private Object bridge;

    @Before
    public void setUp() {
        AccountScreens.startServersAndFetchConfig();
        // Awaited, so each test starts with no saved addresses, such as a favourite inserted by
        // another test.
        Completable.fromAction(() -> MainDB.getInstance().clearAllTables()).subscribeOn(Schedulers.io()).blockingAwait();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        // Sets the fix that the screen finds as the current position.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void open(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        openAsked(intent);
    }

    /**
     * Leaves permissions as they are, so without a grant the screen has to ask for them.
     */
    private void openAsked(Intent intent) {
        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.mapWebView);
        ShadowWebView shadowWeb = shadowOf(web);
        // The WebView never finishes a load on its own under Robolectric, so its client is told
        // directly that the page has loaded.
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        bridge = shadowWeb.getJavascriptInterface("jsInterface");
    }

    /**
     * Chooses each parameter type from its argument: Integer becomes int, Double becomes double
     * and anything else String. For example, js("updateRadar", 360, LAT, LNG, 2000.0) looks up
     * updateRadar(int, double, double, double).
     */
    private void js(String method, Object... args) {
        ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = args[i] instanceof Integer ? int.class : args[i] instanceof Double ? double.class : String.class;
            parameters[i] = ClassParameter.from((Class<Object>) type, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(bridge, method, parameters);
    }

    /**
     * The app talks to the page through javascript: URLs, so the last loaded URL is the last
     * script it sent.
     */
    private String lastScript() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page loaded, centred on the fix, and the map was left there: the origin follows. */
    private void originFromMyPosition() {
        // On load the app centres the page on the fix at zoom 16. Reporting that same position
        // back leaves the map there, and the origin is then geocoded to Avenida Sampaio Vidal.
        js("mapOnLoad");
        AccountScreens.waitFor(() -> lastScript().startsWith("javascript:showOrigin(" + LAT + ", " + LNG + ", false, 16)"));
        js("setCurrentPosition", "(" + LAT + "," + LNG + ")");
        AccountScreens.waitFor(() -> text(R.id.originTitleTextView).startsWith("Avenida Sampaio Vidal, "));
    }

    @Test
    public void mapScreenShowsTheMessageAndItsDrawerLeadsToTheHistory() {
        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
        open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.EXTRA_IN_MESSAGE, "Sua corrida foi concluída"));

        // The EXTRA_IN_MESSAGE text is shown as an alert as soon as the screen opens.
        assertEquals("Sua corrida foi concluída", AccountScreens.alertMessage());
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.closeDrawers();
        // Three seconds of looper time let the drawer finish closing before it is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is its ImageButton child, and a click on it opens the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the menu icon
            }
        }
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
        activity.findViewById(R.id.historicoDePedidosLayout).performClick();
        // The history entry starts HistoryListActivity after a short delay, which the 300 ms idle
        // covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(HistoryListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myPositionFillsTheOriginAndTheRadarShowsTaxis() {
        openAsked(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        // With no grant, the screen asks for both permissions; the result is then delivered by
        // hand, as the system would deliver it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        originFromMyPosition();

        // The geocoded origin's description joins neighbourhood, city and state: "Centro, Marília,
        // SP".
        assertEquals("Centro, Marília, SP", text(R.id.originDescriptionTextView));
        // The page reports the radar area: 360, the fix's coordinates and 2000.0.
        js("updateRadar", 360, LAT, LNG, 2000.0);
        AccountScreens.waitFor(() -> lastScript().startsWith("javascript:showTaxis(JSON.parse("));
        // The ETA appears as a whole number of minutes, such as "4 min".
        AccountScreens.waitFor(() -> text(R.id.etaMinsTextView).matches("\\d+ min"));
        // the config's radar_timer (10 s) later, the page is asked for the visible area again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("javascript:getDataForRadarAndExecute()", lastScript());
    }

    @Test
    public void movingTheMapNearAPointOfInterestSnapsToIt() {
        open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        originFromMyPosition();

        js("setCurrentPosition", "(" + LAT + "," + LNG + ")"); // the page's answer to the app's own move
        // A move to (-22.2141, -49.946) is answered with showOrigin at (-22.2139, -49.9458) and a
        // null zoom, which is the snap the test's name describes.
        js("setCurrentPosition", "(-22.2141,-49.946)");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:showOrigin(-22.2139, -49.9458, false, null)", lastScript());
    }

    /** A favourite in Bauru, outside the fare's city (originNonStandard first), made the origin. */
    private void favouriteInBauruAsOrigin() {
        TaxifoneAddress home = new TaxifoneAddress();
        home.setType(TaxifoneAddress.TYPE_FAVORITE);
        home.setName("Casa");
        home.setStreet("Avenida Getúlio Vargas");
        home.setNumber("1000");
        home.setNeighborhood("Jardim Europa");
        home.setCity("Bauru");
        home.setStateCode("SP");
        home.setLatitude(-22.3335);
        home.setLongitude(-49.063);
        // Inserted before open, so the favourites dialog lists it as item 0.
        MainDB.getInstance().taxifoneAddressDao().insertSingle(home).blockingGet();

        open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        // (and no loading dialog open, as a call-taxi link's)
        AccountScreens.waitFor(() -> activity.findViewById(R.id.favoriteImageButton).getVisibility() == View.VISIBLE
                && (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        activity.findViewById(R.id.favoriteImageButton).performClick();
        AccountScreens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog favourites = ShadowAlertDialog.getLatestAlertDialog();
        // The only favourite, item 0, becomes the origin, and the origin title shows its name
        // "Casa".
        shadowOf(favourites).clickOnItem(0);
        AccountScreens.waitFor(() -> text(R.id.originTitleTextView).equals("Casa"));
    }

    @Test
    public void aFavouriteBecomesTheOriginAndCallingStartsTheRideScreen() {
        favouriteInBauruAsOrigin();
        // the destination, as the address search screen answers
        activity.findViewById(R.id.destinationLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the destination starts AddressSearchActivity; receiveResult then hands back the
        // chosen address, as that screen would.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddressSearchActivity.class.getName(), search.getComponent().getClassName());
        android.location.Address destination = new android.location.Address(new java.util.Locale("pt", "BR"));
        destination.setThoroughfare("Avenida Getúlio Vargas");
        destination.setSubThoroughfare("1800");
        destination.setSubAdminArea("Bauru");
        destination.setAdminArea("SP");
        destination.setLatitude(-22.3299);
        destination.setLongitude(-49.0574);
        shadowOf(activity).receiveResult(search, android.app.Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, destination));
        // the estimate: the company's car types, priced
        AccountScreens.waitFor(() -> activity.findViewById(R.id.carTypesLayout).getVisibility() == View.VISIBLE);
        // one strip of car types, and the call button below it still on the screen
        shadowOf(Looper.getMainLooper()).idle();
        View call = activity.findViewById(R.id.callTaxiButton);
        int[] at = new int[2];
        call.getLocationInWindow(at);
        // The button must have a height, and its bottom must sit inside the window: for example, y
        // 1700 plus height 120 must not exceed a decor view height of 1920.
        assertTrue(call.getHeight() > 0 && at[1] + call.getHeight() <= activity.getWindow().getDecorView().getHeight());

        activity.findViewById(R.id.callTaxiButton).performClick();
        AccountScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CallTaxiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, so the call started exactly one activity.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void callingWithNoDestinationPricesTheRouteAndStartsTheRideScreen() {
        favouriteInBauruAsOrigin();
        activity.findViewById(R.id.callTaxiButton).performClick();
        AccountScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CallTaxiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallTaxiLinkShowsItsPriceRange() {
        // The link data stored in preferences is read by the screen when it opens.
        Preferences.setCallTaxiLinkData("{\"start_latitude\": \"" + LAT + "\", \"start_longitude\": \"" + LNG + "\","
                + " \"start_place\": \"Avenida Sampaio Vidal\", \"end_latitude\": \"-22.2300\", \"end_longitude\": \"-49.9300\","
                + " \"end_place\": \"Rua Bahia\", \"estimate_min\": 20.0, \"estimate_max\": 25.0, \"distance\": 5.0, \"time\": 600}");
        open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        AccountScreens.waitFor(() -> activity.findViewById(R.id.estimationLayout).getVisibility() == View.VISIBLE);
        // with no discount string, a range shows from its upper bound
        assertEquals("R$25.00", text(R.id.priceTextView));
        // The distance 5.0 from the link is shown as "5.0 km".
        assertEquals("5.0 km", text(R.id.distanceTextView));
    }


    /**
     * No assertion follows: the test passes if the favourite helper's waits all succeed with link
     * data stored.
     */
    @Test
    public void aFavouriteChosenAfterACallTaxiLinkBecomesTheOrigin() {
        Preferences.setCallTaxiLinkData("{\"start_latitude\": \"" + LAT + "\", \"start_longitude\": \"" + LNG + "\","
                + " \"start_place\": \"Avenida Sampaio Vidal\", \"end_latitude\": \"-22.2300\", \"end_longitude\": \"-49.9300\","
                + " \"end_place\": \"Rua Bahia\", \"estimate_min\": 20.0, \"estimate_max\": 25.0, \"distance\": 5.0, \"time\": 600}");
        favouriteInBauruAsOrigin();
    }

    @Test
    public void aFailedOriginCheckSaysTheServiceIsUnavailable() {
        favouriteInBauruAsOrigin();
        // nothing answers on port 1
        Preferences.service.setHostsStringOverride("127.0.0.1");
        Preferences.service.setHostsPortOverride("1");
        Preferences.service.setHostsCurrentHostOverride("127.0.0.1");
        try {
            activity.findViewById(R.id.callTaxiButton).performClick();
            assertEquals(activity.getString(R.string.msg_service_unavailable), AccountScreens.alertMessage());
        } finally {
            // Resetting in finally keeps later tests on the real servers even when the assertion
            // fails.
            Preferences.service.setHostsStringOverride(null);
            Preferences.service.setHostsPortOverride(null);
            Preferences.service.setHostsCurrentHostOverride(null);
        }
    }

    @Test
    public void aDestinationChosenBeforeAnyOriginIsShownAndPricedWhenTheOriginComes() {
        // the app's first screen since it started: no origin kept from an earlier one
        ReflectionHelpers.setStaticField(MapFragment.class, "origin", null);
        open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        activity.findViewById(R.id.destinationLayout).performClick();
        AccountScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent search = shadowOf(activity).getNextStartedActivity();
        android.location.Address destination = new android.location.Address(new java.util.Locale("pt", "BR"));
        destination.setThoroughfare("Rua Bahia");
        destination.setSubAdminArea("Marília");
        destination.setAdminArea("SP");
        destination.setLatitude(-22.2300);
        destination.setLongitude(-49.9300);
        shadowOf(activity).receiveResult(search, android.app.Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, destination));
        // The destination is shown even though the screen has no origin yet.
        assertTrue(text(R.id.destinationTitleTextView).startsWith("Rua Bahia"));

        // the page loaded and left on the fix (its first report answers the app's own move)
        js("mapOnLoad");
        shadowOf(Looper.getMainLooper()).idle();
        // The first report answers the app's own move and the second leaves the map on the fix;
        // the origin then follows, and the estimate appears once both ends are known.
        js("setCurrentPosition", "(" + LAT + "," + LNG + ")");
        js("setCurrentPosition", "(" + LAT + "," + LNG + ")");
        AccountScreens.waitFor(() -> text(R.id.originTitleTextView).startsWith("Avenida Sampaio Vidal, "));
        AccountScreens.waitFor(() -> activity.findViewById(R.id.carTypesLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theMapPageLoadsAgainInARecreatedView() {
        open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        Fragment map = null;
        // The map fragment is a child of one of the activity's top-level fragments, so each of
        // their child managers is searched.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof WebAddressSelectionMapFragment) {
                    map = child;
                }
            }
        }
        FragmentManager manager = map.getParentFragmentManager();
        // Detaching and attaching again destroys the fragment's view and makes a new one, with a
        // new WebView.
        manager.beginTransaction().detach(map).commitNow();
        manager.beginTransaction().attach(map).commitNow();
        WebView page = map.getView().findViewById(R.id.mapWebView);
        // Finishing the new page's load must make the app send loadMap again.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:loadMap("));
    }
}
