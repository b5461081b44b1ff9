/*
 * Checks the static status helpers of CallStatusFragment against the ride status constants of
 * TaxiStatusResponse and against null. An open or forwarded ride may be canceled and its
 * destination changed. A started ride allows only a destination change. Rate, finished, canceled
 * and close allow neither and count as no longer in progress. The test also pins which string
 * resource the status text maps to.
 */
package br.com.renrabex.taxifonecliente.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;

import org.junit.Test;

/**
 * Which ride status keeps the screen asking, what it lets the passenger do and what it says.
 */
public class CallStatusFragmentTest {

    @Test
    public void eachRideStatusShowsWhatItAllows() {
        for (String status : new String[]{TaxiStatusResponse.RIDE_STATUS_OPEN, TaxiStatusResponse.RIDE_STATUS_FORWARDED}) {
            assertTrue(CallStatusFragment.canCancel(status) && CallStatusFragment.canChangeDestination(status));
            assertTrue(CallStatusFragment.isRideInProgress(status));
        }
        // Once the ride has started, cancelling is no longer offered, but the destination may
        // still change.
        assertFalse(CallStatusFragment.canCancel(TaxiStatusResponse.RIDE_STATUS_STARTED));
        assertTrue(CallStatusFragment.canChangeDestination(TaxiStatusResponse.RIDE_STATUS_STARTED));
        // The rate status is grouped with the ended ones, so a ride awaiting its rating offers no
        // actions.
        for (String status : new String[]{TaxiStatusResponse.RIDE_STATUS_RATE, TaxiStatusResponse.RIDE_STATUS_FINISHED,
                TaxiStatusResponse.RIDE_STATUS_CANCELED, TaxiStatusResponse.RIDE_STATUS_CLOSE}) {
            assertFalse(CallStatusFragment.canCancel(status) || CallStatusFragment.canChangeDestination(status));
            assertFalse(CallStatusFragment.isRideInProgress(status));
        }
        // No answer yet, or a failed one: keep asking, offer nothing.
        assertTrue(CallStatusFragment.isRideInProgress(null));
        assertFalse(CallStatusFragment.canCancel(null) || CallStatusFragment.canChangeDestination(null));
        assertEquals(R.string.ride_status_forwarded, CallStatusFragment.getRideStatusText(TaxiStatusResponse.RIDE_STATUS_FORWARDED));
        // Rate shares the finished text, so a ride waiting for its rating reads as finished.
        assertEquals(R.string.ride_status_finished, CallStatusFragment.getRideStatusText(TaxiStatusResponse.RIDE_STATUS_RATE));
        // Canceled maps to ride_canceled, outside the ride_status_ names.
        assertEquals(R.string.ride_canceled, CallStatusFragment.getRideStatusText(TaxiStatusResponse.RIDE_STATUS_CANCELED));
    }
}
