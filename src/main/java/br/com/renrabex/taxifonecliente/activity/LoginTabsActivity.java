package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.asyncTask.LoginAsyncTask;
import br.com.renrabex.taxifonecliente.fragment.CorporateSignupFragment;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.fragment.SignupFragment;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

/**
 * The sign-in screen: tabs for logging in (LoginFragment), signing up (SignupFragment, when the
 * config shows private accounts) and corporate sign-in (CorporateSignupFragment, when it shows
 * company accounts). The login itself runs through LoginAsyncTask.
 */
public class LoginTabsActivity extends AppCompatActivity {

    public static final String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";

    private final List<String> tabNames = new ArrayList<>();
    private TabLayout tabLayout;
    private BroadcastReceiver authenticationCompletedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_tabs_activity);
        setSupportActionBar(findViewById(R.id.actionbar_toolbar));

        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        tabLayout = findViewById(R.id.tabLayout);
        addTab("login", R.string.tab_login);
        if (config.showParticular()) {
            addTab("signup", R.string.registry_screen_title);
        }
        if (config.showEmpresa()) {
            addTab("corporate", R.string.tab_corporate);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tabNames.get(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (savedInstanceState == null) {
            showFragment("login");
        }

        if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(getIntent().getStringExtra(EXTRA_IN_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        // Sign-up and corporate confirmation open the map themselves and announce it
        authenticationCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(LoginFragment.AUTHENTICATION_COMPLETED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(authenticationCompletedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(authenticationCompletedReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(authenticationCompletedReceiver);
        super.onDestroy();
    }

    private void addTab(String name, int title) {
        tabNames.add(name);
        tabLayout.addTab(tabLayout.newTab().setText(title));
    }

    private void showFragment(String name) {
        Fragment fragment = name.equals("signup") ? SignupFragment.newInstance()
                : name.equals("corporate") ? CorporateSignupFragment.newInstance() : LoginFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, name).commit();
    }

    public void showTab(String name) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabNames.indexOf(name));
        if (tab != null) {
            tab.select();
        }
    }

    public void authenticate(String email, String passwordHash, String facebookUserId) {
        LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail(email);
        request.setPassword(passwordHash);
        request.setFacebookUserId(facebookUserId);
        new LoginAsyncTask(this).setRequest(request).execute();
    }

    /**
     * Reads the Facebook user's id, name and e-mail; a user the app server knows logs in, any other
     * goes to the sign-up screen with them.
     */
    public void checkFacebookLoginResultAndContinue(LoginResult loginResult) {
        new ProgressDialogAsyncTask<GenericResponse>(this) {
            private JSONObject user;

            @Override
            protected GenericResponse doInBackground() throws Exception {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), null);
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,email");
                request.setParameters(parameters);
                user = request.executeAndWait().getJSONObject();
                return TaxifoneServiceClientFactory.create().getFacebookUser(user.getString("id"));
            }

            @Override
            protected void onSuccess(GenericResponse response) {
                String id = user.optString("id");
                if (response.isStatusSuccess()) {
                    authenticate(user.optString("email"), "fb-" + id, id);
                } else {
                    new ApplicationNavigator(LoginTabsActivity.this)
                            .showSignupScreen(true, id, user.optString("name"), user.optString("email"));
                }
            }
        }.execute();
    }
}
