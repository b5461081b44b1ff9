/*
 * Exercises the ride history screen against the servers that StubServers starts once for the
 * class. Before each test a new user is registered, with an id taken from System.nanoTime, so only
 * that user's rides appear. Tests place rides through TaxifoneServiceClientFactory and store a
 * config fetched for the user's mobile. They then build HistoryListActivity, where the
 * cancelAgenda extra chooses between the full history and the list of scheduled rides. Helpers
 * open the first ride, confirm its cancel, or route the detail's AsyncTask into a list through
 * ShadowPausedAsyncTask.overrideExecutor, so a test can act before that load runs. The controller
 * kept in screen is paused after each test.
 */
package br.com.renrabex.taxifonecliente.activity;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.List;
import java.util.ArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {

    /** The screen under test: paused at the end, so that its config tracker stops as on leaving it. */
    private ActivityController<? extends HistoryListActivity> screen;

    /**
     * screen stays null when a test never calls open, and the null check keeps this step from
     * throwing.
     */
    @After
    public void leaveTheScreen() {
        if (screen != null) {
            screen.pause();
        }
    }

    /**
     * The current test's user, set in signedIn and read by callTaxi and open.
     */
    private LoginRequest account;

    @BeforeClass
    public static void startStandIns() {
        StubServers.startAll();
    }

    @Before
    public void signedIn() {
        // a user of its own, so that rides of other tests stay out of its lists
        String id = String.valueOf(System.nanoTime() % 100000000);
        account = new LoginRequest();
        account.setAction("registry");
        account.setName("Cliente " + id);
        account.setEmail("cliente" + id + "@email.example");
        account.setMobile("149" + id);
        account.setPassword("hash" + id);
        // The user is registered with the server first and then stored under "account" as the
        // signed-in user.
        TaxifoneServiceClientFactory.create().loginSync(account);
        PreferencesUtils.setObject("account", account);
    }

    /**
     * Places one ride for the current user, from a fixed origin in Marília to Rua Bahia, and
     * returns the code the server gave it; the tests pass null or a date one day ahead.
     */
    private String callTaxi(Date scheduled) {
        Address origin = new Address(Locale.getDefault());
        origin.setThoroughfare("Av. Sampaio Vidal");
        origin.setSubThoroughfare("500");
        origin.setSubLocality("Centro");
        origin.setSubAdminArea("Marília");
        origin.setAdminArea("SP");
        origin.setLatitude(-22.2171);
        origin.setLongitude(-49.9501);
        Address destination = new Address(Locale.getDefault());
        destination.setThoroughfare("Rua Bahia");
        destination.setSubAdminArea("Marília");
        destination.setLatitude(-22.2300);
        destination.setLongitude(-49.9300);
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDate(scheduled);
        return TaxifoneServiceClientFactory.create().call(request, origin, destination, account, true).getCode();
    }

    private HistoryListActivity open(boolean cancelAgenda) {
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.setMobile(account.getMobile());
        ConfigResponse config = TaxifoneServiceClientFactory.create().configSync(configRequest);
        config.setLastUpdateDate(new Date());
        PreferencesUtils.setObject("config", config);
        screen = Robolectric.buildActivity(HistoryListActivity.class,
                new Intent().putExtra("cancelAgenda", cancelAgenda)).setup();
        return screen.get();
    }

    @Test
    public void historyListsTheRidesAndOpensOneWithItsPrices() throws Exception {
        // The new user has just this one ride, so item 0 of the list is this ride.
        String code = callTaxi(null);
        HistoryListActivity activity = open(false);

        ListView list = activity.findViewById(R.id.list);
        AccountScreens.waitFor(() -> list.getAdapter() != null);
        assertTrue(list.getAdapter().getCount() >= 1);
        // populateItems lays out the ListView's rows, which performItemClick(0) needs in order to
        // have a row to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        AccountScreens.waitFor(() -> activity.findViewById(R.id.contentLinearLayout) != null
                && activity.findViewById(R.id.contentLinearLayout).getVisibility() == View.VISIBLE);
        assertEquals(code, ((TextView) activity.findViewById(R.id.codeTextView)).getText().toString());
        // In the full history (cancelAgenda false) the detail shows the final price and hides the
        // cancel button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finalPriceLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void scheduledRidesAreCancelledAndTheListAndCountFollow() throws Exception {
        // 24 * 3600 * 1000L is 86,400,000 ms, so both rides are booked one day ahead.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        callTaxi(tomorrow);
        callTaxi(tomorrow);
        HistoryListActivity activity = open(true);
        // a stale count of one: the first cancel brings it to zero, the second keeps it there
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        config.setQtdePedidosAgendados("1");
        PreferencesUtils.setObject("config", config);

        // Runs twice, with left = 1 and then left = 0, matching the rows still listed after each
        // cancel.
        for (int left = 1; left >= 0; left--) {
            cancelTheFirstRide(activity);
            // A copy of left, because the lambda below needs an effectively final value.
            int expected = left;
            // Waits until the detail has closed (btnCancel gone) and the reloaded list holds
            // `expected` rows: two rides become one, then none.
            AccountScreens.waitFor(() -> activity.findViewById(R.id.btnCancel) == null
                    && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                    && ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == expected);
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("cancelado."));
            assertEquals("0", PreferencesUtils.getObject("config", ConfigResponse.class).getQtdePedidosAgendados());
        }
        // Once no ride is left, the empty text is visible and text_cancel is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_cancel).getVisibility());
    }

    @Test
    public void theCallCentresRideForTheNextDayIsListedAndCancelled() throws Exception {
        account.setEmail("cliente@email.example"); // agenda.1 of the app server's settings
        // This user's details lead the server to list a ride booked by the call centre, with no
        // ride placed by the test.
        account.setMobile("14955556666");
        PreferencesUtils.setObject("account", account);
        HistoryListActivity activity = open(true);
        ListView list = activity.findViewById(R.id.list);
        AccountScreens.waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        // the call centre's ride is booked for the day after the stand-ins started
        long started = Long.parseLong(System.getProperty("stubs.started"));
        // Start time plus 86,400,000 ms, formatted as dd/MM/yyyy; the status line must end with
        // that date and " 08:30".
        String tomorrow = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(started + 24 * 3600 * 1000L));
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.text_status_code)).getText().toString().endsWith(tomorrow + " 08:30"));
        assertEquals("Avenida Sampaio Vidal, 500 - Centro - Marília/SP", ((TextView) list.getChildAt(0).findViewById(R.id.text_address)).getText().toString());
        shadowOf(list).performItemClick(0);
        AccountScreens.waitFor(() -> activity.findViewById(R.id.btnCancel) != null);
        // Cancelling and confirming the only ride leaves the list empty, which the final wait
        // checks.
        activity.findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountScreens.waitFor(() -> activity.findViewById(R.id.emptyTextView) != null
                && activity.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);
    }


    /** Opens the first ride of the list and confirms its cancel. */
    private static void cancelTheFirstRide(HistoryListActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        AccountScreens.waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Waiting for both the cancel button and the visible content means the click lands on a
        // detail that has loaded.
        AccountScreens.waitFor(() -> activity.findViewById(R.id.btnCancel) != null
                && activity.findViewById(R.id.contentLinearLayout).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnCancel).performClick();
        // Returns without waiting for the server's reply, so callers do their own waiting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens the first ride of the list with the detail's load held back, returning the held load. */
    private List<Runnable> openTheFirstRideWithItsLoadHeld(HistoryListActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        AccountScreens.waitFor(() -> list.getAdapter() != null);
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are added to held instead of running; nothing in this method
        // restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Returns once the detail view exists and at least one load has been held.
        AccountScreens.waitFor(() -> activity.findViewById(R.id.contentLinearLayout) != null && !held.isEmpty());
        return held;
    }

    @Test
    public void aRideCancelledBeforeItsDetailsLoadIsAnnouncedByItsCode() {
        String code = callTaxi(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        HistoryListActivity activity = open(true);
        // The held loads are never run, so the detail is cancelled without its data; the toast
        // must still name the code callTaxi returned.
        openTheFirstRideWithItsLoadHeld(activity);
        activity.findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountScreens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(code));
    }

    @Test
    public void aCancelAnsweredAfterTheUserLeftTheDetailsIsAnnouncedAndKeepsTheList() {
        String code = callTaxi(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        HistoryListActivity activity = open(true);
        cancelTheFirstRide(activity);
        // The post runs only when the main looper is next idled, which places the back press
        // between the confirm click and the cancel's reply.
        new Handler(Looper.getMainLooper()).post(activity::onBackPressed); // after the answer, before the reply
        AccountScreens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(code));
        // The back press leaves only the details; the list screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheListOrTheDetailsLoadLeavesThemUnshown() throws Exception {
        callTaxi(null);
        HistoryListActivity activity = open(false);
        List<Runnable> held = openTheFirstRideWithItsLoadHeld(activity);
        // The detail is popped first, and the held loads then run and are delivered by idle to a
        // fragment that is no longer shown; this test has no assertions, so it passes as long as
        // nothing throws.
        activity.getSupportFragmentManager().popBackStackImmediate();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // the scheduled rides' list, left as soon as it asked for them
        HistoryListActivity agenda = Robolectric.buildActivity(HistoryListActivity.class,
                new Intent().putExtra("cancelAgenda", true)).create().start().get();
        agenda.getSupportFragmentManager().beginTransaction()
                .remove(agenda.getSupportFragmentManager().findFragmentByTag("listAgenda")).commitNow();
        // A second of real time lets a reply from a background thread reach the main looper, which
        // idle then drains into the removed fragment.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
