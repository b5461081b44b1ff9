/*
 * Polls the server on behalf of an activity. Each round runs an AsyncTask that refreshes the
 * stored config in the background. In onPostExecute it updates HomeActivity's menu badge, then
 * opens the call status screen if a ride is in progress, shows a server message with a
 * notification sound, or schedules the next round. A partial status refresh happens at most once
 * per timeBetweenUpdates unless forced, and a complete config fetch follows once the ConfigService
 * interval has passed since the last complete one. The flags isStopped and isShowingMessage are
 * read by the worker, sleeper and UI threads to halt the loop; startTracking begins it and
 * stopTracking ends it.
 */
package br.com.renrabex.taxifonecliente.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class ConfigTracker {

    /**
     * 60000 ms, one minute between partial refreshes.
     */
    private static final long TIME_BETWEEN_UPDATES = 1000 * 60;

    /**
     * Uses MapFragment's class name, so complete-update logs appear under that tag.
     */
    public static final String TAG = MapFragment.class.getName();

    /**
     * Set by stopTracking or when a ride in progress is found; afterwards sleeping threads start
     * no new task, and nothing here resets it.
     */
    private boolean isStopped;
    /**
     * True while the server message dialog is open; it blocks scheduling and task results until
     * the dialog is dismissed.
     */
    private boolean isShowingMessage;

    private long timeBetweenUpdates;

    private Callback onUpdateConfigListener;

    private TrackConfigAsyncTask currentAsyncTask;
    private Activity activity;

    public ConfigTracker(Activity activity) {
        this.activity = activity;
        // Both branches give the same one-minute interval.
        if(TaxifoneClientApplication.isDebuggable()) {
            timeBetweenUpdates = TIME_BETWEEN_UPDATES;
        } else {
            timeBetweenUpdates = TIME_BETWEEN_UPDATES;
        }
    }

    /**
     * The first round starts at once, with no delay.
     */
    public void startTracking() {
        currentAsyncTask = new TrackConfigAsyncTask();
        currentAsyncTask.execute((Void[]) null);
    }

    private void scheduleNewExecution() {
        // While a message is shown no round is scheduled; the dialog's click handler schedules it
        // instead.
        if(isShowingMessage)
            return;

        long milisSinceLastConfigUpdate = milisSinceLastConfigUpdate();
        // E.g. interval 60000 and last update 45000 ms ago give a 15000 ms wait; 90000 ms ago
        // gives a negative delay and the task starts without sleeping.
        long delay = timeBetweenUpdates - milisSinceLastConfigUpdate;
        Log.d(LogUtil.getTag(getClass()), "agendando nova verificação para " + (delay/1000.0) + "(s)");
        new Thread(() -> {
            if(delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch(InterruptedException e) {
                }
            }
            // Rechecked after the sleep so stopTracking or a dialog opened meanwhile prevents the
            // new task.
            if(!isStopped && !isShowingMessage) {
                // AsyncTask must be executed from the UI thread, hence the hop through
                // runOnUiThread.
                activity.runOnUiThread(() -> {
                    currentAsyncTask = new TrackConfigAsyncTask();
                    currentAsyncTask.execute((Void[]) null);
                });
            }
        }).start();
    }

    private long milisSinceLastConfigUpdate() {
        // Requires a stored config with a non-null last update date.
        Date lastUpdate = Preferences.getConfigResponse().getLastUpdateDate();
        return new Date().getTime() - lastUpdate.getTime();
    }

    public boolean getForceConfigUpdate() {
        return Preferences.getForceConfigUpdate();
    }

    public void setForceConfigUpdate(boolean forceConfigUpdate) {
        Preferences.setForceConfigUpdate(forceConfigUpdate);
    }

    private ConfigResponse updateConfig() {

        // Without a saved login, the stored config is returned with no network call and the
        // listener is not called.
        if(Preferences.user.getLoginRequest() == null) {
            return Preferences.getConfigResponse();
        }

        // The partial update always runs first, so status fields and the listener are refreshed
        // even when a complete fetch follows and replaces the return value.
        ConfigResponse partialConfigResponse = executePartialConfigUpdate();

        // obtém config completo somente após o intervalo de atualização
        if (shouldExecuteCompleteConfigUpdate()) {
            // A null here, from an error or a null server reply, makes onPostExecute simply
            // reschedule.
            return executeCompleteConfigUpdate();
        }

        return partialConfigResponse;
    }

    private ConfigResponse executeCompleteConfigUpdate(){
        ConfigResponse configResponse = null;
        try {
            ConfigService configService = new ConfigService();
            long lastCompleteConfigUpdateTime = PreferencesUtils.getLong("LAST_COMPLETE_CONFIG_UPDATE_TIME");
            // A stored time of 0 disables the complete fetch, the same as in
            // shouldExecuteCompleteConfigUpdate.
            if(lastCompleteConfigUpdateTime != 0) {
                long updateInterval = configService.getConfigUpdateInterval();
                long now = new Date().getTime();
                long elapsedTimeSinceLastUpdate = now - lastCompleteConfigUpdateTime;

                if(elapsedTimeSinceLastUpdate > updateInterval) {
                    Log.d(TAG, "atualizando config");

                    ConfigRequest configRequest = configService.createConfigRequest(Preferences.user.getLoginResponse());
                    TaxifoneServiceClient serviceClient = TaxifoneServiceClientFactory.create();
                    configResponse = serviceClient.configSync(configRequest);

                    if(configResponse != null) {
                        // Saving stamps a new complete-update time, so the next complete fetch
                        // waits a full interval.
                        configService.saveConfig(configResponse);
                        Log.d(TAG, "config atualizado");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro ao atualizar config", e);
            // Any failure returns null, which onPostExecute treats as an error and reschedules.
            return null;
        }
        return configResponse;
    }

    private ConfigResponse executePartialConfigUpdate() {
        long milisSinceLastConfigUpdate = milisSinceLastConfigUpdate();
        double secondsSinceLastConfigUpdate = milisSinceLastConfigUpdate/1000.0;

        // E.g. last update 30 s ago with a 60 s interval and no force means no request, and the
        // stored config is returned.
        boolean configUpdatedRecently = milisSinceLastConfigUpdate <= timeBetweenUpdates && !getForceConfigUpdate();
        // The force flag is cleared on every call, so one forced request is made at most.
        setForceConfigUpdate(false);

        ConfigResponse configResponse = Preferences.getConfigResponse();

        if(configUpdatedRecently) {
            Log.d(LogUtil.getTag(getClass()), "configurações foram atualizadas há " + secondsSinceLastConfigUpdate + "(s), retornando configurações existentes");
        } else {
            TaxifoneServiceClient serviceClient = TaxifoneServiceClientFactory.create();
            LoginRequest loginRequest = Preferences.user.getLoginRequest();

            // Identifies the customer by the saved login's company id, re and mobile.
            CurrentStatusRequest currentStatusRequest = new CurrentStatusRequest(loginRequest.getCompanyid(),
                    loginRequest.getRe(), loginRequest.getMobile());
            // Reports the app's running counts of place, geocode and venue API calls.
            currentStatusRequest.setPlaceAutocompleteCallCount(TaxifoneClientApplication.State.placeAutocompleteCalls);
            currentStatusRequest.setGeocodeWithKeyCallCount(TaxifoneClientApplication.State.geocodeWithKeyCalls);
            currentStatusRequest.setGeocodeWithoutKeyCallCount(TaxifoneClientApplication.State.geocodeWithoutKeyCalls);
            currentStatusRequest.setFoursquareVenuesSearchCallCount(TaxifoneClientApplication.State.foursquareVenuesSearchCalls);

            LatLng lastLatLng = MapFragment.getLastLatLng();
            if(lastLatLng != null) {
                currentStatusRequest.setCustomerLat(lastLatLng.latitude);
                currentStatusRequest.setCustomerLng(lastLatLng.longitude);
            }

            CurrentStatusResponse currentStatusResponse;
            try {
                currentStatusResponse = serviceClient.currentStatus(currentStatusRequest);
                // Only the ride flag, scheduled count and message are copied into the stored
                // config; saving it restamps the date, pushing the next partial update out by
                // timeBetweenUpdates.
                configResponse.setTemPedidoEmAndamento(currentStatusResponse.getTemPedidoEmAndamento());
                configResponse.setQtdePedidosAgendados(currentStatusResponse.getQtdePedidosAgendados());
                configResponse.setMsgClient(currentStatusResponse.getMsgClient());

                ConfigService configService = new ConfigService();
                configService.saveConfigPartial(configResponse);
            } catch (Exception e) {
                Log.e(LogUtil.getTag(getClass()), "erro ao atualizar config", e);
            }

        }

        if(onUpdateConfigListener != null) {
            // Runs on the background thread of doInBackground, not on the UI thread.
            onUpdateConfigListener.execute();
        }

        return configResponse;
    }

    private boolean shouldExecuteCompleteConfigUpdate() {
        long lastCompleteConfigUpdateTime = PreferencesUtils.getLong("LAST_COMPLETE_CONFIG_UPDATE_TIME");
        if(lastCompleteConfigUpdateTime != 0) {
            long now = new Date().getTime();
            ConfigService configService = new ConfigService();
            long elapsedTimeSinceLastUpdate = now - lastCompleteConfigUpdateTime;
            if(elapsedTimeSinceLastUpdate > configService.getConfigUpdateInterval()) {
                return true;
            }
        }
        return false;
    }

    private void showCallStatusScreen() {
        Intent intent = new Intent(activity, CallStatusActivity.class);
        activity.startActivity(intent);
    }

    public void stopTracking() {
        this.isStopped = true;

        if(currentAsyncTask != null) {
            // cancel(false) does not interrupt a running doInBackground, but onPostExecute is
            // skipped for a cancelled task; the sleeper thread is stopped by the isStopped check.
            currentAsyncTask.cancel(false);
        }
    }

    public boolean isStopped() {
        return isStopped;
    }

    public long getTimeBetweenUpdates() {
        return timeBetweenUpdates;
    }

    public void setOnUpdateConfigListener(Callback onUpdateConfigListener) {
        this.onUpdateConfigListener = onUpdateConfigListener;
    }

    /**
     * Inner class, so it reads and sets the tracker's flags and activity directly.
     */
    class TrackConfigAsyncTask extends AsyncTask<Void, Void, ConfigResponse> {

        @Override
        protected ConfigResponse doInBackground(Void... voids) {
            // With a message shown, returns null at once; onPostExecute then exits early on the
            // same flag.
            if(isShowingMessage)
                return null;

            return ConfigTracker.this.updateConfig();
        }

        @Override
        protected void onPostExecute(ConfigResponse configResponse) {
            if(isCancelled() || isShowingMessage)
                return;

            if(configResponse == null) {
                // caso algum erro ocorra
                scheduleNewExecution();
            } else {
                // The menu badge shows the number of scheduled orders, whatever happens next.
                if(activity instanceof HomeActivity) {
                    HomeActivity homeActivity = ((HomeActivity)activity);
                    homeActivity.updateMenuButton(configResponse.getQtdePedidosAgendadosAsInt());
                }

                String msgFromServer = configResponse.getMsgClient();
                // A ride in progress takes priority over a message; tracking stops and no new
                // round is scheduled.
                if(configResponse.isTemPedidoEmAndamento()) {
                    Log.d(LogUtil.getTag(getClass()), "há corrida em andamento, exibindo acompanhar");
                    showCallStatusScreen();
                    isStopped = true;
                } else if(!StringUtils.isNullOrEmpty(msgFromServer)) {
                    // Set before the dialog opens so a sleeper thread that wakes now starts no
                    // task; the loop resumes only from the dialog's click.
                    isShowingMessage = true;
                    AppUtils.showSimpleDialog(activity, activity.getResources().getString(R.string.message),
                            msgFromServer, activity.getResources().getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    isShowingMessage = false;
                                    scheduleNewExecution();
                                    dialog.cancel();
                                }
                            });

                    Uri defaultRingtoneUri = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone defaultRingtone = RingtoneManager.getRingtone(activity,
                            defaultRingtoneUri);
                    defaultRingtone.play();
                } else {
                    Log.d(LogUtil.getTag(getClass()), "não há corrida em andamento");
                    scheduleNewExecution();
                }
            }

        }
    }
}
