/*
 * onCreateView copies the intent's extras into fields and picks a default ride type. Everything
 * shown is then redrawn by showRide from those fields. request is the one CallTaxiRequest that
 * every option screen edits: it goes out serialized in an intent, and onActivityResult replaces it
 * with the edited copy that comes back. call sends it through a CallbackProgressDialogAsyncTask,
 * and onCallAnswer branches on the reply's status. A question reply leads back to call with
 * forceCall set.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.activity.RouteCallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.NewCallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.CostMaxPriceCalculator;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.CallbackProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;

import java.math.BigDecimal;

/**
 * The call-taxi screen: shows the ride about to be asked for, opens the option screens, sends the
 * call and follows its answer. Reads its input from the activity's intent (see
 * CallTaxiActivity.show).
 */
public class CallTaxiFragment extends Fragment {

    private static final String TAG = CallTaxiFragment.class.getSimpleName();

    /**
     * Extra keys: the request is Serializable, the two addresses are Parcelable, the config is
     * optional, and the link data may be absent.
     */
    public static final String EXTRA_REQUEST = "CallTaxiFragment.EXTRA_REQUEST";
    public static final String EXTRA_ADDRESS = "CallTaxiFragment.EXTRA_ADDRESS";
    public static final String EXTRA_DESTINATION = "CallTaxiFragment.EXTRA_DESTINATION";
    public static final String EXTRA_CONFIG = "CallTaxiFragment.EXTRA_CONFIG";
    public static final String EXTRA_CALL_TAXI_LINK_DATA = "CallTaxiFragment.EXTRA_CALL_TAXI_LINK_DATA";

    /**
     * The request codes also select which extra key holds the edited request in onActivityResult.
     */
    private static final int REQUEST_CODE_PREFERENCES = 1;
    private static final int REQUEST_CODE_COMPANY = 2;
    private static final int REQUEST_CODE_PAYMENT = 3;

    private CallTaxiRequest request;
    private Address origin;
    private Address destination;
    private ConfigResponse config;
    private CallTaxiLinkData callTaxiLinkData;
    /**
     * Kept so onBackPressed can cancel a call still in progress.
     */
    private CallbackProgressDialogAsyncTask<CallTaxiResponse> callTask;

