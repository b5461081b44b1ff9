/*
 * Fetches the Firebase Messaging push token and saves it into the account stored under the
 * "account" preference key. onHandleIntent runs on the IntentService worker thread, which is what
 * lets Tasks.await block until the token arrives. If nothing is stored under that key, nothing is
 * written, and any failure is logged and dropped.
 */
package br.com.renrabex.taxifonecliente.androidservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Obtains the device's push notification token and keeps it in the stored account, whose login
 * requests send it to the server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        // The name passed here becomes the name of the worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
            // No stored account means there is nothing to attach the token to, so the token is
            // discarded.
            if (account != null) {
                account.setNotificationToken(token);
                PreferencesUtils.setObject("account", account);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro ao obter token de notificação", e);
        }
    }
}
