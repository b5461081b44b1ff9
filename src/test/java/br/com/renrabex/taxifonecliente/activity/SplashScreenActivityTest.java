/*
 * Starts SplashScreenActivity against stub servers and checks which screen it opens next in four
 * cases: nothing stored, a stored account, no network, and a pending PIN. nextScreen drives the
 * main looper and real time together until the splash starts another activity. It then takes that
 * start off the queue, so a later peek sees only newer starts.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() {
        // Every test needs the stub servers running before the splash screen is built.
        StubServers.startAll();
    }

    @Test
    public void withNothingStoredFetchesServersAndConfigThenOpensTheLoginTabs() {
        // With no stored account, the splash fetches the server hosts and the config, then opens
        // the login tabs and finishes itself.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(LoginTabsActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
        // The host list is saved in the default shared preferences, and the stub servers answer
        // with the local loopback address.
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(context).getString("taxifoneService.hosts", null));
        assertNotNull(Preferences.getConfigResponse().getLastUpdateDate());
    }

    @Test
    public void aStoredAccountLogsInAndOpensTheMap() {
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@email.example");
        // The password is kept in the stored account as given and sent as stored.
        account.setPassword("3D261043A74BA608C887");
        PreferencesUtils.setObject("account", account);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(MapActivity.class.getName(), nextScreen(splash));
        // A successful login replaces the stored account with the server's data, which adds a
        // mobile number the test never set.
        assertEquals("14955556666", PreferencesUtils.getObject("account", LoginRequest.class).getMobile());
    }

    @Test
    public void withoutNetworkAsksToTryAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.network_connection_required), shadowOf(dialog).getMessage().toString());

        // The network is restored before the dialog's retry is clicked, so the retry can carry on
        // to the login tabs.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginTabsActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void comingBackFromThePinScreenDoesNotStartOver() {
        AccountScreens.startServersAndFetchConfig();
        LoginRequest account = new LoginRequest();
        account.setAction("registry");
        account.setEmail("pin@email.example");
        account.setMobile("14911113333");
        account.setPassword("3D261043A74BA608C887");
        // The account is registered on the server with the "registry" action, so the splash finds
        // its PIN still pending and opens PinValidationActivity.
        TaxifoneServiceClientFactory.create().loginSync(account);
        PreferencesUtils.setObject("account", account);

        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(PinValidationActivity.class.getName(), nextScreen(controller.get()));
        // Passing the splash through pause, stop, restart and resume stands for a return from the
        // PIN screen.
        controller.pause().stop().restart().resume();
        // The looper is run for about three seconds in 50 ms steps, which leaves time for any
        // start the splash would trigger on resume.
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The earlier nextScreen call already took the PIN screen's start off the queue, so any
        // start seen here would be a new one.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    /** Runs the main looper, as time goes by, until the splash screen starts another screen. */
    private static String nextScreen(SplashScreenActivity splash) {
        // The loop gives up after 20 seconds of real time and fails with "no next screen".
        long end = System.currentTimeMillis() + 20_000;
        while (shadowOf(splash).peekNextStartedActivity() == null) {
            assertTrue("no next screen", System.currentTimeMillis() < end);
            // Idling advances the looper's clock for delayed messages. The real sleep lets work on
            // other threads, such as requests to the stub servers, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // getNextStartedActivity removes the intent it returns, unlike the peek used in the loop.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
