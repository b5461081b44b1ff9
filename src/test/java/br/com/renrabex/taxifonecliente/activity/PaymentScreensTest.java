/*
 * Exercises the card list, card entry, payment choice and PayPal screens end to end, with all
 * servers started once for the class. signedIn saves a config parsed from a JSON fragment plus a
 * logged-in user, so each test picks the payment options the app offers. card builds a local card
 * with an alias derived from its number. The idle, tap, awaitAlert and positive helpers let work
 * posted to Robolectric's paused main looper, or done in the background, run before assertions.
 * CreditCardRepository is both filled and read by the tests to check what the screens kept or
 * removed.
 */
package br.com.renrabex.taxifonecliente.activity;

import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.gson.Gson;

import io.card.payment.CardIOActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.StubServers;
import stubs.ipag.IpagCardTokens;

/**
 * The card and payment screens as the app joins them, against the iPag, PayPal and app server
 * stand-ins (iPag and PayPal answer unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    /**
     * One instance serves every helper, since Gson holds no per-call state and is thread-safe.
     */
    private static final Gson GSON = new Gson();

    @BeforeClass
    public static void startServers() {
        StubServers.startAll();
    }

    /**
     * Replaces the stored config through ConfigService and stores a fixed logged-in user. Config
     * fields missing from the JSON keep Gson's defaults, so each test's fragment sets which
     * options the screens see. The user's name, email and mobile come from a fixed JSON string
     * that every test shares.
     */
    private static void signedIn(String configJson) {
        new ConfigService().saveConfig(GSON.fromJson(configJson, ConfigResponse.class));
        Preferences.user.setLoginResponse(GSON.fromJson(
                "{\"name\": \"Ana Souza\", \"email\": \"ana@email.example\", \"mobile\": \"14955556666\"}", LoginResponse.class));
    }

    /**
     * The alias is the network plus the last four digits, so card("Visa", "4012001037141112",
     * null) is aliased "Visa 1112". A number shorter than four characters makes substring throw.
     * The CPF may be null, giving a card saved without a document.
     */
    private static CreditCardValues card(String network, String number, String cpf) {
        CreditCardValues card = new CreditCardValues();
        card.setNetwork(network);
        card.setNumber(number);
        card.setAlias(network + " " + number.substring(number.length() - 4));
        card.setHolderCpf(cpf);
        return card;
    }

    /**
     * Advances the paused main looper by this much fake time, running every message posted or
     * delayed within it.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Kept so the tests here type through the same helper as the other screen tests.
     */
    private static void type(Activity activity, int id, String text) {
        AccountScreens.type(activity, id, text);
    }

    /**
     * A click followed by 300 ms of looper time, so whatever the click posts within that window
     * has run before the next check.
     */
    private static void tap(View view) {
        view.performClick();
        idle(300);
    }

    /** Waits for the app's background work to show an alert with this message. */
    private static void awaitAlert(String message) {
        // Polls until the latest alert is showing with exactly this text. String.valueOf turns a
        // null message into the string "null", so the check fails quietly instead of throwing.
        AccountScreens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /**
     * Presses the positive button of the latest dialog, which must be a framework AlertDialog,
     * since an androidx dialog would fail this cast. It then idles so the button's handler
     * finishes.
     */
    private static void positive() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void cardListRemovesTheCheckedCardsAndAddsOne() {
        signedIn("{\"bandeirasCcred\": \"Visa\"}");
        CreditCardRepository repository = new CreditCardRepository();
        repository.save(card("Visa", "4012001037141112", null));
        repository.save(card("Mastercard", "5453010000066167", null));
        CreditCardListActivity activity = Robolectric.buildActivity(CreditCardListActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.addressList);
        assertEquals(2, list.getCount());
        // Clicking the first row's view ticks the Visa card; delete then asks for confirmation
        // before removing it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        tap(activity.findViewById(R.id.deleteButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        // One row is left, and the repository's remaining card is the Mastercard, aliased
        // "Mastercard 6167" from its last four digits.
        assertEquals(1, list.getCount());
        assertEquals("Mastercard 6167", repository.list().get(0).getAlias());

        // Empties the repository and builds the list again, where the add button is visible and
        // opens the scan-or-type screen.
        repository.remove(repository.list().get(0));
        activity = Robolectric.buildActivity(CreditCardListActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addButton).getVisibility());
        tap(activity.findViewById(R.id.addButton));
        assertEquals(CreditCardAddScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedOrTypedCardIsCheckedAndKeptOnTheDevice() {
        signedIn("{\"bandeirasCcred\": \"Visa\"}");
        // Granted before the screen is built, so the scan button can start the card scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CreditCardAddScanActivity activity = Robolectric.buildActivity(CreditCardAddScanActivity.class).setup().get();
        tap(activity.findViewById(R.id.cpfRadioButton));
        type(activity, R.id.cpfEditText, "12345678909");
        // With a CPF but no card number, saving is refused with an alert.
        tap(activity.findViewById(R.id.saveButton));
        assertEquals("Número do cartão inválido.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(activity.findViewById(R.id.scanYourCardButton));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Hands back a scan result as card.io would, with expiry month 3 and year 2031. The screen
        // fills the validity as "03 / 31" and detects the Visa network from the number.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new io.card.payment.CreditCard("4012001037141112", 3, 2031, null, null, null)));
        assertEquals("03 / 31", ((TextView) activity.findViewById(R.id.cardValidityEditText)).getText().toString());
        assertEquals("Visa", ((TextView) activity.findViewById(R.id.cardTypeTextView)).getText().toString());

        type(activity, R.id.cvvEditText, "123");
        tap(activity.findViewById(R.id.cpfRadioButton));
        // With the CPF 12345678900 the save button is disabled; with 12345678909 it is enabled
        // again further down.
        type(activity, R.id.cpfEditText, "12345678900");
        assertFalse(activity.findViewById(R.id.saveButton).isEnabled());
        type(activity, R.id.cpfEditText, "12345678909");
        // 0120 is taken as 01/20 and refused with an alert; 1230 is then accepted and stored as
        // "12/30".
        type(activity, R.id.cardValidityEditText, "0120");
        tap(activity.findViewById(R.id.saveButton));
        assertEquals("Validade inválida.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(activity, R.id.cardValidityEditText, "1230");
        tap(activity.findViewById(R.id.saveButton));
        // A valid save finishes the screen, returns the card in the result intent and also keeps
        // it in the repository.
        assertTrue(activity.isFinishing());
        CreditCardValues saved = (CreditCardValues) shadowOf(activity).getResultIntent()
                .getSerializableExtra(CreditCardAddScanActivity.EXTRA_OUT_CREDIT_CARD);
        assertEquals("Visa 1112", saved.getAlias());
        assertEquals("12/30", new CreditCardRepository().list().get(0).getExpirationDate());
        // The CPF typed as digits is returned with dots and a dash, 123.456.789-09.
        assertEquals("123.456.789-09", saved.getHolderCpf());
    }

    @Test
    public void ipagTokenIsRefusedUntilTheMerchantHasPaid() {
        // The config carries iPag credentials and ipagCardToken, and the mode extra opens the add
        // screen in token mode, which asks for birth date and address as well.
        signedIn("{\"ipagId\": \"loja\", \"ipagKey\": \"chave\", \"ipagAuth\": \"loja\", \"ipagCardToken\": \"1\"}");
        CreditCardAddScanActivity activity = Robolectric.buildActivity(CreditCardAddScanActivity.class, new Intent()
                .putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN)).setup().get();
        type(activity, R.id.cardNumberEditText, "4012001037141112");
        type(activity, R.id.cardValidityEditText, "1230");
        type(activity, R.id.cvvEditText, "123");
        type(activity, R.id.cpfEditText, "12345678909");
        type(activity, R.id.birthDateEditText, "01021990");
        type(activity, R.id.addressEditText, "Rua Exemplo");
        type(activity, R.id.addressCityEditText, "Marília");
        type(activity, R.id.addressStateEditText, "SP");

        tap(activity.findViewById(R.id.saveButton));
        // The refusal is reported as a toast, not an alert, and nothing is saved locally.
        AccountScreens.waitFor(() -> "Não foi possível cadastrar o cartão.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new CreditCardRepository().list().isEmpty());

        // A static flag on the iPag handler makes it answer as paid. It is reset in finally,
        // because the servers live for the whole class and a failure here must not leave later
        // tests with a paying merchant.
        IpagCardTokens.paid = true;
        try {
            tap(activity.findViewById(R.id.saveButton));
            AccountScreens.waitFor(activity::isFinishing);
        } finally {
            IpagCardTokens.paid = false;
        }
        // The kept card has the alias from its last four digits, a four-digit year expanded from
        // 1230, and a non-empty token.
        CreditCardValues saved = new CreditCardRepository().list().get(0);
        assertEquals("Visa 1112", saved.getAlias());
        assertEquals("2030", saved.getExpirationYear());
        assertTrue(saved.getIpagToken().length() > 0);
    }

    @Test
    public void paymentChoiceAsksForTheCardCpfAndTheVoucherNumberAndTakesTheStoredPaypalAgreement() {
        // formaPgto lists the offered methods separated by '|'; paypalUser enables the PayPal row.
        signedIn("{\"formaPgto\": \"Dinheiro|Cartao de credito|Voucher|Paypal\", \"bandeirasCcred\": \"Visa\", \"paypalUser\": \"loja\"}");
        new CreditCardRepository().save(card("Visa", "4012001037141112", "123"));
        CallTaxiRequest request = new CallTaxiRequest();
        request.setRequestType("particular");
        Intent intent = new Intent().putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);

        CallTaxiPaymentActivity activity = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup().get();
        // Child 0 of the card layout is the stored Visa card, saved with holder CPF "123". Tapping
        // it opens a dialog asking for the CPF, and confirming 12345678909 ends the screen with
        // that card chosen.
        View cardView = ((android.view.ViewGroup) activity.findViewById(R.id.creditCardsLayout)).getChildAt(0);
        tap(cardView.findViewById(R.id.descriptionLayout));
        Dialog cpfDialog = ShadowDialog.getLatestDialog();
        ((TextView) cpfDialog.findViewById(R.id.cpfEditText)).setText("12345678909");
        ((androidx.appcompat.app.AlertDialog) cpfDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(activity.isFinishing());
        // The result intent carries the same request back under the extra it came in with, now
        // with a payment and a card set.
        CallTaxiRequest chosen = (CallTaxiRequest) shadowOf(activity).getResultIntent()
                .getSerializableExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("Cartao de credito", chosen.getPayment().getType());
        assertEquals("123.456.789-09", chosen.getCreditCard().getHolderCpf());

        activity = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup().get();
        // In this config, child 1 of the in-taxi items is the voucher row. Tapping it selects the
        // row but does not finish the screen.
        View voucherView = ((android.view.ViewGroup) activity.findViewById(R.id.inTaxiPaymentItemsLayout)).getChildAt(1);
        tap(voucherView.findViewById(R.id.descriptionLayout));
        shadowOf(activity).clickMenuItem(R.id.ok_action);
        // OK with the voucher number still empty keeps the screen open.
        assertFalse(activity.isFinishing());
        ((TextView) voucherView.findViewById(R.id.valueEditText)).setText("778899");
        shadowOf(activity).clickMenuItem(R.id.ok_action);
        chosen = (CallTaxiRequest) shadowOf(activity).getResultIntent()
                .getSerializableExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("Voucher", chosen.getPayment().getType());
        // The voucher number comes back in numeroBoleto, and choosing the voucher leaves the
        // request with no card.
        assertEquals("778899", chosen.getNumeroBoleto());
        assertNull(chosen.getCreditCard());

        // With a billing agreement stored, tapping the PayPal row finishes at once. The agreement
        // id is passed in the request's params under paypal_billing_agreement_id.
        Preferences.paypal.setPaypalBillingAgreementId("B-7YF59340LA7562315");
        activity = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup().get();
        tap(activity.findViewById(R.id.paypalPaymentView).findViewById(R.id.descriptionLayout));
        chosen = (CallTaxiRequest) shadowOf(activity).getResultIntent()
                .getSerializableExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("Paypal", chosen.getPayment().getType());
        assertEquals("B-7YF59340LA7562315", chosen.getParams().get("paypal_billing_agreement_id"));
    }

    @Test
    public void paypalSetupIsNotDoneWhileUnpaidAndRemovalWorks() {
        signedIn("{\"paypalUser\": \"loja\"}");
        // With no agreement stored, the manage screen's setup button opens the setup screen.
        PaypalManageActivity manage = Robolectric.buildActivity(PaypalManageActivity.class).setup().get();
        tap(manage.findViewById(R.id.paypalSetupButton));
        assertEquals(PaypalSetupActivity.class.getName(),
                shadowOf(manage).getNextStartedActivity().getComponent().getClassName());

        PaypalSetupActivity setup = Robolectric.buildActivity(PaypalSetupActivity.class).setup().get();
        type(setup, R.id.cpfEditText, "12345678909");
        tap(setup.findViewById(R.id.paypalSetupButton));
        // The setup call fails, so an alert is shown. Confirming it finishes the screen with
        // RESULT_CANCELED and leaves the stored agreement id empty.
        awaitAlert("Não foi possível configurar o PayPal.");
        positive();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertEquals("", Preferences.paypal.getPaypalBillingAgreementId());

        // Storing an agreement and a CPF makes the manage screen show its disable layout.
        // Confirming removal clears the id and shows the setup layout again.
        Preferences.paypal.setPaypalBillingAgreementId("B-7YF59340LA7562315");
        Preferences.paypal.setPaypalUserCpf("12345678909");
        manage = Robolectric.buildActivity(PaypalManageActivity.class).setup().get();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.paypalDisableLayout).getVisibility());
        tap(manage.findViewById(R.id.paypalRemoveButton));
        positive();
        assertEquals("", Preferences.paypal.getPaypalBillingAgreementId());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.paypalSetupLayout).getVisibility());
    }

    @Test
    public void paypalPlusCardValidationStopsWhenPaymentIsRefused() {
        signedIn("{\"paypalPlusProfile\": \"XP-1\"}");
        PaypalPlusSetupActivity setup = Robolectric.buildActivity(PaypalPlusSetupActivity.class).setup().get();
        // The setup screen opens with a dialog, which is confirmed before the CPF is typed.
        positive();
        type(setup, R.id.cpfEditText, "12345678909");
        tap(setup.findViewById(R.id.continueButton));
        // The cards step is started for result. Its user data takes as first name the first word
        // of the stored user's name.
        Intent cards = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals("Ana", ((br.com.renrabex.taxifonecliente.model.PaypalPlusUserData)
                cards.getSerializableExtra(PaypalPlusCardsActivity.EXTRA_IN_PAYPAL_PLUS_USER_DATA)).firstName);

        PaypalPlusCardsActivity activity = Robolectric.buildActivity(PaypalPlusCardsActivity.class, cards).setup().get();
        // The token request fails; confirming the alert finishes the screen.
        awaitAlert("Não foi possível obter token.");
        positive();
        assertTrue(activity.isFinishing());

        // The page's checkout comes on the WebView's own thread; the app server then refuses the payment.
        activity = Robolectric.buildActivity(PaypalPlusCardsActivity.class, cards).setup().get();
        awaitAlert("Não foi possível obter token.");
        // The object the screen registered on its WebView under the name "jsInterface" receives
        // the page's messages.
        PaypalPlusCardsActivity.JsInterface page = (PaypalPlusCardsActivity.JsInterface)
                shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("jsInterface");
        // The message is posted from a separate thread, as the WebView would do. join only waits
        // for the call to return; the alert that follows is still awaited afterwards.
        Thread bridge = new Thread(() -> page.onPostMessage("{\"action\": \"checkout\", \"result\": "
                + "{\"payer\": {\"payer_info\": {\"payer_id\": \"P1\"}}, \"rememberedCards\": \"cartoes-1\"}}"));
        bridge.start();
        try {
            bridge.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        awaitAlert("Não foi possível realizar pagamento.");
        // The remembered-cards value from the checkout is stored on the user even though the
        // payment itself was refused.
        assertEquals("cartoes-1", Preferences.user.getLoginResponse().getPaypalPlusRememberedCards());
    }

    @Test
    public void aCardAddedAtIpagOrSavedWithoutADocumentCanBeChosen() {
        signedIn("{\"formaPgto\": \"Dinheiro|Cartao de credito|Paypal\", \"paypalUser\": \"loja\", "
                + "\"ipagId\": \"loja\", \"ipagKey\": \"chave\", \"ipagAuth\": \"loja\", \"ipagCardToken\": \"1\"}");
        CallTaxiRequest request = new CallTaxiRequest();
        request.setRequestType("particular");
        Intent intent = new Intent().putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);
        CallTaxiPaymentActivity activity = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup().get();
        // Tapping the add-card row starts the add screen for result. The test saves a tokenised
        // card itself and returns it as that screen's result.
        tap(activity.findViewById(R.id.creditCardAddPaymentView).findViewById(R.id.descriptionLayout));
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        CreditCardValues tokenised = card("Visa", "1112", "123.456.789-09");
        tokenised.setIpagToken("token-1");
        new CreditCardRepository().save(tokenised);
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK,
                new Intent().putExtra(CreditCardAddScanActivity.EXTRA_OUT_CREDIT_CARD, tokenised));
        ViewGroup cardViews = activity.findViewById(R.id.creditCardsLayout);
        // The returned card becomes the only row and comes already selected.
        assertEquals(1, cardViews.getChildCount());
        assertTrue(cardViews.getChildAt(0).isSelected());

        new CreditCardRepository().remove(tokenised);
        new CreditCardRepository().save(card("Visa", "4012001037141112", null));
        // Without the iPag settings, a card saved with no CPF is listed, and tapping it shows the
        // CPF dialog instead of choosing the card.
        signedIn("{\"formaPgto\": \"Dinheiro|Cartao de credito\", \"bandeirasCcred\": \"Visa\"}");
        activity = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup().get();
        cardViews = activity.findViewById(R.id.creditCardsLayout);
        tap(cardViews.getChildAt(0).findViewById(R.id.descriptionLayout));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown != null && shown.isShowing() && shown.findViewById(R.id.cpfEditText) != null);
    }


    @Test
    public void aCardTickedBeforeLeavingTheListIsNotDeletedAfterComingBack() {
        signedIn("{\"bandeirasCcred\": \"Visa\"}");
        CreditCardRepository repository = new CreditCardRepository();
        repository.save(card("Visa", "4012001037141112", null));
        repository.save(card("Mastercard", "5453010000066167", null));
        // The controller is kept so the lifecycle can be driven after setup.
        ActivityController<CreditCardListActivity> screen = Robolectric.buildActivity(CreditCardListActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.addressList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A full pause, stop, restart, start and resume, as when leaving the list and coming back.
        // The tick on row 0 made before it must not survive.
        screen.pause().stop().restart().start().resume();

        // Only row 1 is ticked now, so deleting removes the Mastercard and keeps the Visa card.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        tap(screen.get().findViewById(R.id.deleteButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(1, repository.list().size());
        assertEquals("Visa 1112", repository.list().get(0).getAlias());
    }
}
