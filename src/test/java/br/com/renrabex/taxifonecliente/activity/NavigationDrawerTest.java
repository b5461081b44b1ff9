/*
 * Builds the main map screen with location permissions granted, taps drawer rows and reads the
 * intent each tap starts. One test checks the share, report and partner rows against the fetched
 * config. The other test rewrites the saved config through reflection before building the screen,
 * so that the card row opens the card list.
 */
package br.com.renrabex.taxifonecliente.activity;

import org.robolectric.util.ReflectionHelpers;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import br.com.renrabex.taxifonecliente.R;

/**
 * The drawer's share, report and partners entries, as the main screen hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * Clicks a drawer row and then advances the main looper by 300 ms of fake time, so work the
     * click posts or delays runs before the intent is read. getNextStartedActivity removes the
     * intent it returns, so each tap sees only the activity that tap started.
     */
    private static Intent tap(MapActivity activity, int entry) {
        activity.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareReportAndPartnersGoWhereTheDrawerSendsThem() {
        AccountScreens.startServersAndFetchConfig();
        // Granted before the activity is built, so its setup runs with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        // Sharing goes out as an ACTION_SEND intent carrying the text in EXTRA_TEXT, rather than
        // to a screen of the app.
        Intent share = tap(activity, R.id.shareLayout);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Peça seu táxi pelo app", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MenuReportActivity.class.getName(), tap(activity, R.id.menuReportLayout).getComponent().getClassName());
        assertEquals(PartnerListActivity.class.getName(), tap(activity, R.id.partnersLayout).getComponent().getClassName());
    }


    @Test
    public void theCardEntryLeadsToTheCardsWhenCardsAreTokenisedAtIpag() {
        AccountScreens.startServersAndFetchConfig();
        // The fetched config is read back, three fields are written through ReflectionHelpers, and
        // it is saved again. All of this happens before the activity is built, so the drawer is
        // laid out from the changed values.
        ConfigResponse config = Preferences.getConfigResponse();
        ReflectionHelpers.setField(config, "bandeirasCcred", "");
        ReflectionHelpers.setField(config, "ipagAuth", "loja");
        ReflectionHelpers.setField(config, "ipagCardToken", "1");
        Preferences.setConfigResponse(config);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        assertEquals(CreditCardListActivity.class.getName(), tap(activity, R.id.cartoesDeCreditoLayout).getComponent().getClassName());
    }
}
