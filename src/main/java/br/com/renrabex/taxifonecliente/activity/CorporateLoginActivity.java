/*
 * Asks for a company id and an RE, checks them against the corporate registry on a background
 * task, and forwards the result to ConfirmCorporateRegistryDataActivity. If the registry holds no
 * password, it forwards at once. Otherwise a dialog asks for the password, which is accepted
 * either as typed or as its SHA-1 hash cut to 20 upper-case characters. The forwarding step passes
 * the ids, the response and, when known, the stored password as extras, then finishes this screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class CorporateLoginActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private EditText companyIdEditText;
    private EditText reEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.corporate_login_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        final Activity activity = this;

        companyIdEditText = findViewById(R.id.companyIdEditText);
        reEditText = findViewById(R.id.reEditText);

        findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is not trimmed, so a value made only of spaces passes this check and
                // is sent as is.
                final String companyId = companyIdEditText.getText().toString();
                if (companyId.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.company_id_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                final String re = reEditText.getText().toString();
                if (re.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.re_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // Built on the UI thread and captured as final, so the background task reads fixed
                // values.
                final CheckCorporateRegistryRequest checkCorporateRegistryRequest = new CheckCorporateRegistryRequest();
                checkCorporateRegistryRequest.setCompanyid(companyId);
                checkCorporateRegistryRequest.setRe(re);

                // The progress dialog is not cancelable while the check runs, which stops a second
                // request being started.
                new AsyncTask<Void, Void, CheckCorporateRegistryResponse>() {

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
                    protected CheckCorporateRegistryResponse doInBackground(Void... v) {
                        try {
                            // A thrown exception is caught below and turned into isError with a
                            // null result.
                            return TaxifoneServiceClientFactory.create().checkCorporateRegistrySync(checkCorporateRegistryRequest);
                        } catch (Exception e) {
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
                    protected void onPostExecute(final CheckCorporateRegistryResponse checkCorporateRegistryResponse) {
                        if (isCancelled()) {
                            return;
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // isError is tested first because the response is null after an exception.
                        // Both failure kinds show the same message, so the server's reason is not
                        // shown.
                        if (isError || !checkCorporateRegistryResponse.isStatusSuccess()) {
                            Toast.makeText(activity, R.string.corporate_register_error, Toast.LENGTH_SHORT).show();
                        } else {
                            // Only null skips the prompt. The password extra is then left out, and
                            // the next screen asks for a new password. An empty stored string
                            // still triggers the prompt.
                            if (checkCorporateRegistryResponse.getPassword() == null) {
                                showConfirmCorporateRegistryDataActivity(companyId, re, null, checkCorporateRegistryResponse);
                            } else {
                                final LayoutInflater inflater = LayoutInflater.from(activity);
                                // Inflated without a parent because the view becomes the dialog's
                                // content.
                                View passwordPromptView = inflater.inflate(R.layout.password_prompt, null);
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.setView(passwordPromptView);

                                final EditText passwordEditText = passwordPromptView.findViewById(R.id.passwordEditText);

                                // Not cancelable, so only the buttons close the dialog. The
                                // standard AlertDialog closes on either button, including OK with
                                // a wrong or empty password, so the user must press validate again
                                // to retry.
                                alertDialogBuilder
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        String password = passwordEditText.getText().toString();
                                                        if (password.isEmpty()) {
                                                            new AlertDialog.Builder(activity)
                                                                    .setTitle(R.string.attention)
                                                                    .setMessage(R.string.password_required)
                                                                    .setPositiveButton(android.R.string.ok, null)
                                                                    .show();
                                                            return;
                                                        }
                                                        // The typed text is first compared as is with the
                                                        // stored value.
                                                        if (password.equals(checkCorporateRegistryResponse.getPassword())) {
                                                            // The stored value is passed on, not the typed text.
                                                            // The next screen therefore sends the registry's own
                                                            // form of the password.
                                                            showConfirmCorporateRegistryDataActivity(companyId, re, checkCorporateRegistryResponse.getPassword(), checkCorporateRegistryResponse);
                                                        } else {
                                                            // Accept the password as its SHA-1 hash cut to 20 characters
                                                            String hexPassword = StringUtils.toSha1Hash(password);
                                                            // Otherwise the typed text is hashed with SHA-1. The
                                                            // result is cut to its first 20 characters if
                                                            // longer, and upper-cased in both cases.
                                                            if (hexPassword.length() > 20) {
                                                                hexPassword = hexPassword.substring(0, 20).toUpperCase();
                                                            } else {
                                                                hexPassword = hexPassword.toUpperCase();
                                                            }
                                                            // The stored value is upper-cased too, so this
                                                            // comparison ignores letter case.
                                                            if (hexPassword.equals(checkCorporateRegistryResponse.getPassword().toUpperCase())) {
                                                                showConfirmCorporateRegistryDataActivity(companyId, re, checkCorporateRegistryResponse.getPassword(), checkCorporateRegistryResponse);
                                                            } else {
                                                                // A wrong password only shows a message; the user
                                                                // stays on this screen.
                                                                Toast.makeText(activity, R.string.incorrect_password, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Cancel just closes the prompt and leaves the
                                                        // entered company id and RE in place.
                                                        dialog.cancel();
                                                    }
                                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Starts the confirmation screen with all the extras it reads. The account type is the literal
     * 1. The confirmation screen sends company id and RE only if that value equals
     * Constants.ACCOUNT_COMPANY.
     */
    private void showConfirmCorporateRegistryDataActivity(String companyId, String re, String password, CheckCorporateRegistryResponse checkCorporateRegistryResponse) {
        Intent intent = new Intent(this, ConfirmCorporateRegistryDataActivity.class);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, checkCorporateRegistryResponse);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, 1);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, companyId);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, re);
        // Left out when no password is known, so the confirmation screen's getString returns null
        // for it.
        if (password != null) {
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
        }
        startActivity(intent);

        // Closes this screen so going back from the confirmation screen does not return to it.
        finish();
    }
}
