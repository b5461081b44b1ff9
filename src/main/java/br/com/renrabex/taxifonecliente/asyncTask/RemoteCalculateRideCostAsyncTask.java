/*
 * Obtains route and pricing data for a ride from the remote service and exposes it through the
 * CalculateRideCostAsyncTask interface. Callers chain setters for the origin, destination, call
 * request and onSuccess, then call execute. If setRouteData supplied a route beforehand, the
 * spinner and the network call are both skipped. On success, onPostExecute defaults the car type
 * when none is chosen and passes this task to onSuccess. The callback then reads distance, price
 * and calculators through the getters, which derive them lazily from routeData and the call
 * request. On failure the user is offered a retry that runs a fresh task with the same inputs.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.DummyPriceCalculator;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RouteDetails;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class RemoteCalculateRideCostAsyncTask extends AsyncTask<Void, Void, Void> implements CalculateRideCostAsyncTask {

    private static final String TAG = "RemoteCalculateRideCostAsyncTask";

    private CharSequence estimationDialogTitle;
    private DistanceAndTime distanceAndTime;
    private CallTaxiRequest callTaxiRequest;
    private Context context;
    private ProgressDialog progressDialog;
    private Address originAddress;
    private LatLng destination;
    private boolean showEstimationDialog;
    /**
     * When set before execute, no route request is made and the task counts as successful.
     */
    private RouteData routeData;
    /** Se foi bem-sucedido */
    private boolean isSuccess;
    /**
     * Receives this task itself on success, so it must be set before execute whenever success is
     * possible.
     */
    private CalculateRideCostAsyncTask.OnSuccess onSuccess;
    private Date requestDate;
    private ConfigResponse config;
    /**
     * Cached by the first getCarCalculator call and reused afterwards.
     */
    private RidePrice price;
    private PriceCalculator priceCalculator;

    public RemoteCalculateRideCostAsyncTask(Context context, ConfigResponse config) {
        this.context = context;
        this.config = config;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The spinner appears only when doInBackground will actually call the route service.
        if (routeData == null) {
            progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(context.getResources().getString(R.string.wait));
            progressDialog.setMessage(context.getResources().getString(R.string.calculating));
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Prices are requested for the call's scheduled date when one is given, otherwise for the
        // current time.
        requestDate = callTaxiRequest != null && callTaxiRequest.getDate() != null ? callTaxiRequest.getDate() : new Date();
        try {
            if (routeData == null) {

                // Also dereferences callTaxiRequest below; if either it or originAddress is
                // missing, the exception is caught and the task ends as a failure.
                LatLng origin = new LatLng(originAddress.getLatitude(), originAddress.getLongitude());

                // Distance and time are sent as null when the caller supplied none.
                Double distanceInKm = distanceAndTime != null ? distanceAndTime.distanceInKm : null;
                Integer timeInMinutes = distanceAndTime != null ? distanceAndTime.timeInMinutes : null;

                // A null car type is sent when the user has not picked one yet.
                String carType = callTaxiRequest.getRouteCarType() != null ? callTaxiRequest.getRouteCarType().getType() : null;
                LoginRequest loginRequest = Preferences.user.getLoginRequest();
                routeData = TaxifoneServiceClientFactory.create().route(
                        originAddress, destination, requestDate, carType, distanceInKm, timeInMinutes, loginRequest);
            }
            // A null route returned without an exception leaves isSuccess false, so only the retry
            // dialog appears, with no toast.
            if (routeData != null) {
                isSuccess = true;
            }

        } catch (Exception e) {
            Log.e("app", "erro inesperado", e);
            // doInBackground runs on a worker thread, so the toast is posted through the
            // main-thread helper.
            ToastUtil.showWithMainThread("Não foi possível calcular estimativa.", context);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (isCancelled()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isSuccess) {
            // With no car type chosen, the route is stored on the request and the first car type
            // becomes the default; this requires getCarTypes to be non-empty.
            if (callTaxiRequest.getRouteCarType() == null) {
                callTaxiRequest.setRouteData(routeData);
                callTaxiRequest.setRouteCarType(routeData.getCarTypes().get(0));
            }
            onSuccess.execute(this);
        } else {

            new AlertDialog.Builder(context).setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.calculate_ride_cost_error)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // A new task is created because an AsyncTask instance can execute only
                        // once. The retry does not carry distanceAndTime, routeData or
                        // estimationDialogTitle, so it always asks the service for a fresh route.
                        new RemoteCalculateRideCostAsyncTask(context, config)
                                .setCallTaxiRequest(callTaxiRequest)
                                .setOriginAddress(originAddress)
                                .setDestination(destination)
                                .setShowEstimationDialog(showEstimationDialog)
                                .setOnSuccess(onSuccess)
                                .execute();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setOriginAddress(Address originAddress) {
        this.originAddress = originAddress;
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setDestination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress) {
        // A null address is ignored and leaves any earlier destination in place.
        if (destinationAddress != null) {
            setDestination(new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog) {
        this.showEstimationDialog = showEstimationDialog;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime) {
        this.distanceAndTime = distanceAndTime;
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes) {
        // False fills the third constructor argument, the slot that getDistanceAndTime fills from
        // routeDetails.getStraightLine().
        this.distanceAndTime = new DistanceAndTime(distanceInKm, timeInMinutes, false);
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence title) {
        this.estimationDialogTitle = title;
        return this;
    }

    @Override
    public DistanceAndTime getDistanceAndTime() {
        // Values the caller set take precedence; only when none were set are they derived once
        // from the route and then kept.
        if (routeData != null && distanceAndTime == null) {
            RouteDetails routeDetails = routeData.getRoute();
            distanceAndTime = new DistanceAndTime(routeDetails.getDistanceInKm(), routeDetails.getTimeInMinutes(), routeDetails.getStraightLine());
        }
        return distanceAndTime;
    }

    @Override
    public PriceCalculator getCarCalculator() {
        // Both price and calculator are built once, so a car type changed on the request
        // afterwards is not reflected here, unlike getPrice.
        if (price == null) {
            price = PaymentService.getMinAndMaxPriceOfCarType(routeData.getRoute(),
                    callTaxiRequest.getRouteCarType(),
                    callTaxiRequest.getRequestType());
        }
        if (priceCalculator == null) {
            // getWithDiscount must be non-null, while a missing value is passed on as null.
            priceCalculator = new DummyPriceCalculator(price.getWithDiscount().doubleValue(),
                    price.getValue() != null ? price.getValue().doubleValue() : null,
                    price.getDiscountString());
        }
        return priceCalculator;
    }

    @Override
    public CalculateRideCostAsyncTask setCarCalculator(PriceCalculator priceCalculator) {
        // This setter and setMotorcycleCalculator write the same field, so car and motorcycle
        // calculators are always the same object.
        this.priceCalculator = priceCalculator;
        return this;
    }

    @Override
    public PriceCalculator getMotorcycleCalculator() {
        return getCarCalculator();
    }

    @Override
    public CalculateRideCostAsyncTask setMotorcycleCalculator(PriceCalculator priceCalculator) {
        this.priceCalculator = priceCalculator;
        return this;
    }

    @Override
    public RidePrice getPrice() {
        // Recomputed on every call from the current car and request type instead of using the
        // cached price.
        return PaymentService.getMinAndMaxPriceOfCarType(routeData.getRoute(),
                callTaxiRequest.getRouteCarType(),
                callTaxiRequest.getRequestType());
    }

    @Override
    public CalculateRideCostAsyncTask setCallTaxiRequest(CallTaxiRequest callTaxiRequest) {
        this.callTaxiRequest = callTaxiRequest;
        return this;
    }

    @Override
    public void execute() {
        super.execute();
    }

    @Override
    public RouteData getRouteData() {
        return routeData;
    }

    public RemoteCalculateRideCostAsyncTask setRouteData(RouteData routeData) {
        this.routeData = routeData;
        return this;
    }

    @Override
    public boolean ignoreCityWithoutValues() {
        return false;
    }

    @Override
    public CalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog) {
        return this;
    }

    @Override
    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return null;
    }

    @Override
    public void showDialogs() {

    }

    @Override
    public String getEstimationMessage() {
        return "";
    }
}
