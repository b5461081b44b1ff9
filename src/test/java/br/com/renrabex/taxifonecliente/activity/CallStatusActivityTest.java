/*
 * Drives CallStatusActivity, HomeActivity, ConfigTrackingActivity and WebCallStatusMapFragment
 * against the servers that StubServers starts. Each test first signs a passenger up through
 * signIn, which registers, validates and logs in through TaxifoneServiceClient and stores the
 * account and config in preferences. It then creates rides with callRide and opens a screen. The
 * rides advance on the server in real time while waitFor polls the screen and fast-forwards its
 * main looper, so the assertions follow the ride's status from forwarded to started to finished or
 * canceled. The map page's load is simulated by calling its JavaScript bridge through reflection.
 */
package br.com.renrabex.taxifonecliente.activity;

import br.com.renrabex.taxifonecliente.view.WebCallStatusMapFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * Following a ride on CallStatusActivity against the app server's stand-in, whose rides move a
 * step every five seconds here, and the tracker that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStatusActivityTest {

    @BeforeClass
    public static void startServers() {
        // Set before startAll, so the value is already present when the servers come up.
        System.setProperty("appserver.stepMillis", "5000");
        StubServers.startAll();
    }

    @AfterClass
    public static void restoreRideSteps() {
        // Clearing the property after the class leaves later test classes without this step
        // setting.
        System.clearProperty("appserver.stepMillis");
    }

    /** A new passenger, signed in with the company's config, as the app keeps them. */
    private static LoginRequest signIn(String mobile) {
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        LoginRequest user = new LoginRequest();
        user.setAction(LoginRequest.ACTION_REGISTRY);
        user.setName("Passageiro " + mobile);
        user.setEmail(mobile + "@email.example");
        user.setMobile(mobile);
        // The same hash serves for registering, for PIN validation and for the stored account, so
        // all three agree on the password.
        user.setPassword(AuthenticationService.createPasswordHash("senha123"));
        client.loginSync(user);
        // Runs after loginSync has registered the user, because validation looks the account up by
        // the same email and hash.
        client.pinValidated(user.getEmail(), user.getPassword());
        // The account is saved with ACTION_LOGIN instead of the ACTION_REGISTRY used for
        // registering above.
        user.setAction(LoginRequest.ACTION_LOGIN);
        PreferencesUtils.setObject("account", user);
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.setMobile(mobile);
        // Fetches the company's config for this mobile and saves it through ConfigService, where
        // later steps read it back with Preferences.getConfigResponse.
        new ConfigService().saveConfig(client.configSync(configRequest));
        return user;
    }

    private static String callRide(LoginRequest user) {
        return callRide(user, null);
    }

    /**
     * Origin and destination are fixed, and a non-null date makes a scheduled ride. The returned
     * code is what the screens later show in companyTextView.
     */
    private static String callRide(LoginRequest user, Date scheduled) {
        Address origin = new Address(Locale.US);
        origin.setLatitude(-22.2139);
        origin.setLongitude(-49.9458);
        origin.setThoroughfare("Rua Exemplo");
        Address destination = new Address(Locale.US);
        destination.setLatitude(-22.2300);
        destination.setLongitude(-49.9300);
        destination.setThoroughfare("Avenida Destino");
        CallTaxiRequest request = new CallTaxiRequest();
        // The one-argument overload passes null here for an immediate ride, while the home test
        // passes a date a day ahead.
        request.setDate(scheduled);
        return TaxifoneServiceClientFactory.create().call(request, origin, destination, user, true).getCode();
    }

    /** Lets the screen's clock run fast while the stand-in's rides move in real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each sleeping 50 ms of real time for the server and advancing the
        // main looper by 2 s. The wait therefore gives up after about 15 s real and 600 s of
        // screen time, and it stops as soon as the condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Checked once more, so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view reads as empty, so an equality check against status text also requires the
        // view to be visible.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static AlertDialog dialog() {
        // Robolectric's latest dialog, which is null before any dialog has shown, so callers test
        // for null before calling isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The page reports its map loaded through the JavaScript bridge. */
    private static void loadMap(WebView webView) throws Exception {
        // Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface in this
        // private field, keyed by the name given there. Reading it by reflection lets the test
        // call the bridge as the page would.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        Object bridge = bridges.get("jsInterface");
        Method mapOnLoad = bridge.getClass().getMethod("mapOnLoad");
        // getMethod finds only public methods, and setAccessible lets the call through even when
        // the bridge's class itself is not public.
        mapOnLoad.setAccessible(true);
        mapOnLoad.invoke(bridge);
    }

    @Test
    public void followsTheRideOnTheMapUntilItIsRated() throws Exception {
        LoginRequest user = signIn("14900000101");
        Activity noRide = Robolectric.buildActivity(CallStatusActivity.class).setup().get();
        waitFor(() -> text(noRide, R.id.statusTextView).equals("Nenhuma corrida em andamento"));
        // With no ride yet, the screen reports none and hides both ride actions.
        assertFalse(shown(noRide, R.id.cancelButton) || shown(noRide, R.id.changeDestinationButton));

        // The screen lists the new ride by its code once it has fetched it.
        String code = callRide(user);
        Activity activity = Robolectric.buildActivity(CallStatusActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.companyTextView).contains(code));
        assertTrue(shown(activity, R.id.cancelButton));
        WebView map = activity.findViewById(R.id.mapWebView);
        // Reporting the map loaded makes the screen mark the passenger at callRide's origin.
        loadMap(map);
        assertEquals("javascript:exibirPassageiro(-22.2139, -49.9458)", shadowOf(map).getLastLoadedUrl());

        waitFor(() -> text(activity, R.id.statusTextView).equals(TaxiStatusResponse.RIDE_STATUS_FORWARDED));
        // Once the ride is forwarded, these lines become visible; a hidden one would read as empty
        // and fail its prefix check.
        assertTrue(text(activity, R.id.driverTextView).startsWith("Motorista: "));
        assertTrue(text(activity, R.id.phoneTextView).startsWith("14-99999-"));
        assertTrue(text(activity, R.id.destinationTextView).contains("Avenida Destino"));
        assertTrue(text(activity, R.id.priceTextView).contains("total: R$"));
        // callRide's -22.2300 and -49.9300 print as the doubles -22.23 and -49.93, and startsWith
        // tolerates any further arguments after them.
        waitFor(() -> shadowOf(map).getLastLoadedUrl().startsWith("javascript:exibirDestino(-22.23, -49.93)"));

        waitFor(() -> text(activity, R.id.statusTextView).equals(TaxiStatusResponse.RIDE_STATUS_STARTED));
        // A started ride can no longer be cancelled, but its destination can still be changed.
        assertFalse(shown(activity, R.id.cancelButton));
        assertTrue(shown(activity, R.id.changeDestinationButton));

        waitFor(() -> dialog() != null && dialog().isShowing());
        // The next dialog is the rating prompt, and while it shows, the destination change is
        // hidden.
        assertFalse(shown(activity, R.id.changeDestinationButton));
        ((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(5);
        // Rating five stars and confirming brings the ride to finished.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(activity, R.id.statusTextView).equals(TaxiStatusResponse.RIDE_STATUS_FINISHED));
    }

    /** The ride is cancelled at the end, which frees its taxi for the other tests' rides. */
    @Test
    public void changesTheDestinationThenCancelsTheRide() throws Exception {
        callRide(signIn("14900000102"));
        Activity activity = Robolectric.buildActivity(CallStatusActivity.class).setup().get();
        // Waits until the screen offers a destination change for the ride just called.
        waitFor(() -> shown(activity, R.id.changeDestinationButton));

        activity.findViewById(R.id.changeDestinationButton).performClick();
        // The button opens AddressSearchActivity for a result, and the test answers that same
        // intent as if an address had been picked.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddressSearchActivity.class.getName(), search.getComponent().getClassName());
        Address destination = new Address(Locale.US);
        destination.setLatitude(-22.2400);
        destination.setLongitude(-49.9200);
        destination.setThoroughfare("Rua Nova");
        // receiveResult delivers RESULT_OK with the new address to the screen, after which the
        // destination line must show Rua Nova.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, destination));
        waitFor(() -> text(activity, R.id.destinationTextView).contains("Rua Nova"));

        cancel(activity);
        // Once the ride is cancelled, neither ride action stays visible.
        assertFalse(shown(activity, R.id.cancelButton));
        assertFalse(shown(activity, R.id.changeDestinationButton));
    }

    private static void cancel(Activity activity) throws InterruptedException {
        // Waits for the button because it may appear only after the screen has the ride; the
        // confirmation dialog's OK then asks for the cancel.
        waitFor(() -> shown(activity, R.id.cancelButton));
        activity.findViewById(R.id.cancelButton).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(activity, R.id.statusTextView).equals(TaxiStatusResponse.RIDE_STATUS_CANCELED));
    }

    @Test
    public void homeFollowsTheRideInProgressAndItsTrackerOpensTheStatusScreen() throws Exception {
        LoginRequest user = signIn("14900000103");
        // A scheduled ride a day ahead: 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int and
        // is added to the current time as a long.
        callRide(user, new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
        // Then an immediate ride, whose code home must show.
        String code = callRide(user);
        ConfigResponse config = Preferences.getConfigResponse();
        // The saved config is marked as having a ride in progress, and the force-update flag is
        // set, both before HomeActivity is built.
        config.setTemPedidoEmAndamento("1");
        new ConfigService().saveConfig(config);
        Preferences.setForceConfigUpdate(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        waitFor(() -> text(home, R.id.companyTextView).contains(code));
        // Back leaves home open, and CallStatusActivity is then awaited among the started
        // activities because it is not started at once.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(CallStatusActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The scheduled rides' count, which the menu's badge shows.
        assertEquals(1, Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt());
        // Cancelling from home ends the immediate ride.
        cancel(home);
    }

    @Test
    public void trackerShowsTheServersMessageUntilItIsClosed() throws Exception {
        signIn("14900000104");
        ConfigResponse config = Preferences.getConfigResponse();
        // The client message saved in the config is what the tracker shows as its dialog.
        config.setMsgClient("Promoção de hoje");
        new ConfigService().saveConfig(config);
        // The phone's notification sound, which the tracker plays with the message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        // The tracker starts only after the sound is registered, since Robolectric's media player
        // shadow rejects data sources it has no media info for.
        Activity activity = Robolectric.buildActivity(ConfigTrackingActivity.class).setup().get();

        waitFor(() -> dialog() != null && dialog().isShowing());
        AlertDialog shown = dialog();
        assertEquals("Promoção de hoje", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the dialog is gone, it was the only dialog shown in this test, and the tracker
        // started no activity.
        assertFalse(shown.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }


    @Test
    public void theStatusMapLoadsAgainInANewViewAndALoadReportedAfterLeavingIsIgnored() throws Exception {
        signIn("14900000103");
        // A plain FragmentActivity hosts the map fragment alone, with the provider name "google".
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        WebCallStatusMapFragment map = WebCallStatusMapFragment.newInstance("google");
        manager.beginTransaction().add(android.R.id.content, map).commitNow();
        // Two rounds: each finishes the page load on the current view and expects the loadMap
        // script. Detaching and attaching then builds a new view, so the second round checks that
        // the map loads again there.
        for (int view = 0; view < 2; view++) {
            WebView page = map.getView().findViewById(R.id.mapWebView);
            // Robolectric does not run the page, so onPageFinished is called by hand with the last
            // loaded URL.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:loadMap("));
            manager.beginTransaction().detach(map).commitNow();
            manager.beginTransaction().attach(map).commitNow();
        }
        // The last view is kept, the fragment is removed, and the bridge's load report is sent
        // afterwards. Finishing without an exception from invoke is the check.
        WebView page = map.getView().findViewById(R.id.mapWebView);
        manager.beginTransaction().remove(map).commitNow();
        loadMap(page);
    }
}
