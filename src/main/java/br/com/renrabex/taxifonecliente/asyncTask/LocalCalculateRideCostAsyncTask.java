/*
 * Runs in the three AsyncTask phases. onPreExecute shows a spinner. doInBackground fetches the
 * fare table, computes the route when no distance was given, and builds the route data.
 * onPostExecute closes the spinner, then calls OnSuccess or shows an error. The car and motorcycle
 * calculators are built lazily and then cached, so each one keeps the fare response and distance
 * that were present when it was first requested.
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
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RouteDetails;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Estimates the ride on the device: distance and time from DirectionsService (a routing service,
 * or the straight line when it fails), the price from PriceCalculator with the fares of the
 * origin's city (the app server's fare table) or else the config's, its discount and minimum
 * prices. The result is offered as route data with one car type, as the app server's estimate
 * would be.
 */
public class LocalCalculateRideCostAsyncTask extends AsyncTask<Void, Void, Void> implements CalculateRideCostAsyncTask {

    private static final String TAG = "LocalCalculateRideCostAsyncTask";

    /**
     * Dialogs are built on this context, so it has to be one that can show dialogs.
     */
    private final Context context;
    private final ConfigResponse config;
    private CharSequence estimationDialogTitle;
    /**
     * Null until it is set or computed. getDistanceAndTime supplies a zero distance in that case.
     */
    private DistanceAndTime distanceAndTime;
    private CallTaxiRequest callTaxiRequest;
    private ProgressDialog progressDialog;
    private Address originAddress;
    private LatLng destination;
    private boolean showEstimationDialog;
    private boolean showCityWithoutValuesDialog;
    private CalculateRideCostAsyncTask.OnSuccess onSuccess;
    private ValorBandeiradaResponse valorBandeiradaResponse;
    /**
     * Cached calculator. createCalculator computes its price once, so a distance changed
     * afterwards does not affect it unless the calculator is replaced through the setter.
     */
    private PriceCalculator carCalculator;
    private PriceCalculator motorcycleCalculator;
    private RouteData routeData;
    /**
     * Written only in doInBackground and read in onPostExecute. It stays false if any step throws.
     */
    private boolean isSuccess;

    public LocalCalculateRideCostAsyncTask(Context context, ConfigResponse config) {
        this.context = context;
        this.config = config;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getString(R.string.wait));
        progressDialog.setMessage(context.getString(R.string.calculating));
        // The spinner cannot be cancelled, so the screen stays blocked until onPostExecute closes
        // it.
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            try {
                valorBandeiradaResponse = TaxifoneServiceClientFactory.create()
                        .fareTable(originAddress, Preferences.user.getLoginRequest());
            } catch (Exception e) {
                // Without the city's fare table the config's fares apply.
                Log.e(TAG, "tabela de tarifas indisponível", e);
            }
            // A distance that was already given takes precedence over computing the route. With
            // neither a distance nor a destination, the distance stays null and only the starting
            // price counts.
            if (distanceAndTime == null && destination != null) {
                // originAddress must be set before execute. Without it this line throws, which
                // leads to the error dialog.
                LatLng origin = new LatLng(originAddress.getLatitude(), originAddress.getLongitude());
                distanceAndTime = DirectionsService.create().calculateDistanceAndTime(origin, destination, true);
            }
            // Must come after the fare table request. Building the route data creates and caches
            // the calculator, and the calculator reads the fare response only at that moment.
            routeData = createRouteData();
            // Set last so that an exception anywhere above leaves the task marked as failed.
            isSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (isSuccess) {
            // A car type the request already holds is kept. Otherwise the request takes the only
            // car type built here.
            if (callTaxiRequest != null && callTaxiRequest.getRouteCarType() == null) {
                callTaxiRequest.setRouteData(routeData);
                callTaxiRequest.setRouteCarType(routeData.getCarTypes().get(0));
            }
            // onSuccess must be set before execute, because it is called here without a null
            // check.
            onSuccess.execute(this);
        } else {
            new AlertDialog.Builder(context).setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.calculate_ride_cost_error)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * One car type priced as the config says: its price display, labels, fixed flag and
     * discount.
     */
    private RouteData createRouteData() {
        PriceCalculator calculator = getCalculator();
        RidePrice price = calculator.getPrice();

        RouteDetails route = new RouteDetails();
        DistanceAndTime distance = getDistanceAndTime();
        route.setDistanceInKm(distance.distanceInKm);
        route.setTimeInMinutes(distance.timeInMinutes);
        route.setStraightLine(distance.isStraightLine);
        // Records which fare band, B1 or B2, the calculator priced the ride with.
        route.setVariation(calculator.isB1() ? RidePrice.VARIATION_B1 : RidePrice.VARIATION_B2);

        // Company requests get the company label from the config. Every other request, including a
        // missing one, gets the private-customer label.
        boolean company = callTaxiRequest != null && CallTaxiRequest.REQUEST_TYPE_EMPRESA.equals(callTaxiRequest.getRequestType());
        RoutePriceValue value = new RoutePriceValue()
                .setLabel(company ? config.getRideCostDescrCompany() : config.getRideCostDescrParticular())
                .setPrice(price.getValue())
                .setPriceWithDiscount(calculator.isHasDiscount() ? price.getWithDiscount() : null)
                .setDiscount(calculator.isHasDiscount() ? config.getDescontoValor() : null);

        // The price is fixed only when the config value is exactly "1".
        RoutePrice routePrice = new RoutePrice()
                .setType(new RoutePriceType()
                        .setName(config.getRideCost())
                        .setLabelParticular(config.getRideCostDescrParticular())
                        .setLabelCompany(config.getRideCostDescrCompany()))
                .setFixed("1".equals(config.getFixedPrice()))
                .setValues(new ArrayList<>(Collections.singletonList(value)));
        // A discount offer is attached only when the config has a discount description.
        if (!StringUtils.isNullOrEmpty(config.getDesconto())) {
            routePrice.setDiscountConfig(new RouteDiscountConf()
                    .setLabel(config.getDesconto())
                    .setMessage(config.getDescontoMsg())
                    .setApplyByDefault("1".equals(config.getDescontoDefault()))
                    .setShowValue(true));
        }

        RouteData data = new RouteData();
        data.setRoute(route);
        // Wrapped in an ArrayList so the list can be modified, which the singletonList alone would
        // not allow.
        data.setCarTypes(new ArrayList<>(Collections.singletonList(new RouteCarType().setPrice(routePrice))));
        return data;
    }

