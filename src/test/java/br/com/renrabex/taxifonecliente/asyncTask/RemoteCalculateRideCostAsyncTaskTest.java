/*
 * Runs RemoteCalculateRideCostAsyncTask against StubServers, idling the main looper until the
 * success callback fires. It then binds the returned car types by hand through CarTypesAdapter to
 * check each row's price and opacity overlay. The same CallTaxiRequest goes to the task and to the
 * adapter. The test checks that the task sets the request's car type to the first one and that an
 * unplaced tap leaves it unchanged.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renrabex.taxifonecliente.adapter.CarTypesAdapter;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

/**
 * The app server's estimate: its car types with their prices, as the map's list shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCalculateRideCostAsyncTaskTest {

    @Test
    public void theServersCarTypesArePricedInTheList() throws Exception {
        StubServers.startAll();
        // Only a status is read, and ConfigService saves it, so no local fares are set before the
        // server is asked.
        ConfigResponse config = new Persister().read(ConfigResponse.class, "<response><status>1</status></response>", false);
        new ConfigService().saveConfig(config);
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@email.example");
        Preferences.user.setLoginRequest(account);
        Address origin = new Address(new Locale("pt", "BR"));
        origin.setLatitude(-22.2139);
        origin.setLongitude(-49.9458);
        CallTaxiRequest request = new CallTaxiRequest();
        // A real Activity is built because the task and the adapter take it as their context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        new RemoteCalculateRideCostAsyncTask(activity, config).setCallTaxiRequest(request).setOriginAddress(origin)
                .setDestination(new LatLng(-22.2400, -49.9400)).setOnSuccess(done::set).execute();
        // The same polling as in the local estimate: idle the main looper until success or until
        // 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        // done.get() is not checked for null, so a timeout shows up here as a
        // NullPointerException.
        List<RouteCarType> carTypes = done.get().getRouteData().getCarTypes();
        assertEquals("Comum", carTypes.get(0).getLabel());
        assertEquals("Executivo", carTypes.get(1).getLabel());
        // The first car type is the request's until the user picks another.
        assertEquals("Comum", request.getRouteCarType().getType());

        // The RecyclerView is never attached to a window; it serves only as the parent for
        // onCreateViewHolder and as the adapter's list.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        CarTypesAdapter adapter = new CarTypesAdapter(activity, request, list);
        double[] prices = new double[2];
        for (int i = 0; i < 2; i++) {
            CarTypesAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            // The R$ prefix is stripped before parsing, and Double.parseDouble accepts only a dot
            // as decimal separator.
            prices[i] = Double.parseDouble(row.priceTextView.getText().toString().replace("R$", ""));
            // Only row 0, the request's current car type, has its opacity overlay gone.
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, row.opacityView.getVisibility());
        }
        // The executive car costs 1.4 times the common one, both with the app's 10% discount.
        assertEquals(prices[0] * 1.4, prices[1], 0.02);
        // The discounted list price must be lower than the task's own price value.
        assertTrue(prices[0] < done.get().getPrice().getValue().doubleValue());
        // A tap on a row the list has not laid out yet (no adapter position) is ignored.
        adapter.onCreateViewHolder(list, 0).contentLayout.performClick();
        // The request still holds the first type, so the unplaced tap changed nothing.
        assertEquals("Comum", request.getRouteCarType().getType());
    }
}
