/*
 * Tests of the local fare estimate. config builds a ConfigResponse from XML with fixed fares, and
 * price calls LocalCalculateRideCostAsyncTask.getPrice directly on a set distance, so band,
 * discount and minimum rules can be checked with exact sums. estimate instead runs the whole task
 * against StubServers and idles the main looper until the success callback fires. It then shows
 * the task's dialogs, so the tests can check whether the dialog for a city without fares appears.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Location;
import android.os.Looper;

import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

/**
 * PriceCalculator's fare bands, discounts and minimum prices, as the local estimate sets it up
 * from the config.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCalculateRideCostAsyncTaskTest {

    /**
     * Empty discount and minimum strings leave the price untouched, as the expected prices in
     * theBandFollowsTheDayAndHour show.
     */
    static ConfigResponse config(String discount, String minimum) throws Exception {
        return config(discount, minimum, "");
    }

    static ConfigResponse config(String discount, String minimum, String more) throws Exception {
        // Non-strict reading (false) lets Persister skip elements with no matching field. The
        // fares are flag-fall 4.0 with 2.0 per km in band 1 and 3.0 in band 2; the motorcycle's
        // are 1.0, 1.5 and 2.0. Band 1 runs from 6:00 until band 2 starts at 20:00 on weekdays,
        // and from 8:00 to 14:00 on Saturdays. The factor is 1.0 and the straight-line factor 1.3.
        return new Persister().read(ConfigResponse.class, "<response><status>1</status>"
                + "<tarifa_bandeirada>4.0</tarifa_bandeirada><tarifa_km_b1>2.0</tarifa_km_b1><tarifa_km_b2>3.0</tarifa_km_b2>"
                + "<tarifa_moto_bandeirada>1.0</tarifa_moto_bandeirada><tarifa_moto_km_b1>1.5</tarifa_moto_km_b1>"
                + "<tarifa_moto_km_b2>2.0</tarifa_moto_km_b2><tarifa_fator>1.0</tarifa_fator>"
                + "<tarifa_bandeira1_inicio>6:00</tarifa_bandeira1_inicio><tarifa_bandeira2_inicio>20:00</tarifa_bandeira2_inicio>"
                + "<tarifa_bandeira1_inicio_sabado>8:00</tarifa_bandeira1_inicio_sabado><tarifa_bandeira1_fim_sabado>14:00</tarifa_bandeira1_fim_sabado>"
                + "<desconto_valor>" + discount + "</desconto_valor><ride_cost_min>" + minimum + "</ride_cost_min>"
                + "<ride_cost>estimation_with_discount</ride_cost><straight_line_factor>1.3</straight_line_factor>" + more + "</response>", false);
    }

    /** 10 km on 18 Dec 2026 (a Friday) plus the given days, at the given hour. */
    static RidePrice price(ConfigResponse config, double km, int plusDays, int hour, boolean motorcycle) {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDate(new GregorianCalendar(2026, Calendar.DECEMBER, 18 + plusDays, hour, 0).getTime());
        request.setTaxiEspecial(motorcycle);
        // getPrice is called without execute, so the price comes only from the given km and 20,
        // with no routing or server call.
        return new LocalCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), config)
                .setCallTaxiRequest(request)
                .setDistanceAndTime(km, 20)
                .getPrice();
    }

    @Test
    public void theBandFollowsTheDayAndHour() throws Exception {
        ConfigResponse config = config("", "");
        // Band 1 gives 4.0 + 10 × 2.0 = 24.0; band 2 at 21:00 gives 4.0 + 10 × 3.0 = 34.0.
        assertEquals(24.0, price(config, 10, 0, 10, false).get().doubleValue(), 0.001);  // Friday 10:00, B1
        assertEquals(34.0, price(config, 10, 0, 21, false).get().doubleValue(), 0.001);  // Friday 21:00, B2
        assertEquals(24.0, price(config, 10, 1, 10, false).get().doubleValue(), 0.001);  // Saturday inside its window
        assertEquals(34.0, price(config, 10, 1, 15, false).get().doubleValue(), 0.001);  // Saturday after it
        assertEquals(34.0, price(config, 10, 2, 10, false).get().doubleValue(), 0.001);  // Sunday is B2
        // The motorcycle in band 1 costs 1.0 + 10 × 1.5 = 16.0.
        assertEquals(16.0, price(config, 10, 0, 10, true).get().doubleValue(), 0.001);   // the motorcycle's fares
    }

    @Test
    public void aPercentageOrAnAmountIsTakenOff() throws Exception {
        // 10% of 24.0 is 2.4, so get(true) gives 21.6, while get(false) keeps the full 24.0.
        RidePrice percent = price(config("10%", ""), 10, 0, 10, false);
        assertTrue(percent.hasDiscount());
        assertEquals(24.0, percent.get(false).doubleValue(), 0.001);
        assertEquals(21.6, percent.get(true).doubleValue(), 0.001);

        // A fixed R$5 comes off the 24.0 fare, leaving 19.0.
        assertEquals(19.0, price(config("R$5", ""), 10, 0, 10, false).getWithDiscount().doubleValue(), 0.001);
        // A zero percentage counts as no discount at all.
        assertFalse(price(config("0%", ""), 10, 0, 10, false).hasDiscount());
        // A value marked neither "%" nor "R$" takes nothing off.
        assertEquals(24.0, price(config("10", ""), 10, 0, 10, false).get().doubleValue(), 0.001);
    }

    @Test
    public void aShortRideCostsTheMinimum() throws Exception {
        // 0.5 km costs 4.0 + 0.5 × 2.0 = 5.0, below the 6.0 minimum, so 6.0 is charged; 10 km at
        // 24.0 is above the minimum and unchanged.
        assertEquals(6.0, price(config("", "6.0"), 0.5, 0, 10, false).get().doubleValue(), 0.001);
        assertEquals(24.0, price(config("", "6.0"), 10, 0, 10, false).get().doubleValue(), 0.001);
    }

    /** From Marília's centre to a point about 3 km away, on a Friday at 10:00. */
    static CalculateRideCostAsyncTask estimate(ConfigResponse config, String city) {
        // The servers are started and the config and an account are put in Preferences before the
        // task is built and executed.
        StubServers.startAll();
        Preferences.setConfigResponse(config);
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@email.example");
        Preferences.user.setLoginRequest(account);
        Address origin = new Address(new Locale("pt", "BR"));
        origin.setLatitude(-22.2139);
        origin.setLongitude(-49.9458);
        origin.setSubAdminArea(city);
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDate(new GregorianCalendar(2026, Calendar.DECEMBER, 18, 10, 0).getTime());
        // The success callback hands the finished task to this reference, which the loop below
        // polls.
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        CalculateRideCostAsyncTask task = new LocalCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), config)
                .setCallTaxiRequest(request)
                .setOriginAddress(origin)
                .setDestination(new LatLng(-22.2400, -49.9400))
                .setShowCityWithoutValuesDialog(true)
                .setOnSuccess(done::set);
        task.execute();
        // The task's result reaches the callback through the main looper, which Robolectric only
        // runs when idled, so the loop idles it until success or until 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timed-out estimate fails here with a clear message instead of a NullPointerException
        // further on.
        assertTrue("the estimate ended", done.get() != null);
        // Dialogs are shown only when asked, after the estimate; the tests then read the latest
        // one from ShadowAlertDialog.
        task.showDialogs();
        return task;
    }

    /**
     * Location.distanceBetween gives the great-circle distance in metres, turned into km; the
     * tests scale it by the config's straight-line factor of 1.3.
     */
    static double straightKm() {
        float[] metres = new float[1];
        Location.distanceBetween(-22.2139, -49.9458, -22.2400, -49.9400, metres);
        return metres[0] / 1000.0;
    }

    @Test
    public void theRouteAndTheCitysFaresPriceTheRide() throws Exception {
        CalculateRideCostAsyncTask task = estimate(config("", ""), "Marília");
        DistanceAndTime distance = task.getDistanceAndTime();
        assertFalse(distance.isStraightLine);
        // The routed distance matches straight km × 1.3 within 50 m, even though isStraightLine is
        // false.
        assertEquals(straightKm() * 1.3, distance.distanceInKm, 0.05);
        // The app server's fares for Marília, not the config's.
        assertEquals(4.50 + distance.distanceInKm * 2.75, task.getPrice().get().doubleValue(), 0.01);
        // The first car type's price carries the config's ride_cost name.
        assertEquals(task.getRouteData().getCarTypes().get(0).getPrice().getType().getName(), "estimation_with_discount");
        // Marília has fares of its own, so no dialog is showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void withoutARouteTheStraightLineAndTheConfigsFaresCount() throws Exception {
        // A HERE key without its code part makes the routing fail.
        CalculateRideCostAsyncTask task = estimate(config("", "", "<geocode_key_here>BROKEN</geocode_key_here>"), "Bauru");
        DistanceAndTime distance = task.getDistanceAndTime();
        assertTrue(distance.isStraightLine);
        assertEquals(straightKm() * 1.3, distance.distanceInKm, 0.01);
        // Without a route, time is 2 minutes per km, truncated: about 2.96 km × 1.3 = 3.85 km
        // gives 7.7, and so 7 minutes.
        assertEquals((int) (distance.distanceInKm * 2), distance.timeInMinutes.intValue());
        // The config's band-1 fares apply: 4.0 + 3.85 × 2.0 is about 11.7.
        assertEquals(4.0 + distance.distanceInKm * 2.0, task.getPrice().get().doubleValue(), 0.01);
        // Bauru has no fares of its own.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
