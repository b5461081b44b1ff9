/*
 * Final step of a user migration: takes the user record passed in by the previous screen, asks for
 * a new password and sends a "migrate" login request built from that record plus a hash of the
 * password. onCreate reads the record from the intent extra. The Next button checks the password
 * length and starts SetUserPasswordAsyncTask, which makes the network call and saves the
 * registration data. The task then either opens the map screen or shows a toast.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GetUserResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class MigrateUserPasswordActivity extends AppCompatActivity {

    private static final String TAG = "MigrateUserPasswordActivity";

    /**
     * Intent extra key for the serialized GetUserResponse; it is prefixed with the class name so
     * it is unlikely to clash with other extras.
     */
    public static String EXTRA_GET_USER_RESPONSE = MigrateUserPasswordActivity.class.getName() + ".EXTRA_GET_USER_RESPONSE";

    private Toolbar toolbar;

    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordEditText;
    private Button nextButton;

    private GetUserResponse getUserResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migrate_user_password_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        passwordTextInputLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        nextButton = findViewById(R.id.nextButton);

        // The record supplies mobile, email and name for the migrate request; getSerializableExtra
        // gives null when the extra was not put on the intent.
        getUserResponse = (GetUserResponse) getIntent().getSerializableExtra(EXTRA_GET_USER_RESPONSE);

        nextButton.setOnClickListener(this::nextButtonOnClick);
    }

    private void nextButtonOnClick(View view) {
        String password = passwordEditText.getText().toString();
        // Only the length is checked: three characters or fewer shows the error, so "abc" fails
        // and "abcd" passes.
        if (password.length() < 4) {
            passwordTextInputLayout.setError(getString(R.string.user_migrate_password_invalid));
        } else {
            // Clears any earlier error before the request starts.
            passwordTextInputLayout.setError(null);
            new SetUserPasswordAsyncTask(this, getUserResponse, password).execute();
        }
    }

    /**
     * The class is static, so it holds no implicit reference to the activity; the activity goes to
     * ProgressDialogAsyncTask and is used as activity in onSuccess.
     */
    private static class SetUserPasswordAsyncTask extends ProgressDialogAsyncTask<LoginResponse> {

        private GetUserResponse getUserResponse;
        private String password;

        public SetUserPasswordAsyncTask(Activity activity, GetUserResponse getUserResponse, String password) {
            super(activity);
            this.getUserResponse = getUserResponse;
            this.password = password;
        }

        @Override
        protected LoginResponse doInBackground() {
            try {
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setAction("migrate");
                loginRequest.setMobile(getUserResponse.getMobile());
                loginRequest.setEmail(getUserResponse.getEmail());
                loginRequest.setName(getUserResponse.getName());
                // Only the value from AuthenticationService.createPasswordHash goes into the
                // request; the plain password is not set on it.
                loginRequest.setNewPassword(AuthenticationService.createPasswordHash(password));

                LoginResponse loginResponse = TaxifoneServiceClientFactory.create().loginSync(loginRequest);
                // This call runs whatever status the response carries, before onSuccess decides
                // between success and error.
                AuthenticationService.saveRegistrationUserData(loginRequest, loginResponse, null);
                return loginResponse;
            } catch (Exception ex) {
                Log.d(TAG, "erro inesperado", ex);
                return null;
            }
        }

        @Override
        protected void onSuccess(LoginResponse response) {
            if (response == null) {
                Toast.makeText(activity, activity.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            } else if (response.isStatusSuccess()) {
                // The password screen is finished before the map opens, so it is no longer in the
                // back stack.
                activity.finish();
                new ApplicationNavigator(activity).showMapScreen();
            } else {
                Toast.makeText(activity, response.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
