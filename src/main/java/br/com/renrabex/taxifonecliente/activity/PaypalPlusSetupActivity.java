/*
 * Collects card-holder details for PayPal Plus card setup and hands them to the cards screen. On
 * creation, alternateStateAndShowData prefills name, email and phone from the stored login
 * response. It then shows one of two layouts: a setup layout when no cards are remembered, or a
 * change layout that may also show a balance. The continue button packs the fields into a
 * PaypalPlusUserData extra and starts PaypalPlusCardsActivity for a result. An OK result from that
 * screen makes this one finish with OK as well.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class PaypalPlusSetupActivity extends ConfigTrackingActivity {

    private static final String TAG = PaypalPlusSetupActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult to recognise the return from the cards screen; no other request
     * code is started here.
     */
    private static final int REQUEST_CODE_MANAGE_CARDS = 0;

    private Toolbar toolbar;
    /**
     * The setup and change layouts are shown one at a time: every path that touches them sets one
     * VISIBLE and the other GONE.
     */
    private LinearLayout setupCardsLayout;
    private LinearLayout changeCardsLayout;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText cpfEditText;
    private EditText emailEditText;
    private EditText phoneNumberEditText;
    private TextView balanceTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.paypal_plus_setup_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        // Enables the up arrow, which onOptionsItemSelected turns into a plain finish with no
        // result set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupCardsLayout = findViewById(R.id.setupCardsLayout);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        cpfEditText = findViewById(R.id.cpfEditText);
        emailEditText = findViewById(R.id.emailEditText);
        phoneNumberEditText = findViewById(R.id.phoneNumberEditText);
        changeCardsLayout = findViewById(R.id.changeCardsLayout);
        balanceTextView = findViewById(R.id.balanceTextView);

        Button continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaypalPlusSetupActivity.this, PaypalPlusCardsActivity.class);
                PaypalPlusUserData userData = new PaypalPlusUserData();
                userData.firstName = firstNameEditText.getText().toString();
                userData.lastName = lastNameEditText.getText().toString();
                // An empty CPF field leaves userData.cpf unset. Any other input is left-padded
                // with "0" to 11 characters, so a 10-digit entry like 1234567890 becomes
                // 01234567890.
                String cpf = cpfEditText.getText().toString();
                if (!cpf.isEmpty()) {
                    userData.cpf = StringUtils.padLeft(cpf, 11, "0");
                }
                userData.email = emailEditText.getText().toString();
                userData.phone = phoneNumberEditText.getText().toString();
                // The user data travels as an intent extra under this literal key. The receiving
                // screen must read the same string.
                intent.putExtra("EXTRA_IN_PAYPAL_PLUS_USER_DATA", userData);

                // Started for a result so onActivityResult can close this screen once the cards
                // are handled successfully.
                startActivityForResult(intent, REQUEST_CODE_MANAGE_CARDS);
            }
        });

        Button newButton = findViewById(R.id.newButton);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the setup layout and raises the charge notice again, even when cards are
                // already remembered.
                showSetupCardsLayout(true);
            }
        });

        // Passing true means that, when no cards are remembered, the charge notice appears as soon
        // as the screen opens.
        alternateStateAndShowData(true);
    }

    private void alternateStateAndShowData(boolean confirm) {
        Preferences.paypal.getPaypalPlusUserData();
        LoginResponse account = Preferences.user.getLoginResponse();
        String fullName = account.getName();
        String firstName = fullName;
        String lastName = "";
        // The last space-separated word becomes the last name and everything before it the first
        // name. For example, "Ana Maria Souza" gives first "Ana Maria" and last "Souza". A single
        // word such as "Ana", or "Ana " with a trailing space (split drops trailing empties),
        // stays whole as the first name with an empty last name.
        String[] fullNamePieces = fullName.split(" ");
        if (fullNamePieces.length > 1) {
            lastName = fullName.substring(fullName.lastIndexOf(" ") + 1);
            firstName = fullName.substring(0, fullName.lastIndexOf(' '));
        }
        firstNameEditText.setText(firstName);
        lastNameEditText.setText(lastName);
        emailEditText.setText(account.getEmail());
        phoneNumberEditText.setText(account.getMobile());
        // Debuggable builds prefill the CPF field with a fixed value so the flow can be tested
        // without typing one.
        if (TaxifoneClientApplication.isDebuggable()) {
            cpfEditText.setText("12345678909");
        }

        // Whether remembered cards exist decides the layout. A null or empty value sends the user
        // to setup, and confirm decides whether the charge notice appears.
        if (StringUtils.isNullOrEmpty(account.getPaypalPlusRememberedCards())) {
            showSetupCardsLayout(confirm);
        } else {
            // Balance stays null when the field is empty or fails to parse, and either case hides
            // the balance text.
            Double balance = null;
            try {
                if (!StringUtils.isNullOrEmpty(account.getPaypalPlusBalance())) {
                    balance = Double.parseDouble(account.getPaypalPlusBalance());
                }
            } catch (Exception ex) {
                // an unparseable balance is treated as no balance
            }
            if (balance == null) {
                balanceTextView.setVisibility(View.GONE);
            } else {
                balanceTextView.setVisibility(View.VISIBLE);
                // Formatted with two decimals in the default locale, so a balance of 12.5 shows as
                // 12.50 or 12,50 depending on the device.
                balanceTextView.setText(String.format("Você possui um saldo de R$%.2f, que será abatido no seu próximo pedido.", balance));
            }
            setupCardsLayout.setVisibility(View.GONE);
            changeCardsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showSetupCardsLayout(boolean confirm) {
        setupCardsLayout.setVisibility(View.VISIBLE);
        changeCardsLayout.setVisibility(View.GONE);

        // Agreeing to the R$5,00 charge opens a second, informational dialog about the holder
        // data. Declining closes the whole screen.
        if (confirm) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage("Será cobrado R$5,00 para validação do cartão. Esse valor será descontado ao final da primeira corrida. Deseja continuar?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(PaypalPlusSetupActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage("Insira os dados do titular do cartão. Esses dados são necessários para validação junto a operadora do cartão. Nenhum dado dos cartões será armazenado neste dispositivo ou nos nossos servidores.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK return is propagated, and it closes this screen. A cancelled return leaves
        // the form open for another try.
        if (requestCode == REQUEST_CODE_MANAGE_CARDS) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
