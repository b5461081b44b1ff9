/*
 * Shows the corporate registry record found on the login step and lets the user complete it. It
 * then submits the record as an "update" login request and, on success, stores the account and
 * opens the map screen. onCreate reads the CheckCorporateRegistryResponse extra and fills the
 * fields. It locks what the registry already supplies and hides the password fields when a
 * password exists. The save button checks each field in order and builds a LoginRequest for a
 * background task. That task may lead to a second "login" call through login(). Every successful
 * path ends in saveUserAndShowHomeScreen, which saves the account, navigates, broadcasts and
 * finishes this screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class ConfirmCorporateRegistryDataActivity extends AppCompatActivity {

    /**
     * Keys for the extras CorporateLoginActivity puts on the intent. The class-name prefix keeps
     * them distinct from other extras.
     */
    public static final String EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE";
    public static final String EXTRA_IN_COMPANY_ID = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_COMPANY_ID";
    public static final String EXTRA_IN_RE = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_RE";
    public static final String EXTRA_IN_PASSWORD = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_PASSWORD";
    /**
     * This key has no class-name prefix. CorporateLoginActivity writes it with the same constant,
     * so both sides still match.
     */
    public static final String EXTRA_IN_ACCOUNT_TYPE = ".EXTRA_IN_ACCOUNT_TYPE";

    private Toolbar toolbar;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText mobileAreaCodeEditText;
    private EditText mobileEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_corporate_registry_data_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        final Activity activity = this;
        final Bundle extras = getIntent().getExtras();
        // The intent must carry this extra. The reads below dereference the response without a
        // null check.
        CheckCorporateRegistryResponse checkCorporateRegistryResponse = (CheckCorporateRegistryResponse) extras.getSerializable(EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE);

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(checkCorporateRegistryResponse.getName());
        // The name always comes from the registry and cannot be edited. The empty-name check on
        // save can only trip if the registry name is blank.
        nameEditText.setEnabled(false);

        emailEditText = findViewById(R.id.emailEditText);
        emailEditText.setText(checkCorporateRegistryResponse.getEmail());
        // Email stays editable only when the registry has none, so the user can supply it.
        if (!StringUtils.isNullOrEmpty(checkCorporateRegistryResponse.getEmail())) {
            emailEditText.setEnabled(false);
        }

        String mobileAreaCode = "";
        String mobile = "";
        String mobileConcat = checkCorporateRegistryResponse.getMobile();

        // A missing mobile is treated as empty so the length checks below never see null.
        if (mobileConcat == null) {
            mobileConcat = "";
        }

        // The first two digits are the area code, the rest is the number
        mobileAreaCode = mobileConcat;
        mobile = mobileConcat;
        // Splits the stored number, for example "11987654321" into area code "11" and number
        // "987654321". A value of one or two characters is not cut at all, so it appears whole in
        // both fields.
        if (mobileAreaCode.length() >= 2) {
            mobileAreaCode = mobileAreaCode.substring(0, 2);
        }
        if (mobile.length() >= 3) {
            mobile = mobile.substring(2, mobile.length());
        }

        mobileAreaCodeEditText = findViewById(R.id.mobileAreaCodeEditText);
        mobileAreaCodeEditText.setText(mobileAreaCode);

        mobileEditText = findViewById(R.id.mobileEditText);
        mobileEditText.setText(mobile);

        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = findViewById(R.id.passwordConfirmationEditText);

        // A stored password means the user already set one. The password inputs are hidden, and on
        // save the password from EXTRA_IN_PASSWORD is sent instead of a new one.
        boolean isUserAlredyHasPassword = !StringUtils.isNullOrEmpty(checkCorporateRegistryResponse.getPassword());

        if (isUserAlredyHasPassword) {
            passwordEditText.setVisibility(View.GONE);
            passwordConfirmationEditText.setVisibility(View.GONE);
        }

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in screen order. The first failure shows an alert and
                // returns, so no request is built or sent.
                String name = nameEditText.getText().toString().trim();
                if (name.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.name_field_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                String email = emailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_field_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // Uses the platform email pattern, so only a syntactically valid address is
                // accepted.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_invalid)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                String mobileAreaCode = mobileAreaCodeEditText.getText().toString().trim();
                if (mobileAreaCode.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.area_code_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                String mobile = mobileEditText.getText().toString().trim();
                if (mobile.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.mobile_field_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // Stays null for users who already have a password. It is only read in the branch
                // that hashes a new password.
                String password = null;
                if (!isUserAlredyHasPassword) {
                    password = passwordEditText.getText().toString().trim();
                    if (password.isEmpty()) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.password_required)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }

                    String passwordComparation = passwordConfirmationEditText.getText().toString().trim();
                    // Both entries are trimmed before comparison, so surrounding spaces never
                    // cause a mismatch.
                    if (!passwordComparation.equals(password)) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.password_confirmation_incorrect)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                }

                final LoginRequest loginRequest = new LoginRequest();
                // The first call updates the registry data. The action may later be switched to
                // "login" on the same object for a second call.
                loginRequest.setAction("update");

                // getInt yields 0 when the extra is absent. Company id and RE are added only when
                // the value equals Constants.ACCOUNT_COMPANY.
                final int accountType = extras.getInt(EXTRA_IN_ACCOUNT_TYPE);
                if (accountType == Constants.ACCOUNT_COMPANY) {
                    loginRequest.setCompanyid(extras.getString(EXTRA_IN_COMPANY_ID));
                    loginRequest.setRe(extras.getString(EXTRA_IN_RE));
                }

                // Rejoins the two fields into one string, for example "11" + "987654321" gives
                // "11987654321".
                loginRequest.setMobile(mobileAreaCode + mobile);
                loginRequest.setName(name);
                loginRequest.setEmail(email);

                if (isUserAlredyHasPassword) {
                    // This is the value the login screen passed on, which is the password stored
                    // in the registry record.
                    loginRequest.setPassword(extras.getString(EXTRA_IN_PASSWORD));
                } else {
                    // The password is sent as its SHA-1 hash cut to 20 characters
                    String hexPassword = StringUtils.toSha1Hash(password);
                    // Only a hash string longer than 20 characters is cut and upper-cased. A
                    // shorter one is sent exactly as toSha1Hash returned it.
                    if (hexPassword.length() > 20) {
                        hexPassword = hexPassword.substring(0, 20).toUpperCase();
                    }
                    loginRequest.setPassword(hexPassword);
                }

                // The progress dialog is not cancelable, so the user cannot start a second save
                // while this one runs.
                new AsyncTask<Void, Void, LoginResponse>() {

                    private boolean isError;
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected LoginResponse doInBackground(Void... v) {
                        try {
                            // Config is fetched and saved only after a successful update, still on
                            // the background thread. It is therefore in place before onPostExecute
                            // navigates.
                            LoginResponse loginResponse = TaxifoneServiceClientFactory.create().loginSync(loginRequest);
                            if (loginResponse.isStatusSuccess()) {
                                ConfigService configService = new ConfigService();
                                ConfigRequest configRequest = configService.createConfigRequest(loginResponse);
                                configService.saveConfig(TaxifoneServiceClientFactory.create().configSync(configRequest));
                            }
                            return loginResponse;
                        } catch (Exception e) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                            // isError marks an exception as distinct from a server-side failure.
                            // In this case the result is null.
                            isError = true;
                            return null;
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(LoginResponse loginResponse) {
                        // A cancelled task does not touch the UI here; onCancelled closes the
                        // dialog instead.
                        if (isCancelled()) {
                            return;
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // isError is tested first because loginResponse is null after an
                        // exception. A server failure shows the server's own error text.
                        if (isError || !loginResponse.isStatusSuccess()) {
                            Toast.makeText(activity, isError ? activity.getString(R.string.login_error) : loginResponse.getError(), Toast.LENGTH_SHORT).show();
                        } else {
                            // If the update response carries no companies, a second call with
                            // action "login" fetches them. Otherwise the update response is used
                            // as the final login result.
                            if (StringUtils.isNullOrEmpty(loginResponse.getEmpresas())) {
                                loginRequest.setAction("login");
                                login(loginRequest, accountType);
                            } else {
                                loginRequest.setEmpresasSerializadas(loginResponse.getEmpresas());
                                saveUserAndShowHomeScreen(loginRequest, loginResponse, accountType);
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Sends the same request again, now with action "login", and on success saves the user with
     * that response. Unlike the update task it does not fetch config.
     */
    private void login(final LoginRequest loginRequest, final int accountType) {
        final Activity activity = this;
        new AsyncTask<Void, Void, LoginResponse>() {

            private boolean isError;
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected LoginResponse doInBackground(Void... v) {
                try {
                    return TaxifoneServiceClientFactory.create().loginSync(loginRequest);
                } catch (Exception e) {
                    // Logs under the service client's tag and flags the error so onPostExecute
                    // shows the generic login message.
                    Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                    isError = true;
                    return null;
                }
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(LoginResponse loginResponse) {
                if (isCancelled()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // As in the update task, isError is checked first so a null response is never
                // dereferenced.
                if (isError || !loginResponse.isStatusSuccess()) {
                    Toast.makeText(activity, isError ? activity.getString(R.string.login_error) : loginResponse.getError(), Toast.LENGTH_SHORT).show();
                } else {
                    saveUserAndShowHomeScreen(loginRequest, loginResponse, accountType);
                }
            }
        }.execute();
    }

    /**
     * Final step of every successful path. It saves the account, opens the map, notifies listeners
     * and closes this screen, in that order.
     */
    private void saveUserAndShowHomeScreen(LoginRequest loginRequest, LoginResponse loginResponse, int accountType) {

        // Copies the companies from the response onto the request so they are saved with the
        // account below.
        loginRequest.setEmpresasSerializadas(loginResponse.getEmpresas());

        // Saves the account status as STATUS_PIN_CHECKED, the whole request object (name, email,
        // mobile, password, companies) and the account type. Preferences.user also keeps the
        // response and the login-done flag.
        PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
        PreferencesUtils.setObject("account", loginRequest);
        PreferencesUtils.setInt("account_type", accountType);
        Preferences.user.setLoginResponse(loginResponse);
        Preferences.user.setLoginDoneOnce(true);

        // The map screen is started before finish(), so the user lands there rather than on the
        // previous screen.
        new ApplicationNavigator(this).showMapScreen();

        // Announces the finished authentication with the "authenticationCompletedAction" broadcast
        // for any receiver registered for it.
        Intent intent = new Intent("authenticationCompletedAction");
        sendBroadcast(intent);

        finish();

        Toast.makeText(ConfirmCorporateRegistryDataActivity.this, R.string.confirm_corporate_registry_success, Toast.LENGTH_SHORT).show();
    }
}
