/*
 * Shows one form that either registers a new account or edits the account already stored in
 * preferences, chosen by a boolean intent extra. onCreate calls setupLayout to bind views and wire
 * listeners, then fills fields from extras, hides the password fields for Facebook logins and,
 * when editing, loads the stored account through restoreState. The registry button runs
 * validateForm, then doRegistry, which sends the LoginRequest built by createLoginRequest and, on
 * success, either closes the screen or opens the PIN section through showPinForm. The PIN section
 * compares the typed PIN with the one saved in preferences, confirms it with the server and saves
 * the account status as checked. The methods share the preference keys "config", "account",
 * "account_status", "account_type" and "pin".
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.hbb20.CountryCodePicker;

public class SignupActivity extends AppCompatActivity {

    /**
     * Keys of the optional extras read in onCreate; the name and email extras prefill their fields
     * only when they are neither null nor empty.
     */
    public static final String EXTRA_IN_USER_EMAIL = "EXTRA_IN_USER_EMAIL";
    public static final String EXTRA_IN_USER_NAME = "EXTRA_IN_USER_NAME";

    /**
     * The new-registration flag defaults to false, which selects edit mode; the Facebook id, when
     * present, hides the password fields and is sent with a new registration.
     */
    public static final String EXTRA_IN_IS_NEW_USER_REGISTRATION = "EXTRA_IN_IS_NEW_USER_REGISTRATION";
    public static final String EXTRA_IN_FACEBOOK_USER_ID = "EXTRA_IN_FACEBOOK_USER_ID";

    private Toolbar toolbar;
    private Switch passwordSwitch;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    // UI references.
    private EditText textName;
    private LinearLayout genderLayout;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private EditText textCpf;
    private EditText textEmail;
    private EditText companyEditText;
    private EditText reEditText;
    private Button buttonRegistry;
    private EditText textCompany;
    private EditText textRe;
    private CheckBox changeNumberCheckBox;
    private ImageView mobileImageView;
    private EditText mobileNumberEditText;
    private EditText mobilePosfixEditText;
    private CountryCodePicker countryCodePicker;

    private LinearLayout layoutCompany;

    private LinearLayout layoutPin;
    private EditText textPin;

    private Button buttonValidatePin;
    private Button buttonValidatePinCancel;

    private TextView textResendPin;

    /**
     * Read from the "config" preference in setupLayout and used without a null check; its
     * isAskGender and showCpf flags decide which fields appear and which are validated.
     */
    private ConfigResponse configuration;
    private ConfigTracker ongoingRequestTracker;

    /**
     * Assigned from getBooleanExtra in onCreate before any other use; onResume, onPause,
     * validateForm, createLoginRequest and the success callbacks all branch on it.
     */
    private Boolean isNewUserRegistration;
    /**
     * Null when the extra is absent; validateForm demands a password for a new registration only
     * while this is null.
     */
    private String facebookUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);

        // Get the Toolbar
        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        isNewUserRegistration = getIntent().getBooleanExtra(EXTRA_IN_IS_NEW_USER_REGISTRATION,
                                                            false);
        // Must run before anything below, because it binds every view field that the following
        // lines and restoreState use.
        setupLayout();

        String userName = getIntent().getStringExtra(EXTRA_IN_USER_NAME);
        if (!StringUtils.isNullOrEmpty(userName)) {
            textName.setText(userName);
        }

        String userEmail = getIntent().getStringExtra(EXTRA_IN_USER_EMAIL);
        if (!StringUtils.isNullOrEmpty(userEmail)) {
            textEmail.setText(userEmail);
        }

        facebookUserId = getIntent().getStringExtra(EXTRA_IN_FACEBOOK_USER_ID);
        // Password entry is hidden when a Facebook id came in the intent or the current session is
        // a Facebook login.
        if (!StringUtils.isNullOrEmpty(facebookUserId)
                || new AuthenticationService().isLoggedWithFacebook()) {

            passwordEditText.setVisibility(View.GONE);
            passwordConfirmationEditText.setVisibility(View.GONE);
            passwordSwitch.setVisibility(View.GONE);
        }

        // Registration hides the company fields and the stored-number display; the change-number
        // checkbox is hidden but checked, so validateForm requires a mobile and createLoginRequest
        // takes the number from the country picker.
        if (isNewUserRegistration) {
            actionBar.setTitle(R.string.registry_screen_title);
            findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
            mobileImageView.setVisibility(View.GONE);
            mobileNumberEditText.setVisibility(View.GONE);
            changeNumberCheckBox.setVisibility(View.GONE);
            changeNumberCheckBox.setChecked(true);
        } else {
            // Edit mode hides number entry until the checkbox is ticked and disables save until
            // something changes.
            countryCodePicker.setVisibility(View.GONE);
            mobilePosfixEditText.setVisibility(View.GONE);
            // Runs before the watchers below are attached, so the setText calls inside
            // restoreState do not enable the save button.
            restoreState();
            actionBar.setTitle(R.string.my_data_screen_title);
            buttonRegistry.setEnabled(false);

            // One shared watcher: any edit in a watched field enables the save button; nothing
            // disables it again except unchecking the change-number box.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    buttonRegistry.setEnabled(true);
                }
            };

            mobilePosfixEditText.addTextChangedListener(textWatcher);
            textName.addTextChangedListener(textWatcher);

            textEmail.addTextChangedListener(textWatcher);

            // Company accounts may not change mobile, name or email; other accounts do not see the
            // company fields at all.
            if (PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY) {

                mobilePosfixEditText.setEnabled(false);
                textName.setEnabled(false);
                textEmail.setEnabled(false);
            } else {

                findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
            }

            passwordEditText.addTextChangedListener(textWatcher);
            passwordConfirmationEditText.addTextChangedListener(textWatcher);
            buttonRegistry.setText(R.string.save);
        }
        // Attached in both modes, after the save-button watchers in edit mode.
        setTextwatchOnPhone();
    }
    /**
     * true shows the given field and the confirmation field as plain text; false masks both again
     * with a new PasswordTransformationMethod. The confirmation field is toggled whatever field is
     * passed.
     */
    private void togglePass(boolean enable, EditText passEdt) {
        if (enable) {
            passEdt.setTransformationMethod(null);
            passwordConfirmationEditText.setTransformationMethod(null);
        } else {
            passEdt.setTransformationMethod(new PasswordTransformationMethod());
            passwordConfirmationEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    /**
     * Moves focus forward automatically once a field reaches a set length.
     */
    private void setTextwatchOnPhone() {
        //Phone
        mobilePosfixEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Lengths are of the text as held in the field: 13 characters moves focus to the
                // name only when the selected country code is "55", while 15 characters moves it
                // for any country; a 13-character entry with another code keeps focus.
                if (mobilePosfixEditText.getText().length() == 13 ) {
                    if(countryCodePicker.getSelectedCountryCode().equals("55")){
                        textName.requestFocus();
                    }
                } else if (mobilePosfixEditText.getText().length() ==15 ){
                    textName.requestFocus();
                }
            }
        });

        textCpf.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An 11-character CPF moves focus to the email field; the log line runs on every
                // change, whatever the length.
                if (textCpf.getText().length() == 11) {

                    textEmail.requestFocus();
                }
                Log.i("Ler edit", s.toString() + ", length: " + s.toString().length());
            }
        });

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Tracking starts and stops only in edit mode, paired across onResume and onPause.
        if (!isNewUserRegistration) {
            startTrackingOngoingRequest();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (!isNewUserRegistration) {
            stopTrackingOngoingRequest();
        }
    }

    private void setupLayout () {

        // A config must already be stored under "config", since isAskGender is called on the
        // result a few lines below.
        this.configuration = PreferencesUtils.getObject("config",
                                                        ConfigResponse.class);
        // Set up the login form.
        mobilePosfixEditText = findViewById(R.id.mobilePosfixEditText);
        countryCodePicker = findViewById(R.id.ccp);
        // Links the number field to the picker so that getFullNumber in createLoginRequest joins
        // the selected country code and the typed number.
        countryCodePicker.registerCarrierNumberEditText(mobilePosfixEditText);
        mobileNumberEditText = findViewById(R.id.mobileNumberEditText);
        mobileImageView = findViewById(R.id.mobileImageView);

        textName = findViewById(R.id.text_name);
        genderLayout = findViewById(R.id.genderLayout);
        maleRadioButton = findViewById(R.id.maleRadioButton);
        femaleRadioButton = findViewById(R.id.femaleRadioButton);

        // validateForm and createLoginRequest test the same flag, so hidden gender buttons never
        // block submission.
        if (!configuration.isAskGender()) {

            genderLayout.setVisibility(View.GONE);
        }

        // Radio buttons have no text to watch, so a click enables the save button directly.
        View.OnClickListener radioButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buttonRegistry.setEnabled(true);
            }
        };

        maleRadioButton.setOnClickListener(radioButtonListener);

        femaleRadioButton.setOnClickListener(radioButtonListener);

        textCpf = findViewById(R.id.text_cpf);
        if ( configuration.showCpf() ) {
            textCpf.setVisibility(View.VISIBLE);
        } else {
            textCpf.setVisibility(View.GONE);
        }

        textEmail = findViewById(R.id.text_email);

        layoutCompany = findViewById(R.id.layout_company);
        textCompany = findViewById(R.id.text_company);
        companyEditText = findViewById(R.id.companyEditText);
        textRe = findViewById(R.id.text_re);
        reEditText = findViewById(R.id.reEditText);

        changeNumberCheckBox = findViewById(R.id.changeNumberCheckBox);
        // Ticking shows number entry; unchecking clears it and hides it. The clear fires the
        // save-button watcher in edit mode and enables save, so the setEnabled(false) after it is
        // what leaves the button disabled.
        changeNumberCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (changeNumberCheckBox.isChecked()) {

                    mobilePosfixEditText.setVisibility(View.VISIBLE);
                    countryCodePicker.setVisibility(View.VISIBLE);
                } else {

                    mobilePosfixEditText.setText("");
                    mobilePosfixEditText.setVisibility(View.GONE);
                    countryCodePicker.setVisibility(View.GONE);
                    buttonRegistry.setEnabled(false);

                }
            }
        });

        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = findViewById(R.id.passwordConfirmationEditText);

        passwordSwitch = findViewById(R.id.passwordSwitch);

        // The switch state drives togglePass: on shows the passwords, off masks them.
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                togglePass(enable, passwordEditText);
            }
        });

        buttonRegistry = findViewById(R.id.btnRegistry);
        // The keyboard is hidden first; doRegistry runs only when validateForm passes, and
        // validateForm has already shown the reason otherwise.
        buttonRegistry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboard(SignupActivity.this);
                if (validateForm()) {

                    doRegistry();
                }
            }
        });

        // The PIN section stays hidden until showPinForm is called from restoreState or a
        // registration response.
        layoutPin = findViewById(R.id.pinLayout);
        layoutPin.setVisibility(View.GONE);
        textPin = findViewById(R.id.text_pin_code);
        buttonValidatePin = findViewById(R.id.btnValidatePin);
        buttonValidatePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(SignupActivity.this);

                // The PIN is trimmed, so an entry of only spaces counts as empty and shows the
                // pin_enter dialog instead of validating.
                String pin = textPin.getText().toString().trim();
                if (!pin.equals("")) {
                    validatePin();
                } else {
                    AppUtils.showSimpleDialog(SignupActivity.this,
                            getResources()
                                    .getString(R.string.attention),
                            getResources()
                                    .getString(R.string.pin_enter),
                            "OK");
                }
            }
        });

        buttonValidatePinCancel = findViewById(R.id.btnValidatePinCancel);
        buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel closes the screen without validating the PIN, leaving the stored account
                // status unchanged.
                finish();
            }
        });

        textResendPin = findViewById(R.id.link_to_resend_pin);
        textResendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resendPin();
            }
        });
    }

    /**
     * Asks for confirmation; on yes the user is logged out and the login tabs open as a fresh
     * task, while no just closes the dialog.
     */
    private void changeAccount() {

        new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage(getResources().getString(R.string.change_account_message))

                        .setPositiveButton(R.string.yes, (dialog, which) -> {

                            AuthenticationService authService = new AuthenticationService();
                            authService.logout(SignupActivity.this);

                            Intent intent = new Intent(SignupActivity.this,
                                    LoginTabsActivity.class);
                            // Clear activity stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent); })

                        .setNegativeButton(R.string.no, null)
                        .show();
    }

    /**
     * Fills the edit form from the "account" preference and picks the visible section from
     * "account_status"; when no account is stored nothing changes.
     */
    private void restoreState () {

        LoginRequest ongoingLogin = PreferencesUtils
                .getObject("account", LoginRequest.class);
        int status = PreferencesUtils.getInt("account_status");

        if (ongoingLogin != null) {
            // Company id and RE go to these fields for every account; the company edit fields are
            // filled below only for company accounts.
            textCompany.setText(ongoingLogin.getCompanyid());
            textRe.setText(ongoingLogin.getRe());
            textCpf.setText(ongoingLogin.getCpf());

            textName.setText(ongoingLogin.getName());

            if (configuration.isAskGender()) {

                // Only the exact strings "male" and "female" check a button; any other value
                // leaves both unchecked, which validateForm then rejects while gender is asked.
                if ("male".equals(ongoingLogin.getGender())) {

                    maleRadioButton.setChecked(true);
                } else if ("female".equals(ongoingLogin.getGender())) {

                    femaleRadioButton.setChecked(true);
                }
            }

            textEmail.setText(ongoingLogin.getEmail());

            if (PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY) {

                companyEditText.setText(ongoingLogin.getCompanyid());
                reEditText.setText(ongoingLogin.getRe());
            }

            String mobileNumber = ongoingLogin.getMobile();
            if (mobileNumber != null) {

                // Strips a leading Brazil code for display: "5511987654321" (13 characters, starts
                // with "55") shows "11987654321", while a number under 12 characters or with
                // another prefix is shown as stored.
                if (mobileNumber.length() >= 12
                    && mobileNumber.subSequence(0, 2).equals("55")) {

                    mobileNumber = ongoingLogin.getMobile()
                            .subSequence(2, ongoingLogin.getMobile().length()).toString();
                }

                mobileNumberEditText.setText(mobileNumber);
            }

            // Checked shows the registry button, not-checked shows the PIN section, and any other
            // status leaves the PIN section hidden as setupLayout left it.
            if (status == Constants.STATUS_PIN_CHECKED) {

                showLoginForm();
            } else if (status == Constants.STATUS_PIN_NOT_CHECKED) {
                showPinForm();
            }
        }
    }


    /**
     * Checks run in order (mobile, name, gender, email presence, email format, password) and the
     * first failure shows one dialog and returns false, so the user sees one problem at a time.
     */
    private boolean validateForm() {
        String message;
        // The mobile is required only while the change-number box is checked, so edit mode with
        // the box unchecked passes this step with an empty field.
        if (mobilePosfixEditText.getText().toString().trim().equals("")
                && changeNumberCheckBox.isChecked()) {

            message = getResources()
                    .getString(R.string.mobile_field_required);

            AppUtils.showSimpleDialog(SignupActivity.this,
                    getResources().getString(R.string.attention),
                    message, "OK");

            return false;
        }

        if (textName.getText().toString().trim().equals("")) {
            message = getResources().getString(R.string.name_field_required);
            AppUtils.showSimpleDialog(this,
                    getResources().getString(R.string.attention),
                    message, "OK");
            return false;
        }
        if (configuration.isAskGender()) {

            if (!maleRadioButton.isChecked()
                    && !femaleRadioButton.isChecked()) {
                message = getResources().getString(R.string.gender_field_required);
                AppUtils.showSimpleDialog(this,
                        getResources().getString(R.string.attention),
                        message, "OK");

                return false;
            }
        }
        String email = textEmail.getText().toString().trim();

        if (email.equals("")) {
            message = getResources().getString(R.string.email_field_required);


            AppUtils.showSimpleDialog(this,
                    getResources().getString(R.string.attention),
                    message, "OK");
            return false;
        } else if (!Patterns.EMAIL_ADDRESS
                .matcher(email)
                .matches()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return false;
        } else if (isNewUserRegistration && facebookUserId == null
                || !passwordEditText.getText().toString().isEmpty()) {

            String password = passwordEditText.getText().toString();

            if (password.isEmpty()) {

                message = getResources().getString(R.string.password_required);


                AppUtils.showSimpleDialog(this,
                        getResources().getString(R.string.attention),
                        message, "OK");
                return false;
            } else if (!passwordConfirmationEditText.getText().toString().equals(password)) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.password_confirmation_incorrect)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                return false;
            }
        }

        return true;
    }

    /**
     * Builds the request from the current form; doRegistry and resendPin both send it through the
     * service client's login call.
     */
    private LoginRequest createLoginRequest() {

        // The unchanged number is the stored one: restoreState shows it without the country code.
        String mobile = (changeNumberCheckBox.isChecked())
                ? countryCodePicker.getFullNumber()
                : PreferencesUtils.getObject("account", LoginRequest.class).getMobile();

        LoginRequest loginRequest = new LoginRequest();

        loginRequest.setCompanyid(textCompany.getText().toString());
        loginRequest.setRe(textRe.getText().toString());
        loginRequest.setCpf(textCpf.getText().toString());
        loginRequest.setMobile(mobile);

        loginRequest.setName(textName.getText().toString());

        if (configuration.isAskGender()) {

            if (maleRadioButton.isChecked()) {

                loginRequest.setGender("male");
            } else if (femaleRadioButton.isChecked()) {

                loginRequest.setGender("female");
            }
        }

        loginRequest.setEmail(textEmail.getText().toString());

        // The hash is computed even when the password field is empty, as it is in edit mode when
        // no new password was typed.
        String passwordHash = AuthenticationService
                .createPasswordHash(passwordEditText.getText().toString());

        // Registration sends the hash as the password along with the Facebook id; an update sends
        // it as the new password and repeats the stored account's password as the current one.
        if (isNewUserRegistration) {
            loginRequest.setAction("registry");
            loginRequest.setPassword(passwordHash);
            loginRequest.setFacebookUserId(facebookUserId);
        } else {
            loginRequest.setAction("update");
            loginRequest.setNewPassword(passwordHash);

            LoginRequest currentLogin = PreferencesUtils
                    .getObject("account", LoginRequest.class);
            loginRequest.setPassword(currentLogin.getPassword());
        }

        return loginRequest;
    }
    /**
     * Shows a spinner that cannot be cancelled, sends the request and dismisses the spinner in
     * both the success and the failure callback.
     */
    private void doRegistry() {

        final ProgressDialog progress;

        progress = new ProgressDialog(SignupActivity.this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getResources().getString(R.string.signup_wait));

        progress.setCancelable(false);
        progress.show();

        final LoginRequest loginRequest = createLoginRequest();
        final SignupActivity activity = this;

        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {

                    @Override
                    public void onSucess(Object result) {

                        progress.dismiss();
                        LoginResponse registryResponse = (LoginResponse) result;

                        // Status "1" is the only success; saveRegistrationUserData stores the data
                        // and returns the account status that picks the next step.
                        if (registryResponse.getStatus().equals("1")) {

                            int status = AuthenticationService
                                    .saveRegistrationUserData(loginRequest,
                                            registryResponse,
                                                              facebookUserId);

                            // With the PIN already checked the screen closes, and a new
                            // registration also broadcasts the completed authentication and opens
                            // the map; otherwise the PIN section is shown.
                            if (status == Constants.STATUS_PIN_CHECKED) {

                                activity.finish();

                                if (isNewUserRegistration) {

                                    activity.sendBroadcast(new Intent("authenticationCompletedAction"));
                                    new ApplicationNavigator(activity).showMapScreen();
                                }
                            } else {
                                showPinForm();
                            }
                        } else {

                            // The error text from the response fills the signup_error format
                            // string.
                            String message = String.format(
                                    getResources().getString(R.string.signup_error),
                                    registryResponse.getError());
                            AppUtils.showSimpleDialog(SignupActivity.this,
                                    getResources().getString(R.string.attention),
                                    message, "OK");
                        }

                    }

                    @Override
                    public void onFailure(String errorMessage) {

                        progress.dismiss();

                        AppUtils.showSimpleDialog(SignupActivity.this,
                                getResources().getString(R.string.attention),
                                getString(R.string.msg_service_unavailable), "OK");
                    }
                });
    }

    /**
     * Compares the trimmed input with the "pin" preference ignoring case; a match confirms it with
     * the server in the background using the stored email and password, and a mismatch only shows
     * pin_error without any network call.
     */
    private void validatePin () {

        String responsePin = PreferencesUtils.getString("pin");
        if (responsePin.equalsIgnoreCase(textPin.getText().toString().trim())) {

            new ProgressDialogAsyncTask<GenericResponse>(this) {

                @Override
                protected GenericResponse doInBackground() throws Exception {
                    LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
                    return TaxifoneServiceClientFactory.create().pinValidated(account.getEmail(), account.getPassword());
                }

                @Override
                protected void onSuccess(GenericResponse response) {

                    // A response without success shows a toast and keeps the screen open, so the
                    // status is not saved.
                    if (!response.isStatusSuccess()) {
                        AppUtils.showToastLong(SignupActivity.this, "Não foi possível validar PIN.");
                        return;
                    }

                    AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.pin_success));
                    // Saved as checked so that restoreState later shows the registry button
                    // instead of the PIN section.
                    PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);

                    finish();

                    if (isNewUserRegistration) {

                        sendBroadcast(new Intent("authenticationCompletedAction"));
                        new ApplicationNavigator(SignupActivity.this).showMapScreen();
                    }
                }
            }.execute();
        } else {
            AppUtils.showSimpleDialog(SignupActivity.this,
                    getResources()
                            .getString(R.string.attention),
                    getResources().getString(R.string.pin_error),
                    "OK");
        }
    }

    /**
     * Sends the same login request again, built from the current form; success only shows a toast
     * and the response itself is not inspected.
     */
    private void resendPin() {

        LoginRequest loginRequest = createLoginRequest();
        TaxifoneServiceClientFactory.create().login(loginRequest,
                new OriginalServiceResultHandler() {
                    @Override
                    public void onSucess(Object result) {

                        AppUtils.showToastLong(SignupActivity.this,
                                getResources().getString(R.string.pin_new_success));

                    }

                    @Override
                    public void onFailure(String errorMessage) {

                        AppUtils.showToastLong(SignupActivity.this,
                                getResources()
                                        .getString(R.string.msg_service_unavailable));
                    }
                });
    }

    /**
     * Locks the identifying fields and swaps the registry button for the PIN section;
     * showLoginForm does not re-enable these fields.
     */
    private void showPinForm () {

        mobilePosfixEditText.setEnabled(false);
        textCpf.setEnabled(false);
        textName.setEnabled(false);
        textEmail.setEnabled(false);
        textCompany.setEnabled(false);
        textRe.setEnabled(false);
        buttonRegistry.setVisibility(View.GONE);
        layoutPin.setVisibility(View.VISIBLE);
        // Request focus for pin EditText
        textPin.requestFocus();
    }

    /**
     * Hides the PIN section and shows the registry button again, leaving the field enabled states
     * as they are.
     */
    private void showLoginForm () {

        layoutPin.setVisibility(View.GONE);
        buttonRegistry.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signup_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes this screen; the change-account item opens the confirmation dialog.
        if (item.getItemId() == android.R.id.home) {

            finish();

            return true;
        } else if (item.getItemId() == R.id.changeAccountItem) {

            changeAccount();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startTrackingOngoingRequest() {

    }

    public void stopTrackingOngoingRequest() {

    }
}
