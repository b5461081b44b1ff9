/*
 * Checks a company id and a re value typed by the user against the remote service. On success it
 * opens ConfirmCorporateRegistryDataActivity with the response. The validate button rejects empty
 * fields with an alert, then runs the check in a background task behind a spinner the user cannot
 * dismiss. When the response carries a password, a prompt must be answered first. The entry is
 * accepted if it equals that value exactly, or if the first 20 characters of its
 * StringUtils.toSha1Hash result match it ignoring case; otherwise a toast is shown and nothing
 * opens. Without a password the confirmation screen opens directly.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ConfirmCorporateRegistryDataActivity;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class CorporateSignupFragment extends Fragment {
    private static final String TAG = CorporateSignupFragment.class.getSimpleName();

    /**
     * Company id input, checked before the re field.
     */
    private EditText companyIdEditText;
    /**
     * The re value sent with the request and passed on to the confirmation screen.
     */
    private EditText reEditText;

    public static CorporateSignupFragment newInstance() {
        return new CorporateSignupFragment();
    }

    public CorporateSignupFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.corporate_login_fragment, container, false);

        companyIdEditText = rootView.findViewById(R.id.companyIdEditText);
        reEditText = rootView.findViewById(R.id.reEditText);

        // Captured once when the view is created. Every dialog, toast and intent started from the
        // click handler uses this reference.
        final Activity activity = getActivity();

        rootView.findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The company id is checked first, so with both fields empty only its message
                // appears. Any empty field stops the click before a request is built.
                String companyId = companyIdEditText.getText().toString();
                if (companyId.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.company_id_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                String re = reEditText.getText().toString();
                if (re.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.re_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // Built on the UI thread and captured by the task below, which sends it from the
                // background thread.
                final CheckCorporateRegistryRequest request = new CheckCorporateRegistryRequest();
                request.setCompanyid(companyId);
                request.setRe(re);

                new AsyncTask<Void, Void, CheckCorporateRegistryResponse>() {
                    // Set only in doInBackground when the call throws, and read in onPostExecute
                    // once the background work is done.
                    private boolean isError;
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The spinner cannot be cancelled by the user. It stays until
                        // onPostExecute or onCancelled dismisses it.
                        progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected CheckCorporateRegistryResponse doInBackground(Void... params) {
                        try {
                            // The synchronous call blocks, so it runs here off the UI thread. Any
                            // exception is logged and becomes a null result with isError set.
                            return TaxifoneServiceClientFactory.create().checkCorporateRegistrySync(request);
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
                    protected void onPostExecute(CheckCorporateRegistryResponse result) {
                        if (isCancelled()) {
                            return;
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // isError is tested first, so the null result left by a failed call is
                        // never dereferenced. A response whose status is not success gets the same
                        // toast.
                        if (isError || !result.isStatusSuccess()) {
                            Toast.makeText(activity, R.string.corporate_register_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A non-null password means the user must enter it before the confirmation
                        // screen opens.
                        if (result.getPassword() != null) {
                            LayoutInflater li = LayoutInflater.from(activity);
                            final View passwordPromptView = li.inflate(R.layout.password_prompt, null);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setView(passwordPromptView);

                            final EditText passwordEditText = passwordPromptView.findViewById(R.id.passwordEditText);
                            Switch passwordSwitch = passwordPromptView.findViewById(R.id.passwordSwitch);
                            passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Turning the switch on shows the typed password as plain
                                    // text; turning it off masks it again.
                                    togglePass(isChecked, passwordEditText);
                                }
                            });

                            alertDialogBuilder
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            String enteredPassword = passwordEditText.getText().toString();
                                            // The prompt closes on any button tap, so after this
                                            // alert the user has to press validate again to retry.
                                            if (enteredPassword.isEmpty()) {
                                                new AlertDialog.Builder(activity)
                                                        .setTitle(R.string.attention)
                                                        .setMessage(R.string.password_required)
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .show();
                                                return;
                                            }

                                            // The raw entry is compared first, with case kept,
                                            // against the password the service returned.
                                            if (enteredPassword.equals(result.getPassword())) {
                                                showConfirmCorporateRegistryDataActivity(activity, companyId, re, result.getPassword(), result);
                                                return;
                                            }

                                            // Otherwise the entry is hashed. A hash longer than 20
                                            // characters is cut to its first 20, and a shorter one
                                            // is kept whole. Both sides are then upper-cased, so a
                                            // hash of "abc123" matches a stored "ABC123".
                                            enteredPassword = StringUtils.toSha1Hash(enteredPassword);
                                            if (enteredPassword.length() > 20) {
                                                enteredPassword = enteredPassword.substring(0, 20);
                                            }

                                            if (!enteredPassword.toUpperCase().equals(result.getPassword().toUpperCase())) {
                                                Toast.makeText(activity, R.string.incorrect_password, Toast.LENGTH_LONG).show();
                                                return;
                                            } else {
                                                showConfirmCorporateRegistryDataActivity(activity, companyId, re, result.getPassword(), result);
                                                return;
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancelling only closes the prompt; no screen opens
                                            // and the fields keep their values.
                                            dialog.cancel();
                                        }
                                    });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } else {
                            // No password in the response: the confirmation screen opens at once,
                            // without a password extra.
                            showConfirmCorporateRegistryDataActivity(activity, companyId, re, null, result);
                        }
                    }
                }.execute();

            }
        });

        return rootView;
    }

    /**
     * A null transformation method shows the text as typed, and a new PasswordTransformationMethod
     * masks it again.
     */
    private void togglePass(boolean isChecked, EditText passwordEditText) {
        if (isChecked) {
            passwordEditText.setTransformationMethod(null);
        } else {
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Puts the response, the company id, the re value and, only when non-null, the password into
     * the intent. It then starts the confirmation screen without waiting for a result, so this
     * screen stays on the back stack.
     */
    private void showConfirmCorporateRegistryDataActivity(Activity activity, String companyId, String re, String password, CheckCorporateRegistryResponse checkCorporateRegistryResponse) {
        // The activity the request started from: the fragment may be detached by now.
        Intent intent = new Intent(activity, ConfirmCorporateRegistryDataActivity.class);

        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, checkCorporateRegistryResponse);
        // This screen always passes account type 1.
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, 1);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, companyId);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, re);

        if (password != null) {
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
        }

        activity.startActivity(intent);
    }

}
