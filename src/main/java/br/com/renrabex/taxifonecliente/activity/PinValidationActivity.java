/*
 * Confirms the account PIN. The typed code is first compared locally with the "pin" value kept in
 * preferences. Only on a match is the server's pinValidated called in the background, using the
 * stored account email and password. A successful response records the PIN-checked status and
 * returns RESULT_OK, while the cancel button returns RESULT_CANCELED. The resend link calls login
 * again with the stored account request and reports the outcome by toast.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.UiUtils;

public class PinValidationActivity extends AppCompatActivity {

    private static final String TAG = PinValidationActivity.class.getSimpleName();

    private Toolbar toolbar;
    private Button buttonValidatePin;
    private EditText textPin;
    private Button buttonValidatePinCancel;
    private TextView textResendPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_validation_activity);
        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        textPin = findViewById(R.id.text_pin_code);
        buttonValidatePin = findViewById(R.id.btnValidatePin);
        buttonValidatePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the dialog or progress
                // indicator that follows.
                UiUtils.hideKeyboard(PinValidationActivity.this);
                // Input is trimmed before the emptiness check, so whitespace-only input counts as
                // empty and shows the pin_enter dialog.
                if(!textPin.getText().toString().trim().equals("")) {
                    validatePin();

                } else {
                    AppUtils.showSimpleDialog(PinValidationActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter), "OK");
                }
            }
        });
        buttonValidatePinCancel = findViewById(R.id.btnValidatePinCancel);
        buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        textResendPin = findViewById(R.id.link_to_resend_pin);
        textResendPin.setOnClickListener(v -> resendPin());
    }

    private void validatePin() {

        String pin = PreferencesUtils.getString("pin");
        String typedPin = textPin.getText().toString().trim();
        // The match ignores case and surrounding spaces of the typed value. A mismatch shows
        // pin_error and never reaches the server.
        if (pin.equalsIgnoreCase(typedPin)) {

            new ProgressDialogAsyncTask<GenericResponse>(this, "Carregando...") {

                @Override
                protected GenericResponse doInBackground() {

                    // Any exception, including a missing stored account, is logged and turned into
                    // null. onSuccess then shows the same failure toast as a non-success response.
                    try {
                        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                        return TaxifoneServiceClientFactory.create().pinValidated(loginRequest.getEmail(), loginRequest.getPassword());

                    } catch(Exception ex) {
                        Log.e(TAG, "erro inesperado", ex);
                        return null;
                    }
                }

                @Override
                protected void onSuccess(GenericResponse response) {

                    if (response == null || !response.isStatusSuccess()) {
                        Toast.makeText(PinValidationActivity.this, "Não foi possível validar PIN.", Toast.LENGTH_SHORT).show();

                    } else {
                        // The PIN-checked status is written before the result is set, so it is
                        // already stored when the caller resumes.
                        PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
                        AppUtils.showToastLong(PinValidationActivity.this, getResources().getString(R.string.pin_success));
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }.execute();

        } else {
            AppUtils.showSimpleDialog(PinValidationActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
        }
    }

    private void resendPin() {

        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        // Resending reuses the login call with the stored account request. The screen stays open
        // whether it succeeds or fails.
        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {

            @Override
            public void onSucess(Object o) {
                AppUtils.showToastLong(PinValidationActivity.this, getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String errorMessage) {
                AppUtils.showToastLong(PinValidationActivity.this, getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }
}
