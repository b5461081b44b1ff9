/*
 * Robolectric tests of the saved-addresses screen, driven end to end through its views. Each test
 * empties the Room database on an io thread and stores a config dated now in Preferences. It then
 * builds the list screen and polls with AccountScreens.waitFor until the asynchronous loads show
 * in the views. The first test adds a favourite through FavoriteAddActivity and an injected
 * address search result, then ticks and deletes it. The second checks that the reload after the
 * add screen returns drops an earlier tick. The shared screen field lets the @After hook pause
 * whichever screen a test built.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.widget.ListAdapter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class UserAddressListActivityTest {

    /** The screen under test: paused at the end, so that its config tracker stops as on leaving it. */
    private ActivityController<? extends UserAddressListActivity> screen;

    /**
     * Runs after each test, even a failed one; screen is still null if a test failed before
     * building it, hence the check.
     */
    @After
    public void leaveTheScreen() {
        if (screen != null) {
            screen.pause();
        }
    }


    @Test
    public void favouriteAddedThroughItsScreenIsListedAndTheCheckedOneDeleted() throws Exception {
        // clearAllTables is run on an io scheduler and awaited, since Room refuses it on the main
        // thread; without it, rows left by another test would break the empty-text and count
        // checks.
        Completable.fromAction(() -> MainDB.getInstance().clearAllTables()).subscribeOn(Schedulers.io()).blockingAwait();
        // A config dated now is put in Preferences before the screen is built, so the screen
        // starts with a config already stored.
        ConfigResponse config = new ConfigResponse();
        config.setLastUpdateDate(new Date());
        Preferences.setConfigResponse(config);

        screen = Robolectric.buildActivity(UserAddressListActivity.class).setup();
        UserAddressListActivity list = screen.get();
        TextView empty = list.findViewById(R.id.emptyTextView);
        View add = list.findViewById(R.id.addButton);
        // The add button is waited for before the empty text is checked, so the check runs after
        // the screen's first load instead of racing it.
        AccountScreens.waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // add a favourite: pick its address, name it, save
        add.performClick();
        // The add button starts FavoriteAddActivity for a result; its intent is used both to build
        // that screen and later to deliver the result back to the list, so Robolectric matches the
        // original request.
        Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        FavoriteAddActivity favoriteAdd = Robolectric.buildActivity(FavoriteAddActivity.class, addIntent).setup().get();
        favoriteAdd.findViewById(R.id.addressTextView).performClick();
        // Tapping the address field must start AddressSearchActivity for a result; the assertion
        // makes sure the next started activity is that search and not another.
        ShadowActivity.IntentForResult search = shadowOf(favoriteAdd).getNextStartedActivityForResult();
        assertEquals(AddressSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare("Rua Nove de Julho");
        address.setSubThoroughfare("100");
        address.setSubAdminArea("Marília");
        address.setAdminArea("SP");
        address.setLatitude(-22.2139);
        address.setLongitude(-49.9458);
        // The search's reply is delivered directly: an Address with street, number, city, state
        // and coordinates under EXTRA_OUT_ADDRESS, with RESULT_OK as the search screen's result.
        shadowOf(favoriteAdd).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address));
        ((EditText) favoriteAdd.findViewById(R.id.nameEditText)).setText("Casa");
        favoriteAdd.findViewById(R.id.saveButton).performClick();
        // Saving is asynchronous, so the test waits for the add screen to finish before reading
        // its result code.
        AccountScreens.waitFor(favoriteAdd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(favoriteAdd).getResultCode());

        // back on the list, which reloads from the database
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        ListView listView = list.findViewById(R.id.addressList);
        // The adapter can be null or still the old one until the reload ends, so both the null
        // check and the count of 1 are polled.
        AccountScreens.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        // The stored row is read back to prove the typed name reached the database, not only the
        // list.
        TaxifoneAddress saved = MainDB.getInstance().taxifoneAddressDao().findAllByType(TaxifoneAddress.TYPE_FAVORITE).blockingGet().get(0);
        assertEquals("Casa", saved.getName());

        // tick it and delete it
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        list.findViewById(R.id.deleteButton).performClick();
        // Delete asks for confirmation in an AlertDialog; its positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the single favourite is gone the count drops to 0 and the empty text shows again.
        AccountScreens.waitFor(() -> listView.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }


    @Test
    public void aReloadOfTheListDropsTheTicksItClears() throws Exception {
        Completable.fromAction(() -> MainDB.getInstance().clearAllTables()).subscribeOn(Schedulers.io()).blockingAwait();
        // Two favourites are inserted straight through the DAO, with blockingGet waiting for each,
        // so the screen opens with two rows.
        for (String name : new String[]{"Casa", "Trabalho"}) {
            TaxifoneAddress favourite = new TaxifoneAddress();
            favourite.setType(TaxifoneAddress.TYPE_FAVORITE);
            favourite.setName(name);
            favourite.setStreet("Rua " + name);
            MainDB.getInstance().taxifoneAddressDao().insertSingle(favourite).blockingGet();
        }
        ConfigResponse config = new ConfigResponse();
        config.setLastUpdateDate(new Date());
        Preferences.setConfigResponse(config);
        screen = Robolectric.buildActivity(UserAddressListActivity.class).setup();
        UserAddressListActivity list = screen.get();
        ListView listView = list.findViewById(R.id.addressList);
        AccountScreens.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 2);
        shadowOf(listView).populateItems();
        // Row 0 is ticked before the reload; the reload must clear that tick.
        shadowOf(listView).performItemClick(0);

        // a favourite added on its screen reloads the list, with no row ticked
        list.findViewById(R.id.addButton).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The adapter is kept before the result arrives, because a reload is detected by the
        // ListView getting a different adapter object.
        ListAdapter before = listView.getAdapter();
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        AccountScreens.waitFor(() -> listView.getAdapter() != before);
        // The first row's name after the reload is kept, to check that it survives the delete.
        String kept = ((TaxifoneAddress) listView.getAdapter().getItem(0)).getName();
        shadowOf(listView).populateItems();
        // Only row 1 is ticked now; if the old tick on row 0 had survived, both rows would be
        // deleted and the count would be 0 instead of 1.
        shadowOf(listView).performItemClick(1);
        list.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountScreens.waitFor(() -> listView.getAdapter().getCount() < 2);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(kept, ((TaxifoneAddress) listView.getAdapter().getItem(0)).getName());
    }
}