    /**
     * The special taxi of the config is the motorcycle.
     */
    private PriceCalculator getCalculator() {
        return callTaxiRequest != null && callTaxiRequest.isTaxiEspecial() ? getMotorcycleCalculator() : getCarCalculator();
    }

    /**
     * True when the app server has fares for the origin's city.
     */
    private boolean cityHasValues() {
        // All three conditions must hold. A failed fare request leaves the response null, which
        // counts as a city with no fares.
        return valorBandeiradaResponse != null && !valorBandeiradaResponse.isErro() && valorBandeiradaResponse.temCadastro();
    }

    private PriceCalculator createCalculator(boolean motorcycle) {
        PriceCalculator calculator = new PriceCalculator();
        try {
            // City fares are used only when the city has them. The fallback to the config is
            // decided field by field in fare().
            ValorBandeiradaResponse fares = cityHasValues() ? valorBandeiradaResponse : null;
            if (motorcycle) {
                calculator.setPriceStart(fare(fares != null ? fares.getValorMotoBandeirada() : null, config.getTarifaMotoBandeirada()));
                calculator.setPriceKmB1(fare(fares != null ? fares.getValorMotoKmB1() : null, config.getTarifaMotoKmB1()));
                calculator.setPriceKmB2(fare(fares != null ? fares.getValorMotoKmB2() : null, config.getTarifaMotoKmB2()));
            } else {
                calculator.setPriceStart(fare(fares != null ? fares.getValorBandeirada() : null, config.getTarifaBandeirada()));
                calculator.setPriceKmB1(fare(fares != null ? fares.getValorKmB1() : null, config.getTarifaKmB1()));
                calculator.setPriceKmB2(fare(fares != null ? fares.getValorKmB2() : null, config.getTarifaKmB2()));
            }
            // An empty factor gives 1. An unparsable one gives 0 through fare().
            calculator.setRateFactor(StringUtils.isNullOrEmpty(config.getTarifaFator()) ? 1 : fare(null, config.getTarifaFator()));
            calculator.setB1StartTime(emptyToNull(config.getTarifaBandeira1Inicio()));
            calculator.setB2StartTime(emptyToNull(config.getTarifaBandeira2Inicio()));
            calculator.setB1StartTimeSaturday(emptyToNull(config.getTarifaBandeira1InicioSabado()));
            calculator.setB1EndTimeSaturday(emptyToNull(config.getTarifaBandeira1FimSabado()));
        } catch (Exception e) {
            Log.e(TAG, "tarifa inválida", e);
        }
        String discount = config.getDescontoValor();
        // The currency prefix is removed only for the validity check, while the stored string
        // keeps it. For example, "R$5" is checked as "5".
        calculator.setHasDiscount(!StringUtils.isNullOrEmpty(discount) && RidePrice.isDiscountValid(discount.replace("R$", "")));
        calculator.setDiscountValueString(discount);
        calculator.setCostMin(toDouble(config.getRideCostMin()));
        calculator.setCostMinWithDiscount(toDouble(config.getRideCostMinWDisc()));
        calculator.setPriceTable(Collections.emptyList());
        calculator.setRequestDate(getRequestDate());
        DistanceAndTime distance = getDistanceAndTime();
        // A null distance is priced as 0 km.
        calculator.setDistanceInKm(distance.distanceInKm != null ? distance.distanceInKm : 0);
        // The price is computed once, here, and the calculator is cached with it.
        calculator.calculate();
        return calculator;
    }

