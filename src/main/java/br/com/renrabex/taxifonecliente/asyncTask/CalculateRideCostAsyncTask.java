/*
 * Defines the contract callers use to configure, run and read a ride price estimate. The caller
 * sets the origin, a destination or a known distance, the request and OnSuccess, then calls
 * execute. OnSuccess receives the task once its result is ready. From there the caller reads the
 * price, route data, fare response or estimation message, and calls showDialogs to show whichever
 * dialog applies.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.location.Address;

import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;

import com.google.android.gms.maps.model.LatLng;

/**
 * A ride price calculation, by the server (RemoteCalculateRideCostAsyncTask) or on the device
 * (LocalCalculateRideCostAsyncTask). The setters return the task so calls can be chained.
 */
public interface CalculateRideCostAsyncTask {

    /**
     * The callback receives the task itself, so the results are read through the getters below.
     */
    interface OnSuccess {
        void execute(CalculateRideCostAsyncTask task);
    }

    CalculateRideCostAsyncTask setOriginAddress(Address originAddress);

    CalculateRideCostAsyncTask setDestination(LatLng destination);

    CalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress);

    CalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog);

    CalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess);

    CalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime);

    /**
     * Use this when the distance and time are already known. It saves the implementation from
     * computing the route.
     */
    CalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes);

    CalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence title);

    /**
     * Can be read before execute. The local implementation returns a zero, straight-line distance
     * when none has been set.
     */
    DistanceAndTime getDistanceAndTime();

    PriceCalculator getCarCalculator();

    CalculateRideCostAsyncTask setCarCalculator(PriceCalculator priceCalculator);

    PriceCalculator getMotorcycleCalculator();

    CalculateRideCostAsyncTask setMotorcycleCalculator(PriceCalculator priceCalculator);

    RidePrice getPrice();

    CalculateRideCostAsyncTask setCallTaxiRequest(CallTaxiRequest callTaxiRequest);

    /**
     * Returns nothing, unlike AsyncTask.execute, so the call cannot be chained.
     */
    void execute();

    RouteData getRouteData();

    /**
     * True when the caller did not ask for the dialog about a city with no fares of its own.
     */
    boolean ignoreCityWithoutValues();

    CalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog);

    ValorBandeiradaResponse getValorBandeiradaResponse();

    void showDialogs();

    String getEstimationMessage();
}
