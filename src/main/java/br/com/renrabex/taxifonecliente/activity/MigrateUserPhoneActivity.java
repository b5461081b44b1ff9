/*
 * First step of a user migration: reads a mobile number, looks the user up on the server and, once
 * the user confirms the returned name and email, opens MigrateUserPasswordActivity with that
 * record. The Next button strips formatting and checks the length before it starts
 * GetUserAsyncTask; Skip just closes the screen. The lookup result is passed to the next screen as
 * a serializable intent extra, with the typed number stored in it first.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GetUserResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class MigrateUserPhoneActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private TextInputLayout cellTextInputLayout;
    private TextInputEditText cellEditText;
    private Button nextButton, skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migrate_user_phone_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        cellTextInputLayout = findViewById(R.id.cellTextInputLayout);
        cellEditText = findViewById(R.id.cellEditText);
        nextButton = findViewById(R.id.nextButton);
        skipButton = findViewById(R.id.skipButton);

        // Formats the digits as the user types; nextButtonOnClick strips the added punctuation
        // again.
        cellEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        nextButton.setOnClickListener(this::nextButtonOnClick);
        skipButton.setOnClickListener(v -> finish());
    }

    private void nextButtonOnClick(View view) {
        // Keeps digits only, so "(11) 91234-5678" becomes "11912345678", which has 11 digits and
        // passes the check below; anything shorter shows the error.
        String cell = cellEditText.getText().toString().replaceAll("\\D", "");
        if (cell.length() < 11) {
            cellTextInputLayout.setError(getString(R.string.user_migrate_cell_phone_error));
        } else {
            cellTextInputLayout.setError(null);
            new GetUserAsyncTask(this, cell).execute();
        }
    }


    private static class GetUserAsyncTask extends ProgressDialogAsyncTask<GetUserResponse> {

        private String cell;

        public GetUserAsyncTask(Activity activity, String cell) {
            super(activity);
            this.cell = cell;
        }

        @Override
        protected GetUserResponse doInBackground() throws Exception {
            // Exceptions are declared here, not caught, so ProgressDialogAsyncTask decides how
            // they are handled.
            return TaxifoneServiceClientFactory.create().getUser(cell);
        }

        @Override
        protected void onSuccess(GetUserResponse response) {
            if (response.isStatusSuccess()) {
                // The dialog cannot be cancelled, so the user must answer yes or no.
                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage(activity.getString(R.string.user_migrate_confirm_data, response.getName(), response.getEmail()))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // Stores the typed number in the record so MigrateUserPasswordActivity
                            // sends it as the mobile in the migrate request.
                            response.setMobile(cell);
                            Intent intent = new Intent(activity, MigrateUserPasswordActivity.class);
                            intent.putExtra(MigrateUserPasswordActivity.EXTRA_GET_USER_RESPONSE, response);
                            activity.startActivity(intent);
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            // Answering no only shows a message; this screen stays open so the
                            // user can enter another number.
                            Toast.makeText(activity, R.string.user_migrate_user_data_incorrect, Toast.LENGTH_SHORT).show();
                        })
                        .show();
            } else {
                Toast.makeText(activity, response.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
