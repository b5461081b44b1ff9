/*
 * Builds HomeActivity with a config freshly fetched from the servers that StubServers starts. It
 * puts MenuFragment in the container, taps the favourites entry and checks the empty-list text.
 * The controller kept in screen is paused after the test, as on leaving the screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.MenuFragment;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The screen under test: paused at the end, so that its config tracker stops as on leaving it. */
    private ActivityController<? extends HomeActivity> screen;

    @After
    public void leaveTheScreen() {
        // screen is null only if the test failed before building it.
        if (screen != null) {
            screen.pause();
        }
    }

    @BeforeClass
    public static void startStandIns() {
        StubServers.startAll();
    }

    @Test
    public void theMenusFavouritesEntryOpensTheFavouritesList() {
        // The config is fetched with an empty ConfigRequest and stamped with the present time
        // before it is stored.
        ConfigResponse config = TaxifoneServiceClientFactory.create().configSync(new ConfigRequest());
        config.setLastUpdateDate(new Date());
        Preferences.setConfigResponse(config);
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();

        // commitNow attaches the menu synchronously, so favoritosButton exists on the next line.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MenuFragment()).commitNow();
        home.findViewById(R.id.favoritosButton).performClick();
        // The work posted by the click runs only when the main looper is idled, so the favourites
        // list is shown before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // A user with no saved favourites gets the no_favorites text in emptyTextView.
        assertEquals(home.getString(R.string.no_favorites),
                ((TextView) home.findViewById(R.id.emptyTextView)).getText().toString());
    }
}
