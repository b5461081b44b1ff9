/*
 * Shows the sign-in screen and signs the user in either by e-mail and password or through a
 * Facebook account, then moves on to the next screen. Both paths end in the private
 * authenticate(email, password, facebookUserId). That method runs the login call and, on success,
 * a config call on a background AsyncTask. It then stores the account, account type and status in
 * preferences before opening either the map screen or the registry-data confirmation screen. The
 * Facebook path first reads the user's id, name and e-mail from the Graph API and asks the server
 * whether that id is known, going to sign-up when it is not. A broadcast receiver registered in
 * onCreate closes this screen and opens HomeActivity when another screen broadcasts that
 * authentication finished.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    
    /**
     * Action that other screens broadcast to report finished authentication; the receiver
     * registered at the end of onCreate listens only for this string.
     */
    public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";
    
    private static final String TAG = LoginActivity.class.getSimpleName();
    
    /**
     * Created only in setupFacebookLogin, so it stays null when the Facebook app id resource is
     * empty; it hands activity results back to the Facebook login button's callback.
     */
    private CallbackManager facebookCallbackManager;
    
    /**
     * Registered at the end of onCreate and unregistered either by itself when it fires or in the
     * overridden finish.
     */
    private BroadcastReceiver authenticationCompletedReceiver;
    
    private EditText emailEditText;
    private EditText passwordEditText;
    private Switch passwordSwitch;
    private LoginButton facebookLoginButton;
    private Toolbar toolbar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        emailEditText = findViewById(R.id.emailEditText);

        // Pre-fills the e-mail from the account object saved by the last successful login, when
        // one exists.
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

        if(account != null) {
            emailEditText.setText(account.getEmail());
        }

        passwordEditText = findViewById(R.id.passwordEditText);

        passwordSwitch = findViewById(R.id.passwordSwitch);

        // Switch on shows the password as plain text, switch off masks it again.
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });

        // The config stored by an earlier login decides whether the personal and corporate
        // registration buttons stay visible.
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        if(!config.showParticular()) {
            findViewById(R.id.createAccountButton).setVisibility(View.GONE);
        }

        if(!config.showEmpresa()) {
            findViewById(R.id.corporateRegistryButton).setVisibility(View.GONE);
        }

        findViewById(R.id.authenticateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });

        // Kept so the anonymous listeners and the receiver below can refer to this activity.
        final Activity me = this;

        findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(me, ForgotPasswordActivity.class);
                startActivity(in);
            }
        });

        // Opens sign-up carrying whatever e-mail is already typed in the field.
        findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationNavigator nav = new ApplicationNavigator(LoginActivity.this);
                nav.showSignupScreen(true, emailEditText.getText().toString());
            }
        });
        
        facebookLoginButton = findViewById(R.id.facebookLoginButton);
        
        // Facebook login is wired only when an app id is present in resources; otherwise the
        // button gets no callback and the callback manager stays null.
        if (!StringUtils.isNullOrEmpty(getResources().getString(R.string.facebook_app_id))) {
            setupFacebookLogin();
        }

        findViewById(R.id.corporateRegistryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(me, CorporateLoginActivity.class);
                startActivity(in);
            }
        });

        // Unregisters itself before calling finish, so the second unregister attempt inside finish
        // throws and is swallowed there.
        authenticationCompletedReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                me.unregisterReceiver(authenticationCompletedReceiver);
                me.finish();
                Intent in = new Intent(me, HomeActivity.class);
                startActivity(in);
            }
        };
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AUTHENTICATION_COMPLETED_ACTION);
        registerReceiver(authenticationCompletedReceiver, intentFilter);
        
    }

    /**
     * A null transformation method shows the raw characters, while a PasswordTransformationMethod
     * renders them as dots.
     */
    private void togglePass(boolean isChecked, EditText txt) {
        if(isChecked) {
            txt.setTransformationMethod(null);
        } else {
            txt.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // On each start, when no user and password are saved, the Facebook session is logged out.
        AuthenticationService service = new AuthenticationService();
        if (!service.thereAreUserAndPasswordSaved()) {
            service.logoutFromFacebook(this);
        }
    }

    /**
     * Validates in a fixed order (e-mail present, e-mail well-formed, password present), stopping
     * at the first failure with an alert, then sends a hashed password and no Facebook id.
     */
    private void authenticate() {
        UiUtils.hideKeyboard(this);
        
        String email = emailEditText.getText().toString();
        
        if (email.isEmpty()) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.attention)
            .setMessage(R.string.email_required)
            .setPositiveButton(android.R.string.ok, null)
            .show();
            return;
        }
        
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        
        String password = passwordEditText.getText().toString();
        
        if (password.isEmpty()) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.attention)
            .setMessage(R.string.password_required)
            .setPositiveButton(android.R.string.ok, null)
            .show();
            return;
        }
        
        // Only the first 20 characters of the hash are sent and only those are upper-cased; for
        // example a 40-character hash becomes its first 20 characters in upper case, while a hash
        // of 20 or fewer characters is sent unchanged.
        password = StringUtils.toSha1Hash(password);
        if (password.length() > 20) {
            password = password.substring(0, 20).toUpperCase();
        }

        authenticate(email, password, null);
    }
    
    /**
     * Shared by both login paths: facebookUserId is null for e-mail login, and for Facebook login
     * it is the Facebook id with "fb-" plus that id as the password. The request is final because
     * onPostExecute later fills it with profile data and saves it.
     */
    private void authenticate(String email, String password, String facebookUserId) {        
        final LoginActivity me = this;
        
        final LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail(email);
        request.setPassword(password);        
        request.setFacebookUserId(facebookUserId);
        
        new AsyncTask<Void, Void, LoginResponse>() {
            
            // isError marks an exception in the background step, in which case result is null;
            // onPostExecute checks it before touching result.
            private boolean isError;
            private ProgressDialog progressDialog;
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(me, ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(me.getResources().getString(R.string.loading));
                progressDialog.show();
            }
            
            @Override
            protected LoginResponse doInBackground(Void... params) {
                LoginResponse result = null;
                try {
                    // The config request is built from the login response and sent only after a
                    // successful login; an exception from either call, including a null login
                    // result, ends in isError.
                    result = TaxifoneServiceClientFactory.create().loginSync(request);

                    if(result.isStatusSuccess()) {
                        ConfigService configService = new ConfigService();

                        ConfigRequest configRequest = configService.createConfigRequest(result);

                        ConfigResponse configResponse = TaxifoneServiceClientFactory.create().configSync(configRequest);

                        configService.saveConfig(configResponse);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "erro ao chamar serviço", e);
                    isError = true;
                    result = null;
                }
                return result;
            }
            
            @Override
            protected void onCancelled() {
                // Guards against a dialog that was never created or is already closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            
            @Override
            protected void onPostExecute(LoginResponse result) {
                // A cancelled task skips all UI work.
                if (isCancelled()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                
                // Three outcomes: an exception gives a generic toast, a failed status shows the
                // server's error text, and success saves the account and navigates on.
                if (isError) {
                    Toast.makeText(me, R.string.login_error, Toast.LENGTH_SHORT).show();
                } else if (!result.isStatusSuccess()) {
                    String errorMessage = result.getError();
                    
                    // Falls back to the generic login error when the server sends no message.
                    if (StringUtils.isNullOrEmpty(errorMessage)) {
                        errorMessage = getResources().getString(R.string.login_error);
                    } 
                    
                    Toast.makeText(me, errorMessage, Toast.LENGTH_SHORT).show();
                } else {

                    // Copies profile fields from the response into the request, so the saved
                    // "account" object holds e-mail, hashed password and profile; company id, RE
                    // and companies are added only for corporate accounts.
                    request.setMobile(result.getMobile());
                    request.setName(result.getName());
                    request.setGender(result.getGender());
                    request.setCpf(result.getCpf());

                    if(result.isAccountTypeCorporate()) {
                        request.setCompanyid(result.getCompanyid());
                        request.setRe(result.getRe());
                        request.setEmpresasSerializadas(result.getEmpresas());
                    }

                    // This is the object onCreate reads next time to pre-fill the e-mail.
                    PreferencesUtils.setObject("account", request);

                    // 1 = corporate account, 2 = any other account
                    int accountType;
                    if (result.isAccountTypeCorporate()) {
                        accountType = Constants.ACCOUNT_COMPANY;
                    } else {
                        accountType = Constants.ACCOUNT_PERSONAL;
                    }

                    PreferencesUtils.setInt("account_type", accountType);

                    // Marks the stored account as PIN-checked right after a successful login.
                    PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);

                    // Keeps the full login response in memory for the rest of the app.
                    Preferences.user.setLoginResponse(result);

                    // Records that a login happened in the current application session.
                    TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

                    // Reads back the account just saved. Without a mobile number the user goes to
                    // ConfirmCorporateRegistryDataActivity with name, e-mail, hashed password and
                    // mobile (plus company id and RE for corporate accounts); otherwise the map
                    // screen opens.
                    LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

                    if(account == null || StringUtils.isNullOrEmpty(account.getMobile())) {

                        String userPassword = request.getPassword();

                        CheckCorporateRegistryResponse response = new CheckCorporateRegistryResponse();
                        response.setName(result.getName());
                        response.setEmail(result.getEmail());
                        response.setPassword(userPassword);
                        response.setMobile(result.getMobile());

                        Intent in = new Intent(me, ConfirmCorporateRegistryDataActivity.class);
                        in.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, response);
                        // The account type travels as 1 or 2 according to the constants chosen
                        // above, so the next screen can tell corporate from personal.
                        in.putExtra(".EXTRA_IN_ACCOUNT_TYPE", accountType);

                        if(accountType == Constants.ACCOUNT_COMPANY) {
                            in.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, result.getCompanyid());
                            in.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, result.getRe());
                        }

                        in.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, userPassword);

                        me.startActivity(in);

                    } else {
                        ApplicationNavigator nav = new ApplicationNavigator(me);
                        nav.showMapScreen();
                    }
                    
                    // Closes the login screen in either branch; the overridden finish also
                    // unregisters the receiver.
                    me.finish();
                }
            }
            
        }.execute((Void[]) null);
    }
    
    /**
     * Initialises the SDK, requests the e-mail permission and continues on success; a cancelled
     * Facebook login does nothing and an error is only logged.
     */
    private void setupFacebookLogin() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        facebookCallbackManager = CallbackManager.Factory.create();
        
        facebookLoginButton.setReadPermissions("email");
        
        facebookLoginButton.registerCallback(facebookCallbackManager,
                new FacebookCallback<com.facebook.login.LoginResult>() {
                    @Override
                    public void onSuccess(com.facebook.login.LoginResult loginResult) {
                        checkFacebookLoginResultAndContinue(loginResult);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                });
    }
    
    /**
     * Runs the Graph "me" request and the server lookup of the Facebook id off the main thread
     * behind a modal spinner, keeping the id, name and e-mail in task fields for onPostExecute.
     */
    private void checkFacebookLoginResultAndContinue(com.facebook.login.LoginResult loginResult) {        
        final LoginActivity me = this;
        
        new AsyncTask<Void, Void, LoginResponse>() {
            private boolean isError;
            private GenericResponse getFacebookUserResponse;
            private String facebookUserId;
            private String facebookUserName;
            private String facebookUserEmail;
            private ProgressDialog progressDialog;
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(me, ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(me.getResources().getString(R.string.loading));
                progressDialog.show();
            }
            
            @Override
            protected LoginResponse doInBackground(Void... params) {
                try {
                    // executeAndWait runs the Graph request synchronously on this background
                    // thread, so the callback fills the id, name and e-mail before getFacebookUser
                    // uses the id.
                    fetchFacebookUserDataAndContinue(loginResult);
                    getFacebookUserResponse = TaxifoneServiceClientFactory.create().getFacebookUser(facebookUserId);
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                    isError = true;
                } 
                // The return value is unused; onPostExecute works from the task fields instead.
                return null;
            }
            
            private void fetchFacebookUserDataAndContinue(com.facebook.login.LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {                                
                                try {
                                    // The id is read first: if getString("email") throws for a
                                    // missing field, the exception is logged, id and name keep
                                    // their values and the e-mail stays null.
                                    facebookUserId = object.getString("id");
                                    facebookUserName = object.getString("name");
                                    facebookUserEmail = object.getString("email");
                                } catch (Exception e) {
                                    Log.e(TAG, "erro inesperado");
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Asks only for the name and e-mail fields that the callback reads.
                parameters.putString("fields", "name,email");
                request.setParameters(parameters);
                request.executeAndWait();
            }
            
            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            
            @Override
            protected void onPostExecute(LoginResponse result) {
                if (isCancelled()) {
                    return;
                }
                
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                
                // An error or a missing server response shows a toast. A success status means the
                // id is known, so login runs with the Facebook e-mail and, for an id of 123, the
                // password "fb-123". Otherwise sign-up opens pre-filled with the Facebook id, name
                // and e-mail.
                if (isError || getFacebookUserResponse == null) {
                    Toast.makeText(me, R.string.login_error, Toast.LENGTH_SHORT).show();
                } else if (getFacebookUserResponse.isStatusSuccess()) {
                    LoginActivity.this.authenticate(facebookUserEmail, "fb-" + facebookUserId, facebookUserId);
                } else {
                    ApplicationNavigator nav = new ApplicationNavigator(me);
                    nav.showSignupScreen(true, facebookUserId, facebookUserName, facebookUserEmail);
                }
            }
            
        }.execute((Void[]) null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Facebook callback manager so the login button's callback is
        // invoked.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // The receiver may already have unregistered itself in onReceive, which makes
        // unregisterReceiver throw; ignoring that exception lets finish always reach
        // super.finish().
        try {
            unregisterReceiver(authenticationCompletedReceiver);
        } catch (Exception e) {
            /* ignore */
        }
        super.finish();
    }
    
}