    /**
     * A city value wins even when it is 0. For example, fare(null, "4,50") gives 4.5, and an empty
     * or unparsable config value gives 0.
     */
    private static double fare(Double cityValue, String configValue) {
        if (cityValue != null) {
            return cityValue;
        }
        Double value = toDouble(configValue);
        return value != null ? value : 0;
    }

    private static Double toDouble(String value) {
        try {
            // Accepts a comma as the decimal separator. For example, " 3,75 " becomes 3.75, and
            // "abc" becomes null.
            return StringUtils.isNullOrEmpty(value) ? null : Double.valueOf(value.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String emptyToNull(String value) {
        return StringUtils.isNullOrEmpty(value) ? null : value;
    }

    private Date getRequestDate() {
        // The request's scheduled date when it has one, otherwise the current time.
        return callTaxiRequest != null && callTaxiRequest.getDate() != null ? callTaxiRequest.getDate() : new Date();
    }

    @Override
    public LocalCalculateRideCostAsyncTask setOriginAddress(Address originAddress) {
        this.originAddress = originAddress;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setDestination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress) {
        // A null address leaves the previous destination in place.
        if (destinationAddress != null) {
            setDestination(new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog) {
        this.showEstimationDialog = showEstimationDialog;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence title) {
        this.estimationDialogTitle = title;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime) {
        this.distanceAndTime = distanceAndTime;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes) {
        // A distance given this way is never marked as a straight line.
        this.distanceAndTime = new DistanceAndTime(distanceInKm, timeInMinutes, false);
        return this;
    }

    /**
     * With no destination the ride has no distance yet: only the starting price counts.
     */
    @Override
    public DistanceAndTime getDistanceAndTime() {
        // The substitute is created anew on each call and is flagged as a straight line.
        return distanceAndTime != null ? distanceAndTime : new DistanceAndTime(0d, 0, true);
    }

    @Override
    public PriceCalculator getCarCalculator() {
        if (carCalculator == null) {
            carCalculator = createCalculator(false);
        }
        return carCalculator;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setCarCalculator(PriceCalculator priceCalculator) {
        this.carCalculator = priceCalculator;
        return this;
    }

    @Override
    public PriceCalculator getMotorcycleCalculator() {
        if (motorcycleCalculator == null) {
            motorcycleCalculator = createCalculator(true);
        }
        return motorcycleCalculator;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setMotorcycleCalculator(PriceCalculator priceCalculator) {
        this.motorcycleCalculator = priceCalculator;
        return this;
    }

    /**
     * The estimate's price; before it has run, the calculator's own (a price given by a link).
     */
    @Override
    public RidePrice getPrice() {
        if (routeData == null) {
            return getCalculator().getPrice();
        }
        // Uses the first and only car type. The request type selects between the company and
        // private prices.
        return PaymentService.getMinAndMaxPriceOfCarType(routeData.getRoute(), routeData.getCarTypes().get(0),
                callTaxiRequest != null ? callTaxiRequest.getRequestType() : null);
    }

    @Override
    public LocalCalculateRideCostAsyncTask setCallTaxiRequest(CallTaxiRequest callTaxiRequest) {
        this.callTaxiRequest = callTaxiRequest;
        return this;
    }

    @Override
    public void execute() {
        // AsyncTask.execute must be called on the main thread, and only once per task. A second
        // call throws IllegalStateException.
        super.execute();
    }

    /**
     * Before it has run, the route of the distance and calculator given (a call-taxi link's).
     */
    @Override
    public RouteData getRouteData() {
        // When the task has not run, a new RouteData is built on every call and none of them is
        // kept.
        return routeData != null ? routeData : createRouteData();
    }

    /**
     * The caller did not ask to be told when the origin's city has no fares of its own.
     */
    @Override
    public boolean ignoreCityWithoutValues() {
        return !showCityWithoutValuesDialog;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog) {
        this.showCityWithoutValuesDialog = showCityWithoutValuesDialog;
        return this;
    }

    @Override
    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return valorBandeiradaResponse;
    }

    /**
     * Tells the user when the city has no fares of its own, else shows the estimate when asked.
     */
    @Override
    public void showDialogs() {
        // The missing-fares dialog takes precedence. While it shows, the estimate dialog does not,
        // even if it was requested.
        if (!cityHasValues() && !ignoreCityWithoutValues()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.city_without_values)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else if (showEstimationDialog) {
            new AlertDialog.Builder(context)
                    .setTitle(estimationDialogTitle)
                    .setMessage(getEstimationMessage())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public String getEstimationMessage() {
        DistanceAndTime distance = getDistanceAndTime();
        // For example, 12.34 km along a straight line and 25 min give "12.3 km*, 25 min", with the
        // decimal mark of the current locale.
        String message = String.format(LocaleUtil.getCurrent(context), "%.1f km%s, %d min\n",
                distance.distanceInKm, distance.isStraightLine ? "*" : "", distance.timeInMinutes);
        try {
            return message + getCalculator().formatResult(getRequestDate());
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
            // If formatting the price fails, the message still shows the distance and time.
            return message;
        }
    }
}
