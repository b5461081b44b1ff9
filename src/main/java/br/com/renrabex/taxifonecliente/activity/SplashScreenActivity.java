/*
 * Runs the app's start-up sequence behind a splash screen: a network check, a properties refresh,
 * an optional location-based server lookup, a config fetch, an optional sponsor image, and then
 * either an automatic login or the login screen. Each step starts the next from its own completion
 * callback (AsyncTask onPostExecute, an Rx subscriber, a service result handler or a delayed
 * Handler post). Failures show dialogs whose buttons retry the same step or finish or close the
 * app. The "account" LoginRequest saved in preferences decides between automatic login and the
 * login screen, and UserMessageEvent posts update the message text while the activity is started.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.androidservice.RegistrationIntentService;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.event.UserMessageEvent;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.PropertiesUpdater;
import br.com.renrabex.taxifonecliente.service.ServersByLocationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.DeviceUtil;
import br.com.renrabex.taxifonecliente.util.GooglePlayServicesUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Maybe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Splash activity that drives the chained start-up steps and then hands over to the login,
 * registration-confirmation, PIN or map screen.
 */
public class SplashScreenActivity extends AppCompatActivity {
    public static String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before fetchConfigAndContinue sends the config request.
     */
    private static final int SPLASH_DURATION = 500;
    /**
     * Preferences key that holds the address of the last sponsor image fully downloaded; it is
     * compared with the configured address to reuse the cached file.
     */
    private static final String SPONSOR_IMAGE_PREFS_KEY = "SPONSOR_IMAGE";
    /**
     * Name of the cached sponsor image file under getFilesDir(); each download overwrites it.
     */
    private static final String SPONSOR_IMAGE_FILE = "sponsor_image";
    /**
     * Optional extra of the incoming intent; showLoginScreen and showMapScreen pass its text on to
     * the next screen.
     */
    public static String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";
    /**
     * Both request codes are 0, but they never meet: one arrives in onRequestPermissionsResult and
     * the other in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;
    private static final int REQUEST_CODE_VALIDATE_PIN = 0;

    /**
     * Callback of the latest location request, kept in a field so that a new request and the
     * timeout can remove it from the fused client.
     */
    LocationCallback locationCallback;

    FusedLocationProviderClient mFusedLocationClient;