    private TextView originTextView;
    private TextView destinationTextView;
    private RadioGroup requestTypeRadioGroup;
    private TextView priceTextView;
    private Button companyButton;
    private TextView paymentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_taxi_fragment, container, false);

        Intent intent = getActivity().getIntent();
        request = (CallTaxiRequest) intent.getSerializableExtra(EXTRA_REQUEST);
        origin = intent.getParcelableExtra(EXTRA_ADDRESS);
        destination = intent.getParcelableExtra(EXTRA_DESTINATION);
        // The config from the intent wins. Otherwise the stored one is used.
        config = intent.hasExtra(EXTRA_CONFIG) ? (ConfigResponse) intent.getSerializableExtra(EXTRA_CONFIG) : Preferences.getConfigResponse();
        callTaxiLinkData = (CallTaxiLinkData) intent.getSerializableExtra(EXTRA_CALL_TAXI_LINK_DATA);

        originTextView = view.findViewById(R.id.originTextView);
        destinationTextView = view.findViewById(R.id.destinationTextView);
        requestTypeRadioGroup = view.findViewById(R.id.requestTypeRadioGroup);
        priceTextView = view.findViewById(R.id.priceTextView);
        companyButton = view.findViewById(R.id.companyButton);
        paymentTextView = view.findViewById(R.id.paymentTextView);

        // A corporate account rides for its company unless the config offers private rides only.
        if (request.getRequestType() == null) {
            // A missing login response counts as not corporate.
            boolean corporate = Preferences.user.getLoginResponse() != null && Preferences.user.getLoginResponse().isAccountTypeCorporate();
            // && binds before ||. A corporate account with Empresa offered gets EMPRESA, and so
            // does any account when Particular is not offered. A corporate account with Empresa
            // hidden and Particular shown gets PARTICULAR. A type already set on the incoming
            // request is kept.
            request.setRequestType(corporate && config.showEmpresa() || !config.showParticular()
                    ? CallTaxiRequest.REQUEST_TYPE_EMPRESA : CallTaxiRequest.REQUEST_TYPE_PARTICULAR);
        }
        // The choice is offered only when both kinds are enabled. Otherwise the type chosen above
        // stands.
        requestTypeRadioGroup.setVisibility(config.showParticular() && config.showEmpresa() ? View.VISIBLE : View.GONE);
        // check() runs before the listener is attached, so the initial selection does not clear
        // the payment.
        requestTypeRadioGroup.check(CallTaxiRequest.REQUEST_TYPE_EMPRESA.equals(request.getRequestType()) ? R.id.companyRadioButton : R.id.particularRadioButton);
        requestTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            request.setRequestType(checkedId == R.id.companyRadioButton ? CallTaxiRequest.REQUEST_TYPE_EMPRESA : CallTaxiRequest.REQUEST_TYPE_PARTICULAR);
            // The payment kinds differ between private and corporate rides.
            request.setPayment(null);
            showRide();
        });

        view.findViewById(R.id.preferencesButton).setOnClickListener(v -> showPreferences());
        companyButton.setOnClickListener(v -> startForResult(NewCallTaxiCompanyActivity.class, NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, REQUEST_CODE_COMPANY));
        view.findViewById(R.id.paymentButton).setOnClickListener(v -> startForResult(CallTaxiPaymentActivity.class, CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, REQUEST_CODE_PAYMENT));
        view.findViewById(R.id.callButton).setOnClickListener(v -> call(false));

        showRide();
        return view;
    }

    private void showRide() {
        originTextView.setText(format(origin));
        destinationTextView.setText(destination != null ? format(destination) : getString(R.string.destination_not_informed));
        // The company choice applies only to corporate rides.
        companyButton.setVisibility(CallTaxiRequest.REQUEST_TYPE_EMPRESA.equals(request.getRequestType()) ? View.VISIBLE : View.GONE);
        paymentTextView.setText(request.getPayment() != null ? request.getPayment().getLabel() : "");

        // Both stay empty when no estimate applies. setEstimatedValue(null) then clears an
        // estimate left from an earlier car type or ride type.
        Double estimatedValue = null;
        String priceText = "";
        try {
            if (callTaxiLinkData != null && callTaxiLinkData.estimateMin != null) {
                // A link's own estimate is shown as it came.
                CostMaxPriceCalculator calculator = new CostMaxPriceCalculator();
                calculator.setCostMin(callTaxiLinkData.estimateMin);
                calculator.setCostMax(callTaxiLinkData.estimateMax);
                estimatedValue = callTaxiLinkData.estimateMin;
                priceText = formatPrice(calculator.getPrice());
            } else if (request.getRouteCarType() != null && request.getRouteData() != null) {
                RidePrice price = PaymentService.getMinAndMaxPriceOfCarType(request.getRouteData().getRoute(), request.getRouteCarType(), request.getRequestType());
                // The estimate is the discounted price when there is one: value 30 with discount
                // price 25 gives 25.0.
                estimatedValue = (price.getWithDiscount() != null ? price.getWithDiscount() : price.getValue()).doubleValue();
                // The car type's label, when present, prefixes the price, for example "Sedan: "
                // followed by the range.
                priceText = LangUtil.isNullOrEmpty(request.getRouteCarType().getLabel()) ? formatPrice(price)
                        : request.getRouteCarType().getLabel() + ": " + formatPrice(price);
            }
        } catch (Exception e) {
            // A car type with no price for this kind of ride shows none.
            Log.e(TAG, "erro inesperado", e);
        }
        // Runs after the try, so a pricing failure still leaves the estimate null and the price
        // line hidden.
        request.setEstimatedValue(estimatedValue);
        priceTextView.setText(priceText);
        priceTextView.setVisibility(priceText.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * From the lowest price (with its discount) to the highest, or one price when both are the
     * same.
     */
    private String formatPrice(RidePrice price) {
        // Worked example: value 30 with discount price 25.50 gives two prices, lowest first. With
        // no discount price, min equals value and one price is shown.
        BigDecimal min = price.getWithDiscount() != null ? price.getWithDiscount() : price.getValue();
        if (price.getValue() != null && min.compareTo(price.getValue()) != 0) {
            // The decimal separator follows the locale LocaleUtil returns, so pt-BR prints
            // "R$25,50 - R$30,00".
            return String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f - R$%.2f", min, price.getValue());
        }
        return String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", min);
    }

    private static String format(Address address) {
        if (address == null) {
            return "";
        }
        // The first address line wins. Otherwise the street and number are used, so "Rua A" with
        // "100" gives "Rua A, 100". With no street, the feature name is used.
        if (address.getMaxAddressLineIndex() >= 0 && !LangUtil.isNullOrEmpty(address.getAddressLine(0))) {
            return address.getAddressLine(0);
        }
        String street = LangUtil.isNullOrEmpty(address.getSubThoroughfare()) ? address.getThoroughfare()
                : address.getThoroughfare() + ", " + address.getSubThoroughfare();
        return LangUtil.isNullOrEmpty(street) ? address.getFeatureName() : street;
    }

    /**
     * A car type priced by the server brings its own options; otherwise the config's options apply.
     */
    private void showPreferences() {
        // The route options screen needs both: the server prices this car type, and that type has
        // options to show.
        if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())
                && !LangUtil.isNullOrEmpty(request.getRouteCarType().getOptions())) {
            startForResult(RouteCallTaxiPreferencesActivity.class, RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, REQUEST_CODE_PREFERENCES);
        } else {
            startForResult(CallTaxiPreferencesActivity.class, CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, REQUEST_CODE_PREFERENCES);
        }
    }

    private void startForResult(Class<? extends Activity> screen, String requestKey, int requestCode) {
        Intent intent = new Intent(getActivity(), screen);
        // The screen receives a serialized copy. This fragment's request stays unchanged unless an
        // edited copy comes back.
        intent.putExtra(requestKey, request);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Company and payment have fixed keys. The preferences reply may come from either
        // preferences screen, so its key is chosen by the extra the reply carries.
        String requestKey = requestCode == REQUEST_CODE_COMPANY ? NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST
                : requestCode == REQUEST_CODE_PAYMENT ? CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST
                : data.hasExtra(RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST) ? RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST
                : CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST;
        CallTaxiRequest edited = (CallTaxiRequest) data.getSerializableExtra(requestKey);
        // A reply without the extra leaves the current request untouched.
        if (edited != null) {
            // The address is not serialized with the request.
            edited.setOrigin(origin);
            // From here on the edited copy is the request that gets shown and sent.
            request = edited;
            showRide();
        }
    }

    /**
     * Sends the call; forceCall confirms a call the server asked a question about.
     */
    private void call(boolean forceCall) {
        // The progress dialog covers the wait, and forceCall passes through to the server call
        // unchanged.
        callTask = new CallbackProgressDialogAsyncTask<CallTaxiResponse>(getActivity(), getString(R.string.calling_taxi))
                .setDoInBackground(input -> TaxifoneServiceClientFactory.create()
                        .call(request, origin, destination, Preferences.user.getLoginRequest(), forceCall))
                .setOnComplete(response -> {
                    onCallAnswer(response);
                    return null;
                })
                .setOnError(() -> showMessage(getString(R.string.msg_service_unavailable), null));
        callTask.execute();
    }

    private void onCallAnswer(CallTaxiResponse response) {
        // A null answer is reported as the service being unavailable.
        if (response == null) {
            showMessage(getString(R.string.msg_service_unavailable), null);
        } else if (CallTaxiResponse.STATUS_SUCCESS.equals(response.getStatus())) {
            // The ride is in progress now: the tracker and the status screen follow it.
            Preferences.setForceConfigUpdate(true);
            // The ride's code goes into the success text, and any observation follows on a new
            // line.
            String message = getString(R.string.call_taxi_success, response.getCode())
                    + (LangUtil.isNullOrEmpty(response.getObs()) ? "" : "\n" + response.getObs());
            // The status screen opens and this one closes only after OK.
            showMessage(message, () -> {
                new ApplicationNavigator(getActivity()).showCallStatusScreen();
                getActivity().finish();
            });
        } else if (CallTaxiResponse.STATUS_QUESTION.equals(response.getStatus())) {
            // Yes sends the same request again with forceCall. No leaves the screen as it is so
            // the user can change the ride.
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(response.getQuestion())
                    .setPositiveButton(R.string.yes, (dialog, which) -> call(true))
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else if (response.isStatusAuthenticationError()) {
            // The session is no longer valid: the app starts over, signing in again.
            showMessage(LangUtil.isNullOrEmpty(response.getError()) ? getString(R.string.login_error) : response.getError(), () -> {
                Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                // Clearing the task leaves the splash screen as the only activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            });
        } else {
            // Any other status shows the server's error, or a generic one when none was sent.
            showMessage(LangUtil.isNullOrEmpty(response.getError()) ? getString(R.string.unexpected_error) : response.getError(), null);
        }
    }

    private void showMessage(String message, Runnable onOk) {
        // Not cancelable, so the dialog can only be closed with OK, and onOk runs from that
        // button.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (onOk != null) {
                        onOk.run();
                    }
                })
                .show();
    }

    /**
     * The screen is closing: a call still waiting for its answer is left to run, but its answer
     * is no longer shown.
     */
    public void onBackPressed() {
        if (callTask != null) {
            callTask.cancel(false);
        }
    }
}
