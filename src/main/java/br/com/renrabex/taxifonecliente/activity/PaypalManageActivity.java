/*
 * Lets the user turn PayPal payments on or off; the stored billing agreement id decides which
 * panel is visible. Setup launches PaypalSetupActivity for a result, and the result handler shows
 * a confirmation that includes the first CPF digits when the result carries a CPF. Remove clears
 * the stored id after a confirmation dialog. alternateManageButtons reads Preferences each time it
 * runs, from onResume and after removal, so the panels follow the stored state, not fields of this
 * activity.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

/**
 * Activity responsavel por habilitar/desabilitar um usuario geral o PayPal para pagamentos.
 *
 */
public class PaypalManageActivity extends ConfigTrackingActivity {

    /**
     * Extra para informar o billing agreement id do paypal.
     */
    public static final String EXTRA_OUT_PAYPAL_BILLING_AGREEMENT_ID = "EXTRA_OUT_PAYPAL_BILLING_AGREEMENT_ID";

    /**
     * Request code setup paypal payments.
     */
    private static final int REQUEST_CODE_SETUP_PAYPAL_PAYMENTS = 0;

    private LinearLayout paypalSetupLinearLayout;
    private Button paypalSetupButton;

    private LinearLayout paypalRemoveLinearLayout;
    private Button paypalRemoveButton;

    private TextView userCpfTextView;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_manage_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);

        paypalSetupLinearLayout = findViewById(R.id.paypalSetupLayout);
        paypalSetupButton = findViewById(R.id.paypalSetupButton);
        // Started for a result so onActivityResult can recognise this request by
        // REQUEST_CODE_SETUP_PAYPAL_PAYMENTS.
        paypalSetupButton.setOnClickListener((v) -> {
            Intent intent = new Intent(this, PaypalSetupActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SETUP_PAYPAL_PAYMENTS);
        });

        paypalRemoveLinearLayout = findViewById(R.id.paypalDisableLayout);
        paypalRemoveButton = findViewById(R.id.paypalRemoveButton);
        paypalRemoveButton.setOnClickListener((v) -> {
            new AlertDialog.Builder(PaypalManageActivity.this).setTitle(R.string.attention).setMessage("Deseja realmente desabilitar pagamentos com Paypal?").setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Clearing the id is what switches the screen back to the setup panel when
                // alternateManageButtons runs right after.
                Preferences.paypal.setPaypalBillingAgreementId(null);
                alternateManageButtons();
                Toast.makeText(PaypalManageActivity.this, "Paypal desabilitado.", Toast.LENGTH_SHORT).show();
            }).setNegativeButton(android.R.string.cancel, null).show();
        });
        userCpfTextView = findViewById(R.id.userCpfTextView);
        // Stays hidden until alternateManageButtons finds both a billing agreement id and a CPF.
        userCpfTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from PaypalSetupActivity, so the panels match
        // the id currently stored in Preferences.
        alternateManageButtons();
    }

    private void alternateManageButtons() {
        // A null or empty agreement id means PayPal is off, so only the setup panel is shown.
        if (StringUtils.isNullOrEmpty(Preferences.paypal.getPaypalBillingAgreementId())) {
            paypalSetupLinearLayout.setVisibility(View.VISIBLE);
            paypalRemoveLinearLayout.setVisibility(View.GONE);
        } else {
            paypalSetupLinearLayout.setVisibility(View.GONE);
            paypalRemoveLinearLayout.setVisibility(View.VISIBLE);

            // The CPF hint appears only in the enabled state, and only when a CPF is stored.
            String cpf = Preferences.paypal.getPaypalUserCpf();
            if (StringUtils.isNullOrEmpty(cpf)) {
                userCpfTextView.setVisibility(View.GONE);
            } else {
                cpf = StringUtils.removeLeadingZeroes(cpf);
                // Takes up to the first 3 characters; a shorter CPF is shown whole.
                String firstCpfDigits = cpf.substring(0, cpf.length() < 3 ? cpf.length() : 3);
                userCpfTextView.setText("Você deverá utilizar os 3 primeiros dígitos do seu CPF na efetivação do pagamento dentro do táxi: " + firstCpfDigits);
                userCpfTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code, or a result other than RESULT_OK, is ignored here.
        if (requestCode == REQUEST_CODE_SETUP_PAYPAL_PAYMENTS && resultCode == RESULT_OK) {
            // Without the CPF extra a short toast is shown; with it, a dialog repeats the same
            // three-digit hint that alternateManageButtons shows.
            if (intent.getExtras().containsKey("EXTRA_OUT_PAYPAL_USER_CPF")) {
                String cpf = intent.getExtras().getString("EXTRA_OUT_PAYPAL_USER_CPF");
                cpf = StringUtils.removeLeadingZeroes(cpf);
                // Same cut as in alternateManageButtons: an 11-character value gives its first 3
                // characters, and a 2-character value is shown whole.
                String firstCpfDigits = cpf.substring(0, cpf.length() < 3 ? cpf.length() : 3);

                new AlertDialog.Builder(PaypalManageActivity.this)
                        .setTitle(R.string.attention)
                        .setMessage("PayPal configurado com sucesso!\n\n" + "Você deverá utilizar os 3 primeiros dígitos do seu CPF na efetivação do pagamento dentro do táxi: " + firstCpfDigits)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                Toast.makeText(PaypalManageActivity.this, "Paypal configurado com sucesso.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