    // The start-up runs once; it runs again only when the user comes back from the location settings.
    private boolean startupStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_activity);
        mainLayout = findViewById(R.id.main_layout);
        messageTextView = findViewById(R.id.messageTextView);
        textCopyrights = findViewById(R.id.text_copyrights);
        messageTextView.setText("");
        // The year comes from the device clock each time the screen is created.
        textCopyrights.setText("Exemplo Sistemas ©" + Calendar.getInstance().get(Calendar.YEAR));

        Intent intent = getIntent();
        // Deep-link handling: only an intent with an action and a data URI is read, and its "json"
        // query parameter is stored for later use; a missing or empty parameter leaves the stored
        // value unchanged.
        if (intent != null && intent.getAction() != null) {
            Uri data = intent.getData();
            if (data != null) {
                String calltaxiLinkData = data.getQueryParameter("json");
                if (!StringUtils.isNullOrEmpty(calltaxiLinkData)) {
                    Preferences.setCallTaxiLinkData(calltaxiLinkData);
                }
            }
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Runs on every creation of this activity, before onStart begins the start-up chain.
        new FavoriteAddressRepository().migratePrefFavorites();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so message events only reach this screen
        // while it is started.
        EventBus.getDefault().register(this);

        // The guard stops the chain from restarting each time onStart runs, for example after a
        // dialog or another activity covered the screen.
        if (!startupStarted) {
            startupStarted = true;
            checkInternet();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so setText is called there whichever
     * thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserMessageEvent message) {
        messageTextView.setText(message.getMessage());
    }

    /**
     * Garante que a conexão com internet está ativa.
     * Se ela estiver desativada então exibe um dialog para o usuário ativá-la.
     * Se a conexão estiver ativa então continua o processamento.
     */
    private void checkInternet() {

        // The dialog can't be dismissed without a choice; "try again" calls this method again, so
        // the check repeats until the network is up or the app is closed.
        if (!DeviceUtil.isNetworkConnected(this)) {
            new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.network_connection_required)
                    .setPositiveButton(R.string.try_again, (dialog, which) -> checkInternet())
                    .setNegativeButton(R.string.close, (dialog, which) -> closeApp())
                    .show();
        } else {
            fetchPropertiesAndContinue();
        }
    }

    private void fetchPropertiesAndContinue() {
        // Clears the host overrides held in preferences before the properties refresh, so this
        // start-up begins from the non-overridden host settings.
        Preferences.service.setHostsStringOverride(null);
        Preferences.service.setHostsPortOverride(null);
        Preferences.service.setHostsCurrentHostOverride(null);

        // The properties update runs off the UI thread; its result only chooses nothing here, see
        // onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    PropertiesUpdater propertiesUpdater =
                            new PropertiesUpdater(getString(R.string.company_code), TaxifoneClientApplication.getVersionNameWithoutDots(), SplashScreenActivity.this);
                    propertiesUpdater.updateIfNeeded();
                    return true;
                } catch (Exception e) {
                    Log.e(TaxifoneServiceClient.class.getSimpleName(), "erro ao atualizar properties", e);
                    return false;
                }
            }

            // The success flag is ignored: start-up continues whether or not the update worked,
            // and the servers_by_location resource picks between the location path and a direct
            // config fetch.
            protected void onPostExecute(Boolean sucess) {
                if (getResources().getBoolean(R.bool.servers_by_location)) {
                    verifyIfLocationIsAvailableAndContinue();
                } else {
                    fetchConfigAndContinue();
                }
            }
        }.execute();
    }

    private void verifyIfLocationIsAvailableAndContinue() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Location is treated as off only when both the GPS and the network providers are
        // disabled; one enabled provider is enough to go on to the permission check.
        if (!gpsEnabled && !networkEnabled) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.location_required)
                    .setPositiveButton(R.string.yes, (d, which) -> {
                        // Resetting the guard lets onStart run the whole chain again from
                        // checkInternet when the user returns from the settings screen.
                        startupStarted = false;
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .setNegativeButton(R.string.no, (d, which) -> finish())
                    .show();
            return;
        }
        requestLocationPermissionAndContinue();
    }

    private void requestLocationPermissionAndContinue() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            getLocationAndContinue();
        } else {
            // Asks for fine and coarse location together; the answer arrives in
            // onRequestPermissionsResult under PERMISSION_REQUEST_ACCESS_LOCATION.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_LOCATION: {
                // Only the first entry is checked. With permissions {FINE, COARSE} and grants
                // {GRANTED, DENIED} the flow continues; with {DENIED, GRANTED} it shows the retry
                // dialog. An empty array, as from an interrupted request, also leads to the
                // dialog.
                if (permissions.length >= 1 &&
                        (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                                || permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        )
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocationAndContinue();
                } else {
                    new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.attention)
                            .setMessage("Se você não permitir o acesso a localização não será possível usar o app. Deseja tentar novamente?")
                            .setPositiveButton(R.string.yes, (dialog, which) -> requestLocationPermissionAndContinue())
                            .setNegativeButton(R.string.no, (dialog, which) -> finish())
                            .show();
                }
            }
        }
    }

    private void getLocationAndContinue() {
        // One shared failure action covers both a null location and any error, including the
        // TimeoutException from getCurrentLocationFused; "yes" starts a fresh location request.
        Runnable onFatalErrorGettingLocation = () ->
                new AlertDialog.Builder(this).setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage("Não foi possível obter localização. Deseja tentar novamente?")
                        .setPositiveButton(R.string.yes, (dialog, which) -> getLocationAndContinue())
                        .setNegativeButton(R.string.no, (dialog, which) -> finish())
                        .show();

        // Both callbacks run on the main thread: the location callback uses the main looper, and
        // the timeout is posted on a Handler of the subscribing thread, which is the UI thread
        // here.
        getCurrentLocationFused().subscribe(location -> {
                    if (location == null) {
                        onFatalErrorGettingLocation.run();
                    } else {
                        fetchServersByLocationAndContinue(location);
                    }
                },
                e -> onFatalErrorGettingLocation.run());
    }

    /**
     * Obtém uma única localização atual; emite TimeoutException se nada chegar em 5 segundos.
     */
    @SuppressLint("MissingPermission")
    private Maybe<Location> getCurrentLocationFused() {
        return Maybe.create(emitter -> {
            // Removing the previous callback first means a retry leaves no older request still
            // delivering updates.
            if (locationCallback != null) {
                mFusedLocationClient.removeLocationUpdates(locationCallback);
            }

            LocationRequest locationRequest = LocationRequest.create();
            // Intervals of 0 ask the fused provider for updates as fast as it can, at high
            // accuracy, since only the first fix is wanted.
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // With 1 here, the first non-null location is emitted and then updates stop.
            int numberOfUpdates = 1;
            // Created on the subscribing thread, so it needs a looper there; here that is the main
            // thread.
            Handler handler = new Handler();
            Runnable timeoutRunnable = () -> {
                // After onSuccess the emitter counts as disposed, so a timeout that runs after a
                // location arrived does nothing.
                if (!emitter.isDisposed()) {
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                    // Stops the request before failing, so no callback keeps running after the
                    // TimeoutException reaches getLocationAndContinue.
                    emitter.onError(new TimeoutException());
                }
            };
            locationCallback = new LocationCallback() {
                // Each request builds a new callback, so this count starts at 0 for every attempt.
                int locationCount = 0;

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Results without a last location are skipped: they neither count toward
                    // numberOfUpdates nor emit anything.
                    if (locationResult != null && locationResult.getLastLocation() != null) {
                        handler.removeCallbacks(timeoutRunnable);

                        Location location = locationResult.getLastLocation();
                        Log.d(TAG, "onLocationResult: " + location);
                        locationCount++;
                        if (locationCount >= numberOfUpdates) {
                            // A Maybe delivers a single value, so the onComplete that follows
                            // onSuccess has no effect on the subscriber.
                            emitter.onSuccess(location);
                            emitter.onComplete();
                            mFusedLocationClient.removeLocationUpdates(locationCallback);
                        }
                    }
                }
            };

            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

            // Timeout of 5 seconds (5_000 ms) from the moment the request is made.
            new Handler().postDelayed(timeoutRunnable, 5_000);
        });
    }

    private void fetchServersByLocationAndContinue(Location location) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ServersByLocationService serversByLocationService =
                            new ServersByLocationService();
                    // The service's boolean decides success; any exception is logged and treated
                    // as false.
                    return serversByLocationService.update(location);
                } catch (Exception e) {
                    Log.e(TaxifoneServiceClient.class.getSimpleName(), "erro ao atualizar properties", e);
                    return false;
                }
            }

            protected void onPostExecute(Boolean sucess) {
                // On failure the retry reuses the same location rather than asking for a new fix.
                if (sucess) {
                    fetchConfigAndContinue();
                } else {
                    new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setTitle(R.string.attention)
                            .setMessage("Não foi possível obter configurações dos servidores.")
                            .setPositiveButton(R.string.try_again, (dialog, which) ->
                                    fetchServersByLocationAndContinue(location))
                            .setNegativeButton(R.string.close, (dialog, which) -> SplashScreenActivity.this.finish())
                            .show();
                }
            }
        }.execute();
    }

    private void fetchConfigAndContinue() {
        // procura imagem do patrocinador
        Handler handler = new Handler();
        // The config request is posted after SPLASH_DURATION (500 ms) on this thread's looper. The
        // Play Services registration and the splashScreenActivityShown flag below run right away,
        // before the request is sent.
        handler.postDelayed(() -> {
            // recupera dados de cadastro
            LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

            ConfigRequest configRequest = new ConfigRequest();
            if (account != null) {
                configRequest.setCompanyId(account.getCompanyid());
                configRequest.setRe(account.getRe());
                configRequest.setMobile(account.getMobile());
            }

            TaxifoneServiceClientFactory.create().config(configRequest, new OriginalServiceResultHandler() {
                @Override
                public void onSucess(Object result) {
                    // The result is cast to ConfigResponse and saved before any UI work; the next
                    // step is moved to the UI thread, whichever thread calls this handler.
                    ConfigResponse configResponse = (ConfigResponse) result;
                    ConfigService configService = new ConfigService();
                    configService.saveConfig(configResponse);
                    SplashScreenActivity.this.runOnUiThread(() -> {
                        downloadAndShowSponsorImage(account, configResponse);
                    });
                }

                @Override
                public void onFailure(String message) {
                    // A failed request falls back to a config already stored in preferences.
                    fetchConfigOnFailure(account);
                }
            });

        }, SPLASH_DURATION);

        // The registration service is started only when the Play Services check passes.
        if (GooglePlayServicesUtils.checkPlayServices(SplashScreenActivity.this)) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);

        }

        // Set each time this method runs, including retries from the config dialog.
        TaxifoneClientApplication.splashScreenActivityShown = true;
    }

    final void fetchConfigOnFailure(LoginRequest account) {
        ConfigResponse configResponse = Preferences.getConfigResponse();

        // Without a stored config the app cannot go on, so the only choices are to fetch again or
        // to close the app.
        if (configResponse == null) {
            // sem configurações em cache, então não podemos dar continuidade
            new AlertDialog.Builder(SplashScreenActivity.this)
                    .setCancelable(false)
                    .setMessage(R.string.config_try_again)
                    .setPositiveButton(R.string.try_again, (dialog, which) ->
                            fetchConfigAndContinue())
                    .setNegativeButton(R.string.close, (dialog, which) -> closeApp())
                    .show();
        } else {
            // With a stored config, the flow skips the sponsor image: an account without a
            // password goes to the login screen, and one with a password logs in automatically.
            if (account == null || StringUtils.isNullOrEmpty(account.getPassword())) {
                showLoginScreen();
            } else {
                login(account);
            }
        }
    }

    /**
     * Finishes the splash after starting sign-up, so going back does not return to it.
     */
    private void showSignupScreen() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * With a saved password, a login request is sent with the saved email and password. Otherwise
     * a check-auth request is sent with company id, re, mobile and Facebook user id. Both calls
     * run on a background thread.
     */
    private void login(LoginRequest account) {
        if (!StringUtils.isNullOrEmpty(account.getPassword())) {
            new AsyncTask<Void, Void, LoginResponse>() {
                // Tells an exception from the service call apart from a normal response, since
                // both leave the result handling in onPostExecute.
                private boolean isError;

                @Override
                protected LoginResponse doInBackground(Void... params) {
                    try {
                        LoginRequest loginRequest = new LoginRequest();
                        loginRequest.setAction("login");
                        loginRequest.setEmail(account.getEmail());
                        loginRequest.setPassword(account.getPassword());
                        return TaxifoneServiceClientFactory.create().loginSync(loginRequest);

                    } catch (Exception e) {
                        Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                        isError = true;
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(LoginResponse loginResponse) {
                    // A cancelled task does nothing, so no screen is opened.
                    if (isCancelled()) {
                        return;
                    }
                    if (isError) {
                        // While the activity is finishing, a toast and the login screen are used
                        // instead of a dialog; otherwise the dialog's OK button opens the login
                        // screen.
                        if (isFinishing()) {
                            Toast.makeText(SplashScreenActivity.this,
                                    R.string.msg_service_unavailable, Toast.LENGTH_SHORT).show();
                            showLoginScreen();
                        } else {
                            new AlertDialog.Builder(SplashScreenActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage(R.string.msg_service_unavailable)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            showLoginScreen();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Outside the error path the response is used without a null check.
                        if (loginResponse.isStatusSuccess()) {

                            // Server values overwrite the saved account and are stored back under
                            // "account" for the next start-up; the password is kept from the saved
                            // account.
                            account.setMobile(loginResponse.getMobile());
                            account.setName(loginResponse.getName());
                            account.setGender(loginResponse.getGender());
                            account.setCpf(loginResponse.getCpf());
                            account.setCompanyid(loginResponse.getCompanyid());
                            account.setRe(loginResponse.getRe());
                            account.setEmpresasSerializadas(loginResponse.getEmpresas());
                            PreferencesUtils.setObject("account", account);

                            // 1 = conta corporativa, 2 = conta normal
                            int accountType;
                            // A corporate account stores Constants.ACCOUNT_COMPANY under
                            // "account_type"; any other stores Constants.ACCOUNT_PERSONAL.
                            if (loginResponse.isAccountTypeCorporate()) {
                                accountType = Constants.ACCOUNT_COMPANY;
                            } else {
                                accountType = Constants.ACCOUNT_PERSONAL;
                            }

                            PreferencesUtils.setInt("account_type", accountType);

                            Preferences.user.setLoginResponse(loginResponse);

                            TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

                            Activity context = SplashScreenActivity.this;
                            // An account without a mobile number goes to the corporate registry
                            // confirmation with name, email and the saved password. Company id and
                            // re are added only for company accounts. An account with a number
                            // goes to the map.
                            if (StringUtils.isNullOrEmpty(account.getMobile())) {
                                // ir para a tela de coleta telefone durante o registro
                                String senhaDigitada = account.getPassword();

                                CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
                                checkCorporateRegistryResponse.setName(loginResponse.getName());
                                checkCorporateRegistryResponse.setEmail(loginResponse.getEmail());
                                checkCorporateRegistryResponse.setPassword(senhaDigitada);
                                checkCorporateRegistryResponse.setName(loginResponse.getName());

                                Intent intent = new Intent(SplashScreenActivity.this, ConfirmCorporateRegistryDataActivity.class);
                                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE,
                                        checkCorporateRegistryResponse);
                                intent.putExtra(".EXTRA_IN_ACCOUNT_TYPE", accountType);
                                if (accountType == Constants.ACCOUNT_COMPANY) {
                                    intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID,
                                            loginResponse.getCompanyid());
                                    intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, loginResponse.getRe());
                                }
                                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, senhaDigitada);
                                context.startActivity(intent);
                                context.finish();
                            } else {
                                showMapScreen();
                            }
                            // The splash is finished on both branches after a successful login.
                            finish();

                        } else if (loginResponse.isStatusPinNotValidated()) {
                            Intent intent = new Intent(SplashScreenActivity.this, PinValidationActivity.class);
                            // An account whose PIN is not yet validated opens
                            // PinValidationActivity; onActivityResult handles the result.
                            startActivityForResult(intent, REQUEST_CODE_VALIDATE_PIN);
                        } else {
                            // Any other login status sends the user to the login screen.
                            showLoginScreen();
                        }
                    }
                }
            }.execute();
        } else {
            new AsyncTask<Void, Void, CheckAuthResponse>() {
                private boolean isError;

                @Override
                protected CheckAuthResponse doInBackground(Void... params) {
                    try {
                        CheckAuthRequest checkAuthRequest = new CheckAuthRequest(account.getCompanyid(), account.getRe(),
                                account.getMobile(), account.getFacebookUserId());
                        return TaxifoneServiceClientFactory.create().checkAuthSync(checkAuthRequest);
                    } catch (Exception e) {
                        Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                        isError = true;
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(CheckAuthResponse checkAuthResponse) {
                    if (isCancelled()) {
                        return;
                    }
                    // The check-auth response itself is not examined: both outcomes open the login
                    // screen, and an exception also shows a toast.
                    if (isError) {
                        showLoginScreen();
                        Toast.makeText(SplashScreenActivity.this, R.string.check_auth_error, Toast.LENGTH_SHORT).show();
                    } else {
                        showLoginScreen();
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the PIN request is handled: the map opens only on RESULT_OK, but the splash is
        // finished whatever the result.
        switch (requestCode) {
            case REQUEST_CODE_VALIDATE_PIN:
                // usuário digitou o PIN e ele foi validado
                if (resultCode == Activity.RESULT_OK) {
                    showMapScreen();
                }
                finish();
                break;
        }
    }

    /**
     * Navega para a tela de login
     */
    public void showLoginScreen() {
        Intent intent = new Intent(this, LoginTabsActivity.class);

        // Passes the incoming message, if any, on to the login screen before finishing the splash.
        if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
            intent.putExtra(LoginTabsActivity.EXTRA_IN_MESSAGE, message);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Navega para a tela do mapa
     */
    public void showMapScreen() {
        // Does not finish this activity itself; the callers shown call finish() after it.
        if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
            new ApplicationNavigator(this).showMapScreen(message);
        } else {
            new ApplicationNavigator(this).showMapScreen();
        }
    }

    /**
     * Navega para a tela de definição de senha
     */
    public void showSetPasswordScreen(String email) {
        // The email extra is added only when one is given; the splash stays open.
        Intent intent = new Intent(this, SetPasswordActivity.class);
        if (email != null) {
            intent.putExtra("email", email);
        }
        startActivity(intent);
    }

    /**
     * Downloads an image address into the fixed SPONSOR_IMAGE_FILE and returns true only when the
     * copy ends without an exception. Callers override onPostExecute to act on the result.
     */
    private class DownloadSponsorImageAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Protected so that the anonymous subclass in downloadAndShowSponsorImage can read the
         * written file through super.imageFile.
         */
        protected File imageFile;

        private String imageAddress;

        public DownloadSponsorImageAsyncTask(String imageAddress) {
            this.imageAddress = imageAddress;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean sucess = false;
            InputStream input = null;

            try {
                input = new URL(imageAddress).openStream();

                imageFile = new File(getFilesDir(), SPONSOR_IMAGE_FILE);

                OutputStream output = new FileOutputStream(imageFile);

                try {
                    byte data[] = new byte[1024];
                    int count;

                    // read returns -1 at end of stream; a read of 0 bytes writes nothing and the
                    // loop goes on.
                    while ((count = input.read(data, 0, 1024)) >= 0) {
                        output.write(data, 0, count);
                    }

                    // The address is stored as the cached one only after the whole stream was
                    // copied; downloadAndShowSponsorImage compares against it to skip the
                    // download.
                    PreferencesUtils.setString(SPONSOR_IMAGE_PREFS_KEY, imageAddress);
                } finally {
                    output.close();
                }

                sucess = true;
            } catch (Exception e) {
                // Any exception, including a bad address or a file error, leaves sucess false, and
                // the caller goes on without the image.
                Log.e(SplashScreenActivity.class.getSimpleName(), e.getMessage());
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        Log.e(SplashScreenActivity.class.getSimpleName(), e.getMessage());
                    }
                }
            }

            return sucess;
        }
    }

    /**
     * Baixa e exibe a imagem do patrocinador
     */
    final void downloadAndShowSponsorImage(LoginRequest loginRequest, ConfigResponse response) {

        // With no image configured, the flow goes straight to the login decision.
        if (StringUtils.isNullOrEmpty(response.getImageSplash())) {
            checkLoginAndContinue(loginRequest);
        } else {
            String imageAddress = response.getImageSplash();
            if (!imageAddress.startsWith("http://") && !imageAddress.startsWith("https://")) {
                imageAddress = "http://" + imageAddress;
            }

            // onPostExecute runs on the UI thread: on success the image is shown for 4 seconds
            // before the login step; on failure the login step runs at once.
            AsyncTask downloadSponsorImageAsyncTask = new DownloadSponsorImageAsyncTask(imageAddress) {

                @Override
                protected void onPostExecute(Boolean sucess) {
                    if (sucess) {
                        showSponsorImage(super.imageFile);

                        scheduleExitSponsorImageExhibition(loginRequest, 4_000);

                    } else {
                        checkLoginAndContinue(loginRequest);
                    }
                }
            };

            String lastDownloadedImage = PreferencesUtils.getString(SPONSOR_IMAGE_PREFS_KEY);

            // se a imagem que está sendo carregada já estiver em cache então apenas utiliza ela
            if (lastDownloadedImage != null && lastDownloadedImage.equals(imageAddress)) {
                File imageFile = new File(getFilesDir(), SPONSOR_IMAGE_FILE);
                if (imageFile.exists()) {
                    showSponsorImage(imageFile);
                    scheduleExitSponsorImageExhibition(loginRequest, 4_000);
                } else {
                    downloadSponsorImageAsyncTask.execute();
                }
            } else {
                downloadSponsorImageAsyncTask.execute();
            }
        }
    }

    /**
     * Waits the given time in milliseconds, then makes the same choice as checkLoginAndContinue:
     * the login screen without a saved account, or an automatic login with one.
     */
    private void scheduleExitSponsorImageExhibition(LoginRequest loginRequest, long time) {
        if (loginRequest == null) {
            new Handler().postDelayed(() -> showLoginScreen(), time);
        } else {
            new Handler().postDelayed(() -> login(loginRequest), time);
        }
    }

    /**
     * Views looked up in onCreate and used by the event handler and the sponsor image display.
     */
    private RelativeLayout mainLayout;
    private TextView messageTextView;
    private TextView textCopyrights;

    /**
     * Exibe a imagem do patrocinador
     */
    private void showSponsorImage(File imageFile) {
        textCopyrights.setVisibility(View.GONE);

        Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        BitmapDrawable background = new BitmapDrawable(image);
        mainLayout.setBackgroundDrawable(background);
    }

    /**
     * A null account means no one has logged in before, so the login screen is shown.
     */
    private void checkLoginAndContinue(LoginRequest loginRequest) {
        if (loginRequest == null) {
            showLoginScreen();
        } else {
            // passageiro já fez o login anteriormente, então faz login automático
            login(loginRequest);
        }
    }

    /**
     * Ends the whole process rather than only this activity.
     */
    private void closeApp() {
        System.exit(0);
    }
}
