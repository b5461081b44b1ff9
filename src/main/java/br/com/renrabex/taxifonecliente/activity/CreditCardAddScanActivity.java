/*
 * Collects a payment card's details from typed input or a camera scan, checks them, and returns
 * the card to the calling activity as EXTRA_OUT_CREDIT_CARD. The mode extra chooses one of two
 * endings: collect mode saves the card in CreditCardRepository at once, while token mode also asks
 * for birth date, phone and address and posts everything from an AsyncTask to a remote card-token
 * endpoint, saving only what comes back. Text watchers on the input fields keep the shared state
 * current. creditCardValidator is rebuilt on every card-number change, and the save button is
 * switched on only by the CPF or passport watchers. saveButtonOnClick then runs its checks in a
 * fixed order and stops at the first one that fails.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.CreditCardValidator;
import br.com.renrabex.taxifonecliente.util.DateUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.MaskEditTextChangedListener;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditCardAddScanActivity extends ConfigTrackingActivity {
    private static final String TAG = CreditCardAddScanActivity.class
            .getSimpleName();
    /**
     * Intent extra key under which a CreditCardValues result is returned with RESULT_OK, in both
     * modes.
     */
    public static final String EXTRA_OUT_CREDIT_CARD = "extraOutCreditCard";
    /**
     * Extra key for the mode string; when it is absent or there are no extras, onCreate falls back
     * to MODE_COLLECT_DATA.
     */
    public static final String EXTRA_MODE = CreditCardAddScanActivity.class
            .getName() + ".EXTRA_MODE";
    public static final String EXTRA_CREDIT_CARD = CreditCardAddScanActivity.class
            .getName() + ".EXTRA_CREDIT_CARD";
    public static final String MODE_COLLECT_DATA = CreditCardAddScanActivity.class
            .getName() + ".MODE_COLLECT_DATA";
    /**
     * In this mode the activity shows the document, birth date, phone and address sections and
     * tokenizes the card remotely instead of saving the typed card directly.
     */
    public static final String MODE_IPAG_CARD_TOKEN = CreditCardAddScanActivity.class
            .getName() + ".MODE_IPAG_CARD_TOKEN";
    /**
     * REQUEST_CODE_SCAN_CARD and PERMISSION_REQUEST_ACCESS_CAMERA are both 0 but cannot collide,
     * because activity results and permission results arrive through separate callbacks.
     */
    private static final int REQUEST_CODE_SCAN_CARD = 0;
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 1;
    private static final int PERMISSION_REQUEST_ACCESS_CAMERA = 0;

    /**
     * Either MODE_COLLECT_DATA or MODE_IPAG_CARD_TOKEN; validation and the save path both branch
     * on it.
     */
    private String mode;

    private Toolbar toolbar;
    private EditText cardNumberEditText;
    private TextView cardTypeTextView;
    private EditText cardValidityEditText;
    private EditText cvvEditText;
    private EditText holderEditText;

    private RadioGroup documentRadioGroup;
    private RadioButton cpfRadioButton;
    private RadioButton passportRadioButton;
    private TextInputLayout cpfLayout;
    private EditText cpfEditText;
    private TextInputLayout passportLayout;
    private EditText passportEditText;

    private LinearLayout birthDateAndPhoneLayout;
    private EditText birthDateEditText;
    private EditText phoneEditText;

    private LinearLayout addressDetailsLayout;
    private TextView addressEditText;
    private ImageButton addressSearchButton;
    private TextView addressNumberEditText;
    private TextView addressComplementEditText;
    private TextView addressNeighborhoodEditText;
    private TextView addressCityEditText;
    private TextView addressStateEditText;
    private TextView addressPostalCodeEditText;

    /**
     * Not registered as a listener itself; CardNumberWatcher calls it only when the number does
     * not need truncating.
     */
    MaskEditTextChangedListener numberMask;

    MaskEditTextChangedListener cpfMask;

    /**
     * Driven through CardCvvMaskWatcher so the CVV hint can be updated after each change.
     */
    MaskEditTextChangedListener cvvMask;

    MaskEditTextChangedListener birthDateMask;

    private TextView cvvMessageTextView;

    /**
     * Null until the card number field first changes, then replaced on every change;
     * isCardNumberValid and the save path read its detected type.
     */
    private CreditCardValidator creditCardValidator;
    /**
     * Remote configuration read once in onCreate; supplies the ride-code setting for the CVV hint
     * and the credentials for the token request.
     */
    private ConfigResponse config;

    private Button saveButton;
    /**
     * Holds the moment the activity was created; used as the birth date sent in token mode when
     * the typed date cannot be parsed.
     */
    private final Calendar birthDateCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_add_scan_activity);

        // obtém parâmetros de entrada
        Bundle extras = getIntent().getExtras();
        this.mode = extras != null ? extras.getString(EXTRA_MODE, MODE_COLLECT_DATA) : MODE_COLLECT_DATA;

        // Must be loaded before the mode branch below and the watchers, since both dereference it.
        this.config = Preferences.getConfigResponse();

        // recupera referências de views
        this.toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        this.cardNumberEditText = findViewById(R.id.cardNumberEditText);
        this.cardTypeTextView = findViewById(R.id.cardTypeTextView);
        this.cardValidityEditText = findViewById(R.id.cardValidityEditText);
        this.cvvEditText = findViewById(R.id.cvvEditText);

        this.holderEditText = findViewById(R.id.holderEditText);

        documentRadioGroup = findViewById(R.id.documentRadioGroup);
        cpfRadioButton = findViewById(R.id.cpfRadioButton);
        passportRadioButton = findViewById(R.id.passportRadioButton);
        cpfLayout = findViewById(R.id.cpfLayout);
        cpfEditText = findViewById(R.id.cpfEditText);
        passportLayout = findViewById(R.id.passportLayout);
        passportEditText = findViewById(R.id.passportEditText);

        birthDateAndPhoneLayout = findViewById(R.id.birthDateAndPhoneLayout);
        birthDateEditText = findViewById(R.id.birthDateEditText);
        phoneEditText = findViewById(R.id.phoneEditText);

        this.addressDetailsLayout = findViewById(R.id.addressDetailsLayout);
        this.addressEditText = findViewById(R.id.addressEditText);
        this.addressSearchButton = findViewById(R.id.addressSearchButton);
        this.addressNumberEditText = findViewById(R.id.addressNumberEditText);
        this.addressComplementEditText = findViewById(R.id.addressComplementEditText);
        this.addressNeighborhoodEditText = findViewById(R.id.addressNeighborhoodEditText);
        this.addressCityEditText = findViewById(R.id.addressCityEditText);
        this.addressStateEditText = findViewById(R.id.addressStateEditText);
        this.addressPostalCodeEditText = findViewById(R.id.addressPostalCodeEditText);

        this.saveButton = findViewById(R.id.saveButton);

        cvvMessageTextView = findViewById(R.id.cvvMessageTextView);

        // Same digit layout groups up to 20 digits in blocks of four; CardNumberWatcher decides
        // whether this mask runs.
        numberMask = new MaskEditTextChangedListener("#### #### #### #### ####",
                this.cardNumberEditText);

        this.cardNumberEditText
                .addTextChangedListener(new CardNumberWatcher());

        this.cardTypeTextView.setText("");

        this.findViewById(R.id.scanYourCardButton).setOnClickListener(
                view -> scanCardOnClick(view));

        // The "## / ##" layout matches both the "MM / yy" pattern parsed in isValidityValid and
        // the " / " split in saveButtonOnClick, so the three must change together.
        MaskEditTextChangedListener validityMask = new MaskEditTextChangedListener(
                "## / ##", this.cardValidityEditText);
        this.cardValidityEditText.addTextChangedListener(validityMask);

        cvvMask = new MaskEditTextChangedListener("####", this.cvvEditText);
        this.cvvEditText.addTextChangedListener(new CardCvvMaskWatcher());

        // Prefills holder name and phone from the logged-in user; the user is expected to be
        // present here.
        LoginResponse user = Preferences.user.getLoginResponse();

        this.holderEditText.setText(user.getName());

        // Shows only the CPF field. Clearing the passport text fires CardPassportWatcher, which
        // disables the save button until a valid CPF is typed.
        this.cpfRadioButton.setOnClickListener(view -> {

            cpfLayout.setVisibility(View.VISIBLE);
            passportLayout.setVisibility(View.GONE);
            cpfEditText.requestFocus();
            passportEditText.setText("");
        });

        // Mirror of the CPF handler; clearing the CPF text fires CardCpfWatcher with an empty
        // value, which also disables the save button.
        this.passportRadioButton.setOnClickListener(view -> {

            cpfLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.VISIBLE);
            cpfEditText.setText("");
            passportEditText.requestFocus();
        });

        cpfMask = new MaskEditTextChangedListener("###.###.###-##", this.cpfEditText);
        this.cpfEditText.addTextChangedListener(new CardCpfWatcher());

        this.passportEditText.addTextChangedListener(new CardPassportWatcher());

        this.birthDateMask = new MaskEditTextChangedListener("##/##/####", this.birthDateEditText);
        this.birthDateEditText.addTextChangedListener(new BirthDateWatcher());

        this.phoneEditText.setText(user.getMobile());

        // Opens the address search centred on the map's last known position; the result arrives in
        // onActivityResult under REQUEST_CODE_SEARCH_ADDRESS.
        this.addressSearchButton.setOnClickListener(view -> {
            Intent addressSearchActivityIntent = new Intent(this,
                    AddressSearchActivity.class);
            addressSearchActivityIntent.putExtra(
                    AddressSearchActivity.EXTRA_IN_BASE_LATLNG,
                    MapFragment.getLastLatLng());
            startActivityForResult(addressSearchActivityIntent,
                    REQUEST_CODE_SEARCH_ADDRESS);
        });


        // Starts disabled; only CardCpfWatcher (on a complete valid CPF) or CardPassportWatcher
        // (on non-empty text) turn it on.
        this.saveButton.setEnabled(false);
        this.saveButton.setOnClickListener(view -> saveButtonOnClick(view));

        // Collect mode hides the document fields, birth date, phone and address. The radio group
        // stays visible, so the user reveals a document field by tapping a radio button.
        if (MODE_COLLECT_DATA.equals(this.mode)) {
            this.cpfLayout.setVisibility(View.GONE);
            this.passportLayout.setVisibility(View.GONE);
            this.birthDateAndPhoneLayout.setVisibility(View.GONE);
            this.addressDetailsLayout.setVisibility(View.GONE);



            // Both branches set the same hint prefix; what follows it is appended later by
            // CardCvvMaskWatcher (the CVV, for empty or "credit_card") or by CardCpfWatcher (the
            // first three CPF digits, for "cpf").
            if(StringUtils.isNullOrEmpty(this.config.getCcardRideCode()) || this.config.getCcardRideCode().equals("credit_card")) {
                this.cvvMessageTextView.setText(this.getResources().getString(R.string.following_digits));
            }

            if(!StringUtils.isNullOrEmpty(this.config.getCcardRideCode()) && this.config.getCcardRideCode().equals("cpf")){
                this.cvvMessageTextView.setText(this.getResources().getString(R.string.following_digits));
            }
        } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode)) {
            this.cpfRadioButton.setChecked(true);
            this.passportLayout.setVisibility(View.GONE);
            this.cvvMessageTextView.setVisibility(View.GONE);

            // Setting these texts runs the same watchers as typing, so the validator is built and
            // a valid 14-character CPF enables the save button.
            CreditCardValues creditCard = extras != null ? (CreditCardValues) extras
                    .getSerializable(EXTRA_CREDIT_CARD) : null;
            if (creditCard != null) {
                this.cardNumberEditText.setText(creditCard.getNumber());
                this.cardValidityEditText.setText(creditCard
                        .getExpirationDate());
                this.cvvEditText.setText(creditCard.getSecurityCode());

                this.cpfEditText.setText(creditCard.getHolderCpf());
                this.phoneEditText.setText(creditCard.getHolderPhone());


            }
        }
    }

    /**
     * With camera permission already granted the scan starts immediately; otherwise the request is
     * made and onRequestPermissionsResult starts the scan once it is granted.
     */
    private void scanCardOnClick(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            scanCard();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_ACCESS_CAMERA);
        }
    }

    /**
     * Reads the accepted network list from the stored config under "config", then runs the checks
     * top to bottom. The first failure shows a dialog and nothing is saved; only when all pass is
     * the card built and sent down the branch for the current mode.
     */
    private void saveButtonOnClick(View view) {
        //pegar lista de bandeiras
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        List<String> bandeiras = config.getBandeirasCCred();

        if (!isCardNumberValid()) {
            showErrorMessage(getString(R.string.ccard_number_invalid));
        } else if (!isValidityValid()) {
            showErrorMessage(getString(R.string.invalid_validity));
        } else if (holderEditText.getText().toString().trim().length() == 0) {
            showErrorMessage(getString(R.string.field_name_impress_needed));
        } else if (cpfRadioButton.isChecked() == false && passportRadioButton.isChecked() == false) {
            showErrorMessage(getString(R.string.invalid_passport));
        } else if (cpfRadioButton.isChecked() && (cpfEditText.getText().toString().length() != 14 || BrazilUtils.isCPF(cpfEditText.getText().toString()) == false)) {
            showErrorMessage(getString(R.string.invalid_cpf));
        } else if (passportRadioButton.isChecked() && StringUtils.isNullOrEmpty(this.passportEditText.getText())) {
            showErrorMessage(getString(R.string.invalid_passport));
        } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode) && StringUtils
                .isNullOrEmpty(this.birthDateEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_birth_data_required));
        } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode) && StringUtils
                .isNullOrEmpty(this.phoneEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_phone_required));
        } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode) && StringUtils
                .isNullOrEmpty(this.addressEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_address_required));
        } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode) && StringUtils
                .isNullOrEmpty(this.addressCityEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_city_required));
        } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode) && StringUtils
                .isNullOrEmpty(this.addressStateEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_state_required));

            /*verifica se a bandeira é aceita*/

        } else if (MODE_COLLECT_DATA.equals(this.mode) && this.creditCardValidator.validateCardFlag(bandeiras) == false) {

            StringBuilder strBandeiras = new StringBuilder(getString(R.string.ccard_flag_accepted));

            for (int i = 0; i < bandeiras.size(); i++) {
                if (i == 0) {
                    strBandeiras.append(" ");
                    strBandeiras.append(bandeiras.get(0));
                } else if (i == bandeiras.size() - 1) {
                    String lastItem = String.format(getString(R.string.ccard_message_last_item_on_networklist), bandeiras.get(i));
                    strBandeiras.append(" " + lastItem);
                } else {
                    strBandeiras.append(", ");
                    strBandeiras.append(bandeiras.get(i));
                }
            }

            showErrorMessage(strBandeiras.toString());
        } else {
            // Removes the mask spaces, so "4111 1111 1111 1111" becomes "4111111111111111" and its
            // last four digits are "1111".
            String cardNumber = this.cardNumberEditText.getText().toString()
                    .replaceAll(" ", "").trim();
            String last4Digits = cardNumber.substring(
                    cardNumber.length() - 4, cardNumber.length());

            CreditCardValues creditCard = new CreditCardValues();
            creditCard.setNumber(cardNumber);
            creditCard.setNetwork(this.creditCardValidator.getType());
            creditCard.setSecurityCode(cvvEditText.getText().toString().trim());

            // "07 / 29" splits into "07" and "29", stored as month, year and the combined
            // expiration date "07/29".
            String[] validitySplit = this.cardValidityEditText.getText()
                    .toString().split(" / ");
            String expirationMonth = validitySplit[0];
            String expirationYear = validitySplit[1];
            String expirationDate = expirationMonth + "/" + expirationYear;
            creditCard.setExpirationDate(expirationDate);
            creditCard.setExpirationMonth(expirationMonth);
            creditCard.setExpirationYear(expirationYear);

            // definição de um alias padrão
            creditCard.setAlias(this.creditCardValidator.getType() + " " + last4Digits);

            creditCard.setHolderName(this.holderEditText.getText().toString());

            // Only the document whose radio is checked is copied. The radio handlers clear the
            // other field, so at most one is non-empty.
            if (this.cpfRadioButton.isChecked()) {
                creditCard.setHolderCpf(this.cpfEditText.getText().toString());
            }

            if (this.passportRadioButton.isChecked()) {
                creditCard.setHolderPassport(this.passportEditText.getText().toString());
            }

            // These fields are copied in both modes; in collect mode they are hidden, so only the
            // prefilled phone normally carries a value.
            creditCard.setHolderBirthDate(this.birthDateEditText.getText().toString());
            creditCard.setHolderPhone(this.phoneEditText.getText().toString());
            creditCard.setAddress(this.addressEditText.getText().toString());
            creditCard
                    .setAddressNumber(this.addressNumberEditText.getText()
                            .toString());
            creditCard
                    .setAddressComplement(this.addressComplementEditText
                            .getText().toString());
            creditCard
                    .setAddressNeighborhood(this.addressNeighborhoodEditText
                            .getText().toString());
            creditCard.setAddressCity(this.addressCityEditText.getText()
                    .toString());
            creditCard
                    .setAddressState(this.addressStateEditText.getText()
                            .toString());
            creditCard.setAddressPostalCode(this.addressPostalCodeEditText
                    .getText().toString());

            // Collect mode stores the card as built here and returns it at once, without
            // contacting any server.
            if (MODE_COLLECT_DATA.equals(this.mode)) {
                CreditCardRepository creditCardRepository = new CreditCardRepository();
                creditCardRepository.save(creditCard);

                // sucesso, informa resultado ao parent
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_OUT_CREDIT_CARD, creditCard);

                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else if (MODE_IPAG_CARD_TOKEN.equals(this.mode)) {
                // Token mode widens the year, so "29" becomes "2029", and strips hyphens from the
                // postal code, so "01310-100" becomes "01310100". A null postal code becomes "".
                creditCard.setExpirationYear("20" + creditCard.getExpirationYear());
                String addressCep = LangUtil.valueOrElse(creditCard.getAddressPostalCode(), "");
                creditCard.setAddressPostalCode(addressCep.replaceAll("-", ""));
                // Runs on a background thread; the activity finishes from onPostExecute only when
                // the request succeeds.
                new CreditCardIpagAddAsyncTask(this).execute(creditCard);
            }
        }
    }

    private void showErrorMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The card.io flags hide its branding and skip both the manual-entry screen and the
     * confirmation step, so control returns right after a successful scan.
     */
    private void scanCard() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        startActivityForResult(scanIntent, REQUEST_CODE_SCAN_CARD);
    }

    /**
     * Starts the scan only when the first result is a grant; a denial leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanCard();
                }
        }
    }

    private boolean isCardNumberValid() {
        // No validator exists until a card number is typed or scanned.
        return this.creditCardValidator != null && this.creditCardValidator.getType().length() > 0;
    }

    /**
     * Parses the masked "MM / yy" text and accepts it only if the last moment of that month, as
     * given by DateUtil, is later than now. For example "07 / 29" passes until the end of July
     * 2029. Text that does not match the pattern fails through ParseException.
     */
    private boolean isValidityValid() {
        boolean valid;

        try {
            Date inputDate = new SimpleDateFormat("MM / yy")
                    .parse(this.cardValidityEditText.getText().toString());
            Date lastMomentOfInputDate = DateUtil
                    .lastMomentOfMonth(inputDate);
            valid = lastMomentOfInputDate.after(new Date());
        } catch (ParseException e) {
            valid = false;
        }

        return valid;
    }



    /**
     * True only when the "dd/MM/yyyy" text parses and the end of that day, as given by DateUtil,
     * lies before the current moment.
     */
    private boolean isBirthDateValid() {
        boolean valid;

        try {
            Date inputDate = new SimpleDateFormat("dd/MM/yyyy")
                    .parse(this.birthDateEditText.getText().toString());
            Date lastMomentOfInputDate = DateUtil
                    .lastMomentOfDay(inputDate);
            valid = lastMomentOfInputDate.before(new Date());
        } catch (ParseException e) {
            valid = false;
        }

        return valid;
    }

    /**
     * Handles two results. A card.io scan fills the card fields; it is detected by the presence of
     * the scan extra, not by resultCode. An address search fills the address fields, but only with
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SCAN_CARD && data != null
                && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data
                    .getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            // This local validator only sets the type label. Setting the number text on the next
            // line fires CardNumberWatcher, which rebuilds the shared creditCardValidator.
            CreditCardValidator ccv = new CreditCardValidator(scanResult.cardNumber);
            ccv.validate();
            this.cardTypeTextView.setText(ccv.getType());

            this.cardNumberEditText.setText(scanResult.cardNumber);

            // A zero month or year means the scan did not capture the expiry. Otherwise year 2029
            // and month 7 become "07 / 29", matching the validity mask.
            if (scanResult.expiryMonth != 0 && scanResult.expiryYear != 0) {
                cardValidityEditText.setText(String.format("%02d / %02d",
                        scanResult.expiryMonth, scanResult.expiryYear % 100));
            }

            // se o registro ficou ok, foca neste campo (validade) e abre o
            // teclado automaticamente
            if (cardValidityEditText.requestFocus()) {
                UiUtils.showKeyboard(this);
            }
        } else if (requestCode == REQUEST_CODE_SEARCH_ADDRESS
                && resultCode == Activity.RESULT_OK) {
            // resultado address search
            Address address = data
                    .getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
            // The state is normalized before adminArea is read. Street comes from thoroughfare,
            // number from subThoroughfare, neighborhood from subLocality, city from subAdminArea
            // and state from adminArea, and the complement is cleared.
            AddressService.normalizeState(address);

            this.addressEditText.setText(address.getThoroughfare());

            this.addressNumberEditText.setText(address.getSubThoroughfare());
            this.addressComplementEditText.setText("");
            this.addressNeighborhoodEditText
                    .setText(address.getSubLocality());
            this.addressCityEditText.setText(address.getSubAdminArea());
            this.addressStateEditText.setText(address.getAdminArea());
            this.addressPostalCodeEditText.setText(address
                    .getPostalCode());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow simply closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the shared validator on every call so that isCardNumberValid, getNumberMaxLength
     * and the alias always reflect the current number.
     */
    private void validateCard(String cardNumber) {
        this.creditCardValidator = new CreditCardValidator(cardNumber);
        this.creditCardValidator.validate();

        this.cardTypeTextView.setText(this.creditCardValidator.getType());
    }

    /**
     * Shows a non-cancelable spinner, performs the token request and local save off the main
     * thread, then reports the outcome. On success it returns the tokenized card to the caller; on
     * failure it shows a toast and leaves the activity open for another attempt.
     */
    class CreditCardIpagAddAsyncTask extends
            AsyncTask<CreditCardValues, Void, CreditCardValues> {
        private CreditCardAddScanActivity activity;
        private ProgressDialog loadingProgressDialog;

        /**
         * Starts true and is cleared on a null response or any exception; errorMessage is set only
         * in those cases.
         */
        private boolean success = true;
        private String errorMessage;

        public CreditCardIpagAddAsyncTask(CreditCardAddScanActivity activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            this.loadingProgressDialog = new ProgressDialog(
                    this.activity, ProgressDialog.STYLE_SPINNER);
            this.loadingProgressDialog.setCancelable(false);
            this.loadingProgressDialog.setTitle(this.activity
                    .getResources().getString(R.string.wait));
            this.loadingProgressDialog.setMessage(CreditCardAddScanActivity.this
                    .getString(R.string.ccard_registering));
            this.loadingProgressDialog.show();
        }

        @Override
        protected CreditCardValues doInBackground(CreditCardValues... creditCards) {
            // Only the first card passed to execute is used.
            CreditCardValues creditCard = creditCards[0];
            CreditCardValues ret = null;

            try {
                // The local save happens only for a non-null response, so a failed request leaves
                // the repository untouched. Any exception, including a failed cast while reading
                // the response, takes the catch path.
                ret = ipagAddCardToken(creditCard);

                if (ret != null) {
                    // grava cartão de crédito localmente, caso sucesso
                    new CreditCardRepository().save(ret);
                } else {
                    // recebeu um erro do webservice
                    this.errorMessage = CreditCardAddScanActivity.this
                            .getString(R.string.ccard_registration_error);
                    this.success = false;
                }
            } catch (Exception e) {
                this.errorMessage = CreditCardAddScanActivity.this
                        .getString(R.string.ccard_registration_error);
                this.success = false;
            }

            return ret;
        }

        /**
         * Builds a nested JSON body with card, holder and holder address and posts it with basic
         * auth from the config's id and key. A 200 or 201 reply is read for the token and
         * attributes.card.last4. The returned card carries only the token, the CPF, the network,
         * the last four digits as its number, the alias and the expiry; it does not carry the full
         * number or the CVV.
         */
        private CreditCardValues ipagAddCardToken(CreditCardValues creditCard) {
            // card
            Map<String, Object> card = new HashMap<>();
            card.put("holderName", creditCard.getHolderName());
            card.put("number", creditCard.getNumber());
            card.put("expiryMonth", creditCard.getExpirationMonth());
            card.put("expiryYear", creditCard.getExpirationYear());
            card.put("cvv", creditCard.getSecurityCode());

            // address
            Map<String, Object> address = new HashMap<>();
            address.put("street", creditCard.getAddress());
            address.put("number", creditCard.getAddressNumber());
            address.put("district", creditCard.getAddressNeighborhood());
            address.put("complement", creditCard.getAddressComplement());
            address.put("city", creditCard.getAddressCity());
            address.put("state", creditCard.getAddressState());
            address.put("zipcode", creditCard.getAddressPostalCode());

            // holder
            Map<String, Object> holder = new HashMap<>();
            holder.put("name", creditCard.getHolderName());

            // A CPF takes precedence over a passport number; if both are empty, the holder carries
            // no document key.
            if (StringUtils.isNotNullOrEmpty(creditCard.getHolderCpf())) {
                holder.put("cpfCnpj", creditCard.getHolderCpf());
            } else if (StringUtils.isNotNullOrEmpty(creditCard.getHolderPassport())) {
                holder.put("foreignerNumber", creditCard.getHolderPassport());
            }

            holder.put("mobilePhone", creditCard.getHolderPhone());

            // usa a data de nascimento digitada; se inválida, mantém a data padrão
            Date birthDate = birthDateCalendar.getTime();
            try {
                birthDate = new SimpleDateFormat("dd/MM/yyyy")
                        .parse(creditCard.getHolderBirthDate());
            } catch (ParseException e) {
                birthDate = birthDateCalendar.getTime();
            }

            holder.put("birthdate", new SimpleDateFormat("yyyy-MM-dd")
                    .format(birthDate));

            holder.put("address", address);

            Map<String, Object> requestBodyMap = new HashMap<>();
            requestBodyMap.put("card", card);
            requestBodyMap.put("holder", holder);

            Gson gson = new Gson();

            String requestBodyJson = gson.toJson(requestBodyMap);

            final String API_URL = "https://api.ipag.com.br/service/resources/card_tokens";
            HttpRequest request = HttpRequest.post(API_URL)
                    .basic(config.getIpagId(), config.getIpagKey())
                    .contentType("application/json").send(requestBodyJson);

            // code() waits for the server's reply; it runs on the background thread because it is
            // called from doInBackground.
            int responseStatus = request.code();
            String responseBodyJson = request.body();

            CreditCardValues ret;

            // Any status other than 200 or 201 is logged with its body and returned as null, which
            // doInBackground turns into the registration error.
            if (responseStatus != HttpURLConnection.HTTP_OK && responseStatus != HttpURLConnection.HTTP_CREATED) {
                Log.d(TAG,
                        "não foi possível adicionar card token ipag; response status: "
                                + responseStatus
                                + "; response body: " + responseBodyJson);
                ret = null;
            } else {
                // Gson reads the reply into plain maps. A missing "attributes" or "card" entry
                // makes the following lines throw, and that exception is caught in doInBackground.
                Type elementType = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> responseDataMap = gson.fromJson(
                        responseBodyJson, elementType);

                ret = new CreditCardValues();
                ret.setIpagToken((String) responseDataMap.get("token"));
                ret.setHolderCpf(creditCard.getHolderCpf());

                Map<String, Object> attributes = (Map<String, Object>) responseDataMap
                        .get("attributes");
                Map<String, Object> responseCard = (Map<String, Object>) attributes
                        .get("card");

                ret.setNetwork(creditCard.getNetwork());
                ret.setNumber((String) responseCard.get("last4"));

                // definição de um alias padrão
                String typeCode = ret.getNetwork();
                // Mirrors the alias rule in saveButtonOnClick but uses the server's last-four
                // value, for example network plus " 1111".
                ret.setAlias(typeCode + " " + ret.getNumber());

                ret.setExpirationMonth(creditCard.getExpirationMonth());
                ret.setExpirationYear(creditCard.getExpirationYear());
            }

            return ret;
        }

        /**
         * Dismisses the spinner if a cancellation arrives while it is still showing.
         */
        protected void onCancelled() {
            // cancela o progress dialog
            if (this.loadingProgressDialog != null
                    && this.loadingProgressDialog.isShowing()) {
                this.loadingProgressDialog.dismiss();
            }
        }

        /**
         * Cancelled tasks end here without touching the activity. Otherwise the spinner is
         * dismissed, and on success the card is returned with RESULT_OK before the activity
         * finishes and the toast is shown.
         */
        @Override
        protected void onPostExecute(final CreditCardValues creditCard) {
            // cancelado, não faz nada
            if (this.isCancelled()) {
                return;
            }

            if (this.loadingProgressDialog.isShowing()) {
                this.loadingProgressDialog.dismiss();
            }

            if (this.success) {
                // sucesso, informa resultado ao parent
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_OUT_CREDIT_CARD, creditCard);

                CreditCardAddScanActivity.this.setResult(Activity.RESULT_OK,
                        returnIntent);
                CreditCardAddScanActivity.this.finish();

                Toast.makeText(this.activity,
                        R.string.ccard_registration_success, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this.activity, this.errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    // -------------------------------------------------------------------------

    private class CardNumberWatcher implements TextWatcher {
        /**
         * Set just before the watcher rewrites the field. The rewrite fires onTextChanged again,
         * and this flag makes that nested call return immediately and reset itself, so it neither
         * loops nor re-masks.
         */
        private boolean isUpdating;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // evita loop
            if (this.isUpdating) {
                this.isUpdating = false;
                return;
            }

            // The validator is rebuilt from digits only, so the mask spaces never affect network
            // detection.
            String unmaskedCardNumber = s.toString().replaceAll(" ", "");
            validateCard(unmaskedCardNumber);

            // A maxLength of 0 means no limit is known for the detected type, and the text is
            // always masked.
            int maxLength = creditCardValidator.getNumberMaxLength();

            // remove caracteres posteriores ao maxLength, deixando apenas
            // caracteres de acordo com o tipo de cartão
            if (maxLength != 0 && unmaskedCardNumber.length() > maxLength) {
                // Drops as many trailing characters as there are excess digits. For example, with
                // a 16-digit limit a 17th digit gives a diff of 1, and the last character is
                // removed.
                int diff = unmaskedCardNumber.length() - maxLength;
                String newValue = s.toString().substring(0, s.length() - diff);

                this.isUpdating = true;
                cardNumberEditText.setText(newValue);
                cardNumberEditText.setSelection(newValue.length());
            } else {
                numberMask.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    // -------------------------------------------------------------------------

    private class CardCvvMaskWatcher implements TextWatcher {
        /**
         * Delegates masking to cvvMask; the hint is refreshed in afterTextChanged once the text
         * has settled.
         */
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            cvvMask.onTextChanged(s, start, before, count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only when the ride code is empty or "credit_card" does the hint show the typed CVV;
            // with "cpf" the CPF watcher owns the hint.
            if(StringUtils.isNullOrEmpty(config.getCcardRideCode()) || config.getCcardRideCode().equals("credit_card")) {
                cvvMessageTextView.setText(CreditCardAddScanActivity.this.getResources().getString(R.string.following_digits) + s.toString());
            }
        }
    }

    /**
     * Only applies the "##/##/####" mask; the date's validity is checked elsewhere when the card
     * is sent.
     */
    private class BirthDateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            birthDateMask.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Any non-empty passport text enables saving; the passport's content is checked in
     * saveButtonOnClick only for emptiness.
     */
    private class CardPassportWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().isEmpty()) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }
        }
    }

    // -------------------------------------------------------------------------

    private class CardCpfWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Delegates to cpfMask so the text reaches the 14-character "###.###.###-##" shape checked
         * in afterTextChanged.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            cpfMask.onTextChanged(s, start, before, count);
        }

        /**
         * Acts only on a complete masked CPF. A valid one hides the keyboard and enables saving;
         * an invalid one disables saving and shows a toast; anything shorter simply keeps saving
         * disabled.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String cpf = s.toString();
            if (cpf.length() == 14) {
                if (BrazilUtils.isCPF(cpf)) {
                    UiUtils.hideKeyboard(CreditCardAddScanActivity.this);
                    saveButton.setEnabled(true);

                    // With ride code "cpf", the hint shows the first three characters of the
                    // masked CPF, for example "123" from "123.456.789-09".
                    if(!StringUtils.isNullOrEmpty(config.getCcardRideCode()) && config.getCcardRideCode().equals("cpf")) {
                        cvvMessageTextView.setText(CreditCardAddScanActivity.this.getResources().getString(R.string.following_digits) + cpf.substring(0, 3));
                    }

                } else {
                    saveButton.setEnabled(false);
                    Toast.makeText(CreditCardAddScanActivity.this, getString(R.string.invalid_cpf), Toast.LENGTH_SHORT).show();
                }
            } else {
                saveButton.setEnabled(false);
            }
        }
    }

}
