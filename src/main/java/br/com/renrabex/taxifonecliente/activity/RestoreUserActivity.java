/*
 * Rewrites the stored "account" LoginRequest from three typed fields: company id, RE and mobile.
 * It then clears the stored password, saves the request and closes.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

public class RestoreUserActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText companyEditText;
    private EditText reEditText;
    private EditText mobileEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore_user_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        companyEditText = findViewById(R.id.companyEditText);
        // The fields start prefilled with fixed sample values that the user can overwrite before
        // sending.
        companyEditText.setText("3");
        reEditText = findViewById(R.id.reEditText);
        reEditText.setText("1");
        mobileEditText = findViewById(R.id.mobileEditText);
        mobileEditText.setText("11900000000");

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                // With no stored account, a new request is created so the restore also works when
                // nothing was saved before.
                if (loginRequest == null) {
                    loginRequest = new LoginRequest();
                }
                loginRequest.setCompanyid(companyEditText.getText().toString());
                loginRequest.setRe(reEditText.getText().toString());
                loginRequest.setMobile(mobileEditText.getText().toString());
                // The password is cleared so the stored request no longer carries the previous
                // hash. SetPasswordActivity later writes a new one into this same stored object.
                loginRequest.setPassword(null);
                PreferencesUtils.setObject("account", loginRequest);
                Toast.makeText(RestoreUserActivity.this, "Usuário restaurado com sucesso.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
