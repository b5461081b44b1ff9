/*
 * Sets the account password. The checks run in a fixed order: email present, email well-formed,
 * password present, and confirmation equal to the password. The first failing check shows a dialog
 * and stops. The password is then SHA-1 hashed, cut to 20 uppercase characters when longer, and
 * placed in both the stored LoginRequest and a new SetPasswordRequest. That request is built from
 * the stored company id, RE and mobile and sent in a background task behind a non-cancelable
 * progress dialog. Only a successful response saves the updated account, closes this screen and
 * opens the map.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class SetPasswordActivity extends AppCompatActivity {

    /**
     * Optional extra key whose value prefills the email field; an absent bundle or value leaves
     * the field empty.
     */
    public static final String EXTRA_IN_EMAIL = "email";

    private Toolbar toolbar;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_password_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        emailEditText = findViewById(R.id.emailEditText);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String email = extras.getString(EXTRA_IN_EMAIL);
            if (email != null) {
                emailEditText.setText(email);
            }
        }

        passwordEditText = findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = findViewById(R.id.passwordConfirmationEditText);
        // Captured as a final local so the anonymous listener and task can reach the activity.
        final Activity activity = this;

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailEditText.getText().toString();
                if (email.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // The format is checked against Android's Patterns.EMAIL_ADDRESS, so an entry like
                // "ana@" shows email_invalid.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_invalid)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                String password = passwordEditText.getText().toString();
                String passwordConfirmation = passwordConfirmationEditText.getText().toString();

                if (password.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                if (!passwordConfirmation.equals(password)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_confirmation_incorrect)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // The stored account must exist here, because its password and identifiers are
                // read and set just below.
                final LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                String passwordSha1 = StringUtils.toSha1Hash(password);
                // Only a hash longer than 20 characters is cut to its first 20 and uppercased. A
                // hash of 20 or fewer characters keeps its length and letter case.
                if (passwordSha1.length() > 20) {
                    passwordSha1 = passwordSha1.substring(0, 20).toUpperCase();
                }
                // The in-memory account takes the new hash at once, but it is written back to
                // preferences only after a successful response.
                loginRequest.setPassword(passwordSha1);
                final SetPasswordRequest request = new SetPasswordRequest();
                request.setCompanyId(loginRequest.getCompanyid());
                request.setRe(loginRequest.getRe());
                request.setMobile(loginRequest.getMobile());
                request.setEmail(email);
                request.setPassword(passwordSha1);

                new AsyncTask<Void, Void, GenericResponse>() {

                    private ProgressDialog progressDialog;
                    // Set on the background thread when the call throws. onPostExecute reads it
                    // after doInBackground has finished.
                    private boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        progressDialog = new ProgressDialog(activity, 0);
                        // A non-cancelable dialog keeps the user from acting on the form while the
                        // request is in flight.
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected GenericResponse doInBackground(Void... params) {
                        try {
                            return TaxifoneServiceClientFactory.create().setPasswordSync(request);
                        } catch (Exception ex) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", ex);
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
                    protected void onPostExecute(GenericResponse response) {
                        // A cancelled task returns early here, because onCancelled has already
                        // dismissed the dialog.
                        if (isCancelled()) {
                            return;
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // isError is tested first, so a null response from a failed call is never
                        // dereferenced.
                        if (isError || !response.isStatusSuccess()) {
                            Toast.makeText(activity, R.string.set_password_error, Toast.LENGTH_SHORT).show();
                        } else {
                            PreferencesUtils.setObject("account", loginRequest);
                            Toast.makeText(activity, R.string.set_password_success, Toast.LENGTH_SHORT).show();
                            // The screen finishes before the map opens, so back from the map does
                            // not return to this form.
                            activity.finish();
                            new ApplicationNavigator(activity).showMapScreen();
                        }
                    }
                }.execute();
            }
        });
    }
}
