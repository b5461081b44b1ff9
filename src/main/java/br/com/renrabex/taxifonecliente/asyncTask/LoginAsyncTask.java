/*
 * Logs the user in off the main thread and, when login succeeds, also fetches and saves the app
 * configuration before any UI reacts. Callers configure the task through chained setters, and
 * setRequest must be called before execute. onPreExecute shows a spinner unless silent.
 * doInBackground runs the blocking service calls and turns any exception into the isError flag.
 * onPostExecute dismisses the spinner and takes one branch: an error toast, the PIN callback, a
 * failure toast, or success. On success it persists the account in preferences, opens either the
 * registry-confirmation screen or the map, and finishes the activity.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ConfirmCorporateRegistryDataActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.function.Consumer;

public class LoginAsyncTask extends AsyncTask<Void, Void, LoginResponse> {

    private final static String TAG = LoginAsyncTask.class.getSimpleName();

    /**
     * Stays null in silent mode, which is why onCancelled and onPostExecute check for null before
     * dismissing it.
     */
    private ProgressDialog progressDialog;
    private Activity activity;
    /** Flag que indica que houve um erro ao chamar o serviço.
     * Usado para testar em onPostExecute.
     * Deve ser atribuído a true somente em doInBackground.
     */
    private boolean isError;
    private String email;
    private String password;
    /** Se true, não exibe diálogo de progresso nem mensagens de erro */
    private boolean silent;
    /**
     * Sent to the login service, then filled with profile data from the response in onPostExecute
     * and stored as the "account" preference, so it must be set before execute.
     */
    private LoginRequest request;
    /**
     * When set, it replaces all further handling for a PIN-not-validated response; when null, that
     * response falls through to the generic failure check.
     */
    private Runnable onValidatePin;
    private Consumer<LoginResponse> onSuccess;
    private String action;
    private LoginRequest existingLoginRequest;

    public LoginAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is non-cancelable, so the user cannot dismiss it while the blocking calls
        // run.
        if (!silent) {
            progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(activity.getResources().getString(R.string.loading));
            progressDialog.show();
        }
    }

    /**
     * Chama o serviço de login e, se bem-sucedido, obtém e salva a configuração.
     */
    @Override
    protected LoginResponse doInBackground(Void... params) {
        try {
            LoginResponse response = TaxifoneServiceClientFactory.create().loginSync(request);
            // Configuration is requested only after a successful login, because
            // createConfigRequest builds its request from the login response.
            if (response.isStatusSuccess()) {
                ConfigService configService = new ConfigService();
                ConfigRequest configRequest = configService.createConfigRequest(response);
                ConfigResponse configResponse = TaxifoneServiceClientFactory.create().configSync(configRequest);
                configService.saveConfig(configResponse);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "erro ao chamar serviço", e);
            // An exception in the config fetch or save also lands here, so the login response is
            // discarded and the whole task reports a login error.
            isError = true;
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        // onPostExecute is not delivered after cancellation, so the dialog must be closed here or
        // it would stay on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(LoginResponse response) {
        if (isCancelled()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // In this case response is null, so returning here keeps the later branches from
        // dereferencing it.
        if (isError) {
            if (!silent) {
                Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The PIN status is tested before success, so a PIN-not-validated response never reaches
        // the account-saving code when a callback is set.
        if (response.isStatusPinNotValidated() && onValidatePin != null) {
            onValidatePin.run();
            return;
        }
        if (!response.isStatusSuccess()) {
            if (!silent) {
                String msg = response.getError();
                // An empty or null server message falls back to the generic login_error text.
                if (StringUtils.isNullOrEmpty(msg)) {
                    msg = activity.getString(R.string.login_error);
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Copies profile fields from the response into the request so the stored account holds
        // them; company id, RE and companies are copied only for corporate accounts.
        request.setMobile(response.getMobile());
        request.setName(response.getName());
        request.setGender(response.getGender());
        request.setCpf(response.getCpf());
        if (response.isAccountTypeCorporate()) {
            request.setCompanyid(response.getCompanyid());
            request.setRe(response.getRe());
            request.setEmpresasSerializadas(response.getEmpresas());
        }
        PreferencesUtils.setObject("account", request);
        // 1 = conta corporativa, 2 = conta pessoal
        int accountType;
        if (response.isAccountTypeCorporate()) {
            accountType = Constants.ACCOUNT_COMPANY;
        } else {
            accountType = Constants.ACCOUNT_PERSONAL;
        }
        PreferencesUtils.setInt("account_type", accountType);
        // The PIN is recorded as checked because reaching this line means the server returned
        // success.
        PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
        Preferences.user.setLoginResponse(response);
        Preferences.user.setLoginDoneOnce(true);
        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

        // With no mobile number the user goes to the confirmation screen instead of the map; the
        // password comes from the request, since the copied fields from the response do not
        // include it.
        if (StringUtils.isNullOrEmpty(response.getMobile())) {

            String regPassword = request.getPassword();
            CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
            checkCorporateRegistryResponse.setName(response.getName());
            checkCorporateRegistryResponse.setEmail(response.getEmail());
            checkCorporateRegistryResponse.setPassword(regPassword);
            checkCorporateRegistryResponse.setMobile(response.getMobile());

            Intent intent = new Intent(activity, ConfirmCorporateRegistryDataActivity.class);
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE,
                    checkCorporateRegistryResponse);
            // This extra uses a literal key, so the receiving screen must read it with exactly the
            // same string.
            intent.putExtra(".EXTRA_IN_ACCOUNT_TYPE", accountType);
            if (accountType == Constants.ACCOUNT_COMPANY) {
                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, response.getCompanyid());
                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, response.getRe());
            }
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, regPassword);
            activity.startActivity(intent);
        } else {
            new ApplicationNavigator(activity).showMapScreen();
        }
        // Both branches finish the current activity, so the login screen is removed from the back
        // stack once navigation starts.
        activity.finish();
    }

    /**
     * Each setter returns this so configuration can be chained before execute.
     */
    public LoginAsyncTask setRequest(LoginRequest request) {
        this.request = request;
        return this;
    }

    public LoginAsyncTask setAction(String action) {
        this.action = action;
        return this;
    }

    public LoginAsyncTask setEmail(String email) {
        this.email = email;
        return this;
    }

    public LoginAsyncTask setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Atribui se deve exibir um diálogo de progresso durante o login.
     *
     * @param silent normalmente quando o login é automático.
     */
    public LoginAsyncTask setSilent(boolean silent) {
        // Besides the progress dialog, silent mode also suppresses both failure toasts in
        // onPostExecute.
        this.silent = silent;
        return this;
    }

    public LoginAsyncTask setOnValidatePin(Runnable onValidatePin) {
        this.onValidatePin = onValidatePin;
        return this;
    }

    public LoginAsyncTask setOnSuccess(Consumer<LoginResponse> onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }
}
