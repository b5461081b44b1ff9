/*
 * Lets the user choose how a taxi request will be paid and hands the updated request back to the
 * screen that opened it. onCreate loads the stored config and the CallTaxiRequest extra. setup()
 * then builds the RoutePriceValue payment methods and splits them into two sections. The in-app
 * section holds a PayPal view, a credit-card header and one view per stored card; the in-taxi
 * section has one generated view for each remaining type. Clicks go through
 * alternatePaymentSelection, which deselects the other views, and then either call save() directly
 * or first open a setup activity or dialog, whose result comes back through onActivityResult.
 * save() writes the first selected option into the request, clears the fields of the other payment
 * kinds, and finishes with RESULT_OK and the request under EXTRA_CALL_TAXI_REQUEST.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.MaskEditTextChangedListener;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.valueobject.PaypalIpagUserData;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;
import br.com.renrabex.taxifonecliente.view.PaymentSelectableView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CallTaxiPaymentActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * ADD_CREDIT_CARD and SETUP_PAYPAL_IPAG share one result branch, and a PAYPAL_PLUS result only
     * triggers the final scroll.
     */
    private static final int REQUEST_CODE_ADD_CREDIT_CARD = 0;
    private static final int REQUEST_CODE_SETUP_PAYPAL_PAYMENTS = 1;
    private static final int REQUEST_CODE_SETUP_PAYPAL_PLUS = 2;
    private static final int REQUEST_CODE_SETUP_PAYPAL_IPAG = 3;
    private static final int REQUEST_CODE_CREDIT_CARD_REREGISTER_IPAG = 4;

    /**
     * Key used both to read the incoming request in onCreate and to return the edited request from
     * save.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiPaymentActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;

    private ScrollView sectionsScrollView;

    private LinearLayout inAppPaymentLayout;
    private PaymentSelectableView paypalPaymentView;
    private PaymentSelectableView creditCardPaymentView;
    private PaymentSelectableView creditCardAddPaymentView;
    private LinearLayout creditCardsLayout;
    /**
     * Rebuilt by showCreditCards on every card refresh; the credit-card header click relies on its
     * first element being the first stored card.
     */
    private final List<PaymentSelectableView> creditCardPaymentViews = new ArrayList<>();

    private LinearLayout inTaxiPaymentLayout;
    private LinearLayout inTaxiPaymentItemsLayout;
    /**
     * Filled once in setup, in the order of paymentMethods, skipping types already shown in the
     * in-app section.
     */
    private final List<PaymentSelectableView> inTaxiPaymentViews = new ArrayList<>();

    private ConfigResponse config;
    private LoginRequest loginRequest;
    private CallTaxiRequest request;
    /**
     * Set by setupRoutePrices before anything else in setup; findPayment, setPaymentViewPrice and
     * save all look payment types up in this list.
     */
    private List<RoutePriceValue> paymentMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_taxi_payment_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sectionsScrollView = findViewById(R.id.sectionsScrollView);
        inAppPaymentLayout = findViewById(R.id.inAppPaymentLayout);
        paypalPaymentView = findViewById(R.id.paypalPaymentView);
        creditCardPaymentView = findViewById(R.id.creditCardPaymentView);
        creditCardAddPaymentView = findViewById(R.id.creditCardAddPaymentView);
        creditCardsLayout = findViewById(R.id.creditCardsLayout);
        inTaxiPaymentLayout = findViewById(R.id.inTaxiPaymentLayout);
        inTaxiPaymentItemsLayout = findViewById(R.id.inTaxiPaymentItemsLayout);

        config = Preferences.getConfigResponse();
        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        // setup dereferences this request immediately, so the caller must always supply the extra.
        request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        // Runs after every view field is bound, because setup shows, hides and fills those views.
        setup();
    }

    /**
     * Fills paymentMethods in one of two ways. With remote route calculation enabled for the car
     * type, it takes the car type's own price values for the request type. Otherwise it builds one
     * value per configured payment name. The company list is used when the request type equals
     * "empresa", and the general list is used otherwise.
     */
    private void setupRoutePrices() {

        if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {

            paymentMethods = request.getRouteCarType().getPrice().getValues(
                    request.getRequestType());

        } else {

            // Each generated value uses the payment name as both label and type, so findPayment
            // and the type comparisons in setup match on that name.
            paymentMethods = Stream.of(request.getRequestType().equals("empresa")
                    ? config.getFormaPgtoEmpresaList()
                    : config.getFormaPagamentoList())
                    .map(paymentType -> {

                        RoutePriceValue value = new RoutePriceValue();
                        value.setLabel(paymentType);
                        value.setType(paymentType);

                        RouteCarType carType = request.getRouteCarType();
                        // Without a car type the value carries no price, and setPaymentViewPrice
                        // later returns early for it.
                        if ( carType != null ) {

                            // Every method copies the first price value of the car type, so all
                            // locally built methods show the same price and discount; get(0) needs
                            // that list to hold at least one value.
                            RoutePriceValue firstValue = carType.getPrice().getValues(
                                    request.getRequestType()).get(0);
                            value.setPrice(firstValue.getPrice());
                            value.setPriceWithDiscount(firstValue.getPriceWithDiscount());
                            value.setDiscount(firstValue.getDiscount());

                        }

                        return value;
                    })
                    .collect(Collectors.toList());
        }
    }

    private void setup() {

        setupRoutePrices();

        // Only the first PayPal-type method is used; any further PayPal entries are treated as
        // already in-app by type and are skipped in the in-taxi loop.
        final Optional<RoutePriceValue> paypalPayment = Stream.of(paymentMethods).filter(PaymentService::isPaymentPaypal).findFirst();

        final Optional<RoutePriceValue> creditCardPayment = Stream.of(paymentMethods).filter(PaymentService::isPaymentCreditCard).findFirst();
        // This flag only decides whether the whole in-app section is hidden; inside the section,
        // the card views depend on creditCardPayment alone.
        final boolean creditCardsForProfileEnabled = creditCardPayment.isPresent() && !config.getBandeirasCCred().isEmpty();

        // Records the methods drawn in the in-app section so the in-taxi loop can skip their
        // types. If the section is hidden it stays empty, so a credit-card method with no
        // configured brands and no PayPal falls through to an ordinary in-taxi view.
        final List<RoutePriceValue> inAppPaymentMethods = new ArrayList<>();
        if (!(paypalPayment.isPresent() || creditCardsForProfileEnabled)) {

            inAppPaymentLayout.setVisibility(View.GONE);

        } else {

            if (paypalPayment.isPresent()) {

                inAppPaymentMethods.add(paypalPayment.get());

                // The PayPal view's value is the RoutePriceValue itself, which save later casts to
                // read its type.
                paypalPaymentView.setValue(paypalPayment.get());
                setPaymentViewPrice(paypalPaymentView, paypalPayment.get());

                // Preselects PayPal when the incoming request already pays with it.
                if (PaymentService.isPaymentPaypal(request.getPayment())) {
                    paypalPaymentView.setSelected(true);
                }

                paypalPaymentView.setOnClickListener(view -> {

                    // When the config names a PayPal user but no billing agreement is stored yet,
                    // setup runs first. On RESULT_OK, onActivityResult selects this view but does
                    // not save, so the user still has to confirm.
                    if (!StringUtils.isNullOrEmpty(config.getPaypalUser())
                            && StringUtils.isNullOrEmpty(Preferences.paypal.getPaypalBillingAgreementId())) {

                        // a configuração global de paypal esteja ativa, mas o paypal não esteja configurado

                        Intent intent = new Intent(this, PaypalSetupActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_SETUP_PAYPAL_PAYMENTS);

                    } else {

                        paypalPaymentView.setSelected(true);
                        alternatePaymentSelection(view);
                        // save finishes the activity, so a PayPal click that needs no setup ends
                        // the screen at once.
                        save();

                    }

                });

            } else {

                paypalPaymentView.setVisibility(View.GONE);

            }

            if (creditCardPayment.isPresent()) {

                inAppPaymentMethods.add(creditCardPayment.get());

                setPaymentViewPrice(creditCardPaymentView, creditCardPayment.get());

                CreditCardRepository creditCardRepository = new CreditCardRepository();
                // Stored cards are drawn immediately, and the request's current card is
                // preselected by equals.
                final List<CreditCardValues> creditCards = creditCardRepository.list();
                showCreditCards(creditCards, request.getCreditCard());

                creditCardPaymentView.setOnClickListener(view -> {

                    // The header acts as a shortcut for the first card. It selects that card and
                    // replays its click listener, so the same token, CPF and CVV checks apply; if
                    // a follow-up dialog is cancelled, its negative button deselects the card
                    // again.
                    if (!creditCardPaymentViews.isEmpty()) {

                        PaymentSelectableView firstCardView = creditCardPaymentViews.get(0);
                        firstCardView.setSelected(true);
                        firstCardView.getOnClickListener().onClick(firstCardView);

                    } else {

                        // With no stored cards, the header starts the add flow instead.
                        creditCardAdd(view);

                    }

                });

                creditCardAddPaymentView.setOnClickListener(this::creditCardAdd);

            } else {

                creditCardPaymentView.setVisibility(View.GONE);
                creditCardAddPaymentView.setVisibility(View.GONE);

            }

        }

        // The in-taxi section appears only if some methods remain after the in-app ones. For
        // example, with four methods, two of them PayPal and card, two in-taxi views are built.
        if (paymentMethods.size() > inAppPaymentMethods.size()) {

            for (final RoutePriceValue paymentValue : paymentMethods) {

                // The match is by type string, so every method whose type equals an in-app type is
                // left out.
                if (Stream.of(inAppPaymentMethods).filter(value -> value.getType().equals(paymentValue.getType())).findFirst().isPresent()) {
                    continue;
                }

                final PaymentSelectableView paymentView = new PaymentSelectableView(this);
                paymentView.init(this);
                // In-taxi views carry the bare type String as their value; save relies on that
                // when it casts with (String).
                paymentView.setValue(paymentValue.getType());
                paymentView.setTitle(paymentValue.getLabel());
                setPaymentViewPrice(paymentView, paymentValue);

                paymentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Boleto and e-ticket views need typed input, so a click only adjusts the
                // selection. The input is checked and stored later, when save runs from the OK
                // action, home or back.
                if (PaymentService.isPaymentBoleto(paymentValue, this)) {

                    paymentView.setOnClickListener(this::alternatePaymentSelection);
                    paymentView.setShowInput(true);
                    paymentView.setInputHint(getString(R.string.voucher_number, paymentValue.getLabel()));
                    paymentView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Prefills the input from the request so an earlier entry survives reopening
                    // the screen.
                    paymentView.setInputValue(request.getNumeroBoleto());

                } else if (PaymentService.isPaymentEticket(paymentValue)) {

                    paymentView.setOnClickListener(this::alternatePaymentSelection);
                    paymentView.setShowInput(true);
                    paymentView.setInputHint(getString(R.string.eticket_password));
                    paymentView.setInputValue(request.getSenhaEticket());

                } else {

                    // Options with no input field save and close immediately on click.
                    paymentView.setOnClickListener(view -> {
                        alternatePaymentSelection(view);
                        save();
                    });

                }

                inTaxiPaymentItemsLayout.addView(paymentView);

                // Preselects the view whose type matches the request's current payment; a null
                // payment selects nothing.
                if (request.getPayment() != null && paymentValue.getType().equals(request.getPayment().getType()) ) {
                    paymentView.setSelected(true);
                }

                inTaxiPaymentViews.add(paymentView);

            }

        } else {

            inTaxiPaymentLayout.setVisibility(View.GONE);

        }

        // Brings any preselected option into view after building.
        scrollToSelectedPayment();

    }

    /**
     * Sets the price text of one option. There is nothing to show without a car type. A discount
     * description is added only when a discount applies, remote calculation is on, and the
     * methods' discounts are not all the same.
     */
    private void setPaymentViewPrice(PaymentSelectableView paymentView, RoutePriceValue paymentValue) {

        if (request.getRouteCarType() == null) return;

        boolean hasDiscount = PaymentService.hasDiscount(request.getRouteCarType().getPrice().getDiscountConfig(), paymentValue);

        boolean hasMultipleDiscounts = hasDiscount
                && new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())
                && !PaymentService.discountsAreTheSame(paymentMethods);

        // toRidePrice(...).get(hasDiscount) picks the ride price according to whether the discount
        // applies; the formatted text is parsed as HTML before it is shown.
        paymentView.setPrice(Html.fromHtml(getPriceDescription(
                PaymentService.toRidePrice(paymentValue).get(hasDiscount),
                hasMultipleDiscounts,
                hasDiscount,
                !paymentValue.getDiscountSteps().isEmpty(),
                paymentValue.getDiscount())));
    }

    /**
     * Builds the price label. For example, price 12.5 with no multiple discounts formats as
     * "R$12.50 " in a dot-decimal locale, or "R$12,50 " in a comma-decimal locale, always with a
     * trailing space. A null price yields only the discount description, which may be empty.
     */
    private String getPriceDescription(BigDecimal price, boolean hasMultipleDiscounts, boolean hasDiscount, boolean hasDiscountSteps, String discount) {

        String discountDescription = hasMultipleDiscounts
                ? PaymentService.getDiscountDescription(hasDiscount, hasDiscountSteps, discount, request.getRouteCarType().getPrice().getDiscountConfig(), this)
                : "";

        if (price != null) {

            String priceFormat = "R$%.2f %s";
            // LocaleUtil's locale decides the decimal separator; %.2f rounds the BigDecimal to two
            // places.
            return String.format(LocaleUtil.getCurrent(this), priceFormat, price, discountDescription);

        } else {

            return discountDescription;

        }

    }

    /**
     * Scrolls to the first selected view, in the order given by getAllPaymentViews.
     */
    private void scrollToSelectedPayment() {

        final Optional<PaymentSelectableView> view = Stream.of(getAllPaymentViews()).filter(PaymentSelectableView::isSelected).findFirst();
        if (view.isPresent()) {
            // Posted to run after layout, so getBottom returns a measured position rather than
            // zero.
            sectionsScrollView.post(() -> sectionsScrollView.scrollTo(0, view.get().getBottom()));
        }

    }

    /**
     * Chooses how a new card is added, in priority order: the configured card brands, then a
     * PayPal Plus profile, then the iPag card-token mode of the scan screen.
     */
    private void creditCardAdd(View view) {

        if (!config.getBandeirasCCred().isEmpty()) {

            Intent intent = new Intent(this, CreditCardAddScanActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ADD_CREDIT_CARD);

        } else if (!StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {

            Intent intent = new Intent(this, PaypalPlusSetupActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SETUP_PAYPAL_PLUS);

        } else if (PaymentService.isCreditCardIpagTokenEnabled(config)) {

            Intent intent = new Intent(this, CreditCardAddScanActivity.class);
            intent.putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN);
            startActivityForResult(intent, REQUEST_CODE_SETUP_PAYPAL_IPAG);

        } else {

            // The header and add views are not in getAllPaymentViews, so this branch only
            // deselects every listed option and saves nothing.
            alternatePaymentSelection(view);

        }

    }

    /**
     * Order matters: paypal, then cards, then in-taxi. save and scrollToSelectedPayment take the
     * first selected view in this order, and the PayPal view is listed even when it is hidden.
     */
    private List<PaymentSelectableView> getAllPaymentViews() {
        final List<PaymentSelectableView> allPaymentViews = new ArrayList<>();
        allPaymentViews.add(paypalPaymentView);
        allPaymentViews.addAll(creditCardPaymentViews);
        allPaymentViews.addAll(inTaxiPaymentViews);
        return allPaymentViews;
    }

    /**
     * Only deselects the others; selecting the kept view is left to the caller or to the view's
     * own click handling.
     */
    private void alternatePaymentSelection(View viewToKeepSelected) {
        Stream.of(getAllPaymentViews()).forEach(view -> {
            if (view != viewToKeepSelected) {
                view.setSelected(false);
            }
        });
    }

    /**
     * Rebuilds the card list from scratch, so it can be called again after a card is added or
     * re-registered without leaving duplicates. The card equal to selectedCreditCard becomes the
     * only selection.
     */
    private void showCreditCards(List<CreditCardValues> creditCards, CreditCardValues selectedCreditCard) {

        creditCardsLayout.removeAllViews();
        creditCardPaymentViews.clear();

        PaymentSelectableView viewToSelect = null;

        for (final CreditCardValues creditCard : creditCards) {

            PaymentSelectableView view = new PaymentSelectableView(this);
            view.init(this);
            view.setValue(creditCard);
            view.setTitle(creditCard.getAlias());

            view.setOnClickListener(v -> {

                // In iPag token mode, a card without a token must be registered again. The dialog
                // is shown after a 200 ms delay, and confirming opens the scan screen with the
                // card in token mode.
                if (PaymentService.isCreditCardIpagTokenEnabled(config)) {

                    if (StringUtils.isNullOrEmpty(creditCard.getIpagToken())) {

                        UiUtils.runOnUiThreadWithDelay(this, () -> new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.card_register_confirmation)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {

                                    Intent intent = new Intent(this, CreditCardAddScanActivity.class);
                                    intent.putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN);
                                    intent.putExtra(CreditCardAddScanActivity.EXTRA_CREDIT_CARD, creditCard);
                                    startActivityForResult(intent, REQUEST_CODE_CREDIT_CARD_REREGISTER_IPAG);

                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show(), 200);

                    } else {
                        // A card that already has a token is selected and saved without further
                        // checks.
                        creditCardOnSelect(v);
                    }

                } else if (!StringUtils.isNullOrEmpty(creditCard.getHolderCpf()) && BrazilUtils.isCPF(creditCard.getHolderCpf())) {

                    creditCardOnSelect(v);

                } else {

                    // Otherwise a dialog asks for what is missing, after a 200 ms delay. An
                    // invalid stored CPF or no document at all asks for a CPF; a card with only a
                    // passport asks for its CVV.
                    UiUtils.runOnUiThreadWithDelay(this, () -> {

                        if (StringUtils.isNotNullOrEmpty(creditCard.getHolderCpf())) {
                            creditCardShowCPFDialog(creditCard, v);
                        } else if (StringUtils.isNotNullOrEmpty(creditCard.getHolderPassport())) {
                            creditCardShowCvvDialog(creditCard, v);
                        } else {
                            creditCardShowCPFDialog(creditCard, v);
                        }

                    }, 200);

                }

            });

            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            creditCardsLayout.addView(view);

            // Selection is by equals, so a card returned from another screen must compare equal to
            // its stored copy to be preselected.
            if (selectedCreditCard != null && selectedCreditCard.equals(creditCard)) {
                viewToSelect = view;
                viewToSelect.setSelected(true);
            }

            creditCardPaymentViews.add(view);

        }

        // Clears any earlier selection, such as PayPal or an in-taxi option, so the returned card
        // becomes the only one selected.
        if (viewToSelect != null) {
            alternatePaymentSelection(viewToSelect);
        }

    }

    /**
     * Asks for the holder CPF of a card that has none or an invalid one. A valid entry is stored
     * on the card, persisted, and then the card is selected and saved.
     */
    private void creditCardShowCPFDialog(final CreditCardValues creditCard, final View v) {

        View creditCardCPFDialogView = getLayoutInflater().inflate(R.layout.card_cpf_dialog, null);
        final TextInputLayout cpfTextInputLayout = creditCardCPFDialogView.findViewById(R.id.cpfTextInputLayout);
        final EditText cpfEditText = creditCardCPFDialogView.findViewById(R.id.cpfEditText);
        // Formats input as ###.###.###-##; the mask is driven from onTextChanged below rather than
        // added as its own watcher.
        final MaskEditTextChangedListener cpfTextMask = new MaskEditTextChangedListener("###.###.###-##", cpfEditText);
        cpfEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit clears the earlier "invalid CPF" error.
                cpfTextInputLayout.setError(null);
                cpfTextMask.onTextChanged(charSequence, start, before, count);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.credit_card) + " " + creditCard.getAlias())
                .setView(creditCardCPFDialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (di, i) -> v.setSelected(false))
                .create();

        // The OK handler is replaced after the dialog is shown so that invalid input keeps the
        // dialog open; the default positive button would dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {

            String cpf = cpfEditText.getText().toString();

            if (BrazilUtils.isCPF(cpf)) {

                creditCard.setHolderCpf(cpf);
                new CreditCardRepository().save(creditCard);

                dialog.dismiss();

                // The 100 ms delay lets the dialog finish dismissing before save finishes the
                // activity.
                UiUtils.runOnUiThreadWithDelay(this, () -> creditCardOnSelect(v), 100);

            } else {
                cpfTextInputLayout.setError(getString(R.string.invalid_cpf));
            }

        }));

        dialog.show();


    }

    /**
     * Same OK-button pattern as the CPF dialog, but any text, including an empty one, is stored as
     * the passport and persisted.
     */
    private void creditCardShowPassportDialog(final CreditCardValues creditCard, final View v) {

        View creditCardPassportDialogView = getLayoutInflater().inflate(R.layout.card_passport_dialog, null);
        final TextInputLayout passportTextInputLayout = creditCardPassportDialogView.findViewById(R.id.passportTextInputLayout);
        final EditText passportEditText = creditCardPassportDialogView.findViewById(R.id.passportEditText);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.credit_card) + " " + creditCard.getAlias())
                .setView(creditCardPassportDialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (di, i) -> v.setSelected(false))
                .create();

        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {

            String passport = passportEditText.getText().toString();

            creditCard.setHolderPassport(passport);
            new CreditCardRepository().save(creditCard);

            dialog.dismiss();

            UiUtils.runOnUiThreadWithDelay(this, () -> creditCardOnSelect(v), 100);

        }));

        dialog.show();

    }

    /**
     * Asks for the security code of a card identified by passport. Only the length is checked:
     * "12" is rejected, and "123" or "1234" is accepted.
     */
    private void creditCardShowCvvDialog(final CreditCardValues creditCard, final View v) {

        View creditCardCvvDialogView = getLayoutInflater().inflate(R.layout.card_cvv_dialog, null);
        final EditText cvvEditText = creditCardCvvDialogView.findViewById(R.id.cvvEditText);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.credit_card) + " " + creditCard.getAlias())
                .setView(creditCardCvvDialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (di, i) -> v.setSelected(false))
                .create();

        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {

            String cvv = cvvEditText.getText().toString();
            if (cvv.length() < 3 || cvv.length() > 4) {

                cvvEditText.setError(getString(R.string.ccard_cvv_invalid));

            } else {

                // The code is set only on the in-memory card; save copies that card into the
                // request only when card brands are configured.
                creditCard.setSecurityCode(cvv);

                dialog.dismiss();

                UiUtils.runOnUiThreadWithDelay(this, () -> creditCardOnSelect(v), 100);

            }

        }));

        dialog.show();

    }

    /**
     * Selects the card and saves; save finishes the activity.
     */
    private void creditCardOnSelect(View v) {
        alternatePaymentSelection(v);
        save();
    }

    /**
     * Handles results from the card, iPag and PayPal screens. The data intent is read only under
     * RESULT_OK, and the screen scrolls to the selection after any result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ADD_CREDIT_CARD || requestCode == REQUEST_CODE_SETUP_PAYPAL_IPAG) {

            if (resultCode == Activity.RESULT_OK) {

                // The returned card is redrawn as selected but not saved, so the user still
                // confirms with OK or back.
                CreditCardValues creditCard = (CreditCardValues) data.getSerializableExtra(
                        "extraOutCreditCard");

                if (creditCard != null) {

                    showCreditCards(new CreditCardRepository().list(), creditCard);

                }

            }

        } else if (requestCode == REQUEST_CODE_CREDIT_CARD_REREGISTER_IPAG) {

            if (resultCode == Activity.RESULT_OK) {

                CreditCardValues creditCard = (CreditCardValues) data.getSerializableExtra(
                        "extraOutCreditCard");

                if (creditCard != null) {

                    showCreditCards(new CreditCardRepository().list(), creditCard);

                }

            }

        } else if (requestCode == REQUEST_CODE_SETUP_PAYPAL_PAYMENTS) {

            if (resultCode == Activity.RESULT_OK) {

                paypalPaymentView.setSelected(true);
                alternatePaymentSelection(paypalPaymentView);

                // On success, PayPal is selected. If the setup screen returned a CPF, a dialog
                // shows its first three digits after leading zeros are removed.
                if (data.getExtras().containsKey("EXTRA_OUT_PAYPAL_USER_CPF")) {

                    String paypalCpf = data.getExtras().getString("EXTRA_OUT_PAYPAL_USER_CPF");

                    paypalCpf = StringUtils.removeLeadingZeroes(paypalCpf);
                    // For example, "01234567890" becomes "1234567890" and shows "123"; a value
                    // shorter than three characters is shown whole.
                    String paypalCpfPrefix = paypalCpf.substring(0, paypalCpf.length() < 3 ? paypalCpf.length() : 3);

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.attention)
                            .setMessage(getString(R.string.paypal_setup_success_cpf, paypalCpfPrefix))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                } else {

                    Toast.makeText(this, R.string.paypal_setup_success, Toast.LENGTH_SHORT).show();

                }

            }

        }

        scrollToSelectedPayment();
    }

    /**
     * Looks up the method with exactly this type. Stream.single throws when no method or more than
     * one method matches.
     */
    private RoutePriceValue findPayment(String paymentType) {

        return Stream.of(paymentMethods)
                .filter(value -> value.getType().equals(paymentType))
                .single();

    }

    /**
     * Copies the selection into the request and closes the screen. With nothing selected, the
     * request goes back unchanged. Each branch clears the fields that belong to the other payment
     * kinds, so switching away from PayPal or a card leaves no stale data.
     */
    private void save() {

        Optional<PaymentSelectableView> selectedItemOptional = Stream.of(getAllPaymentViews())
                .filter(PaymentSelectableView::isSelected)
                .findFirst();

        if (selectedItemOptional.isPresent()) {

            PaymentSelectableView selectedItemView = selectedItemOptional.get();

            boolean isPaypal = false;

            if (selectedItemView == paypalPaymentView) {

                isPaypal = true;

                final String paypalPaymentType = ((RoutePriceValue) selectedItemView.getValue()).getType();
                request.setPayment(findPayment(paypalPaymentType));

                // A configured PayPal user uses the stored billing agreement. Otherwise a
                // configured iPag auth uses the stored iPag customer data and device data instead.
                if (!StringUtils.isNullOrEmpty(config.getPaypalUser())) {

                    request.setPaypalBillingAgreementId(Preferences.paypal.getPaypalBillingAgreementId());
                    request.setPaypalUserCpf(Preferences.paypal.getPaypalUserCpf());

                } else if (!StringUtils.isNullOrEmpty(config.getIpagAuth())) {

                    PaypalIpagUserData paypalIpagUserData = Preferences.paypal.getPaypalIpagUserData();
                    request.setPaypalCustomerId(paypalIpagUserData.getCustomerId());
                    request.setPaypalUserCpf(paypalIpagUserData.getCpf());
                    request.setPaypalDeviceData(Preferences.paypal.getPaypalDeviceData());

                }

            } else {

                request.setPaypalBillingAgreementId(null);
                request.setPaypalCustomerId(null);
                request.setPaypalUserCpf(null);
                request.setPaypalDeviceData(null);

            }

            boolean isCreditCard = false;
            Object selectedItemValue = selectedItemView.getValue();

            if (selectedItemValue instanceof CreditCardValues) {

                isCreditCard = true;

                // A card view exists only when setup found a credit-card method, so
                // findFirst().get() has a value here.
                final String creditCardPaymentType = Stream.of(paymentMethods)
                        .filter(PaymentService::isPaymentCreditCard)
                        .map(RoutePriceValue::getType)
                        .findFirst().get();

                request.setPayment(findPayment(creditCardPaymentType));

                CreditCardValues creditCard = (CreditCardValues) selectedItemView.getValue();
                request.setCreditCardOption(creditCard.getAlias());
                // The alias is always recorded, but the full card object only when card brands are
                // configured.
                if (!config.getBandeirasCCred().isEmpty()) {
                    request.setCreditCard(creditCard);
                }

            } else {

                request.setCreditCard(null);
                request.setCreditCardOption(null);

            }

            if (!isPaypal && !isCreditCard) {

                // Only in-taxi views remain here, and their value is the type String.
                String paymentType = (String) selectedItemValue;
                request.setPayment(findPayment(paymentType));

                // An empty required field stops the save before finishing, so the user stays on
                // the screen. The payment type set just above is already written into the request.
                if (selectedItemView.isShowInput() && StringUtils.isNullOrEmpty(selectedItemView.getInputValue())) {

                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.attention)
                            .setMessage(getString(R.string.payment_view_field_required, selectedItemView.getInputHint()))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;

                }

                // Boleto and e-ticket each keep their own input field, and any other type clears
                // both.
                if (PaymentService.isPaymentBoleto(paymentType, this)) {
                    request.setNumeroBoleto(selectedItemView.getInputValue());
                } else {
                    request.setNumeroBoleto(null);
                }

                if (PaymentService.isPaymentEticket(paymentType)) {
                    request.setSenhaEticket(selectedItemView.getInputValue());
                } else {
                    request.setSenhaEticket(null);
                }

            }

        }

        // The result is always RESULT_OK, so the caller receives the request even if nothing
        // changed.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }

    /**
     * Leaving the screen runs the same save, so the current selection is returned rather than
     * discarded.
     */
    private void goBack() {
        save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_taxi_payment_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
            return true;
        } else if (id == R.id.ok_action) {
            // The OK action and the home arrow both run save.
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
        super.onBackPressed();
    }

}
