/*
 * Builds the email and password login screen, checks what the user typed and hands the
 * credentials, already hashed, to the hosting LoginTabsActivity. Saved preferences shape the
 * screen: the stored account fills in the email field, and the stored config decides whether the
 * create-account and Facebook buttons are shown. When Facebook login is enabled, its button
 * reports through a callback manager that must be fed this fragment's activity results, and a
 * successful login is passed on to the host. Several handlers cast getActivity() to
 * LoginTabsActivity, so the fragment has to live inside that activity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ForgotPasswordActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MigrateUserPhoneActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginFragment extends Fragment {

	public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";

	private static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Created only in setupFacebookLogin; onActivityResult forwards results to it so the Facebook
	 * button's callback fires.
	 */
	private CallbackManager facebookCallbackManager;

	private EditText emailEditText;

	private EditText passwordEditText;

	private Switch passwordSwitch;

	private LoginButton facebookLoginButton;

	private Button migrateUserButton;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_fragment, container, false);

		emailEditText = view.findViewById(R.id.emailEditText);

		// Fills in the email from the object saved under "account"; when nothing is saved, the
		// field stays empty.
		LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
		if (account != null) {
			emailEditText.setText(account.getEmail());
		}

		passwordEditText = view.findViewById(R.id.passwordEditText);

		passwordSwitch = view.findViewById(R.id.passwordSwitch);
		// Checked shows the password as plain text, unchecked masks it again.
		passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				togglePass(isChecked, passwordEditText);
			}
		});

		// The same config is also used below to decide whether the Facebook button is shown.
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		if (!config.showParticular()) {
			view.findViewById(R.id.createAccountButton).setVisibility(View.GONE);
		}

		// Captured once so the forgot-password click handler can start its activity from it.
		Activity activity = getActivity();

        view.findViewById(R.id.authenticateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				authenticate();
            }
        });

        view.findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent = new Intent(activity, ForgotPasswordActivity.class);
				activity.startActivity(intent);
            }
        });

        // Switches the host's tabs to "signup" instead of starting a new activity.
        view.findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				((LoginTabsActivity) getActivity()).showTab("signup");
            }
        });

		facebookLoginButton = view.findViewById(R.id.facebookLoginButton);
		// Binding the button to this fragment makes the Facebook login result arrive through this
		// fragment's onActivityResult.
		facebookLoginButton.setFragment(this);

		if (new AuthenticationService().isFacebookEnabled(config)) {
			setupFacebookLogin();
		} else {
			facebookLoginButton.setVisibility(View.GONE);
		}

		migrateUserButton = view.findViewById(R.id.migrateUserButton);
        migrateUserButton.setOnClickListener(v -> {
			startActivity(new Intent(getContext(), MigrateUserPhoneActivity.class));
        });

        // The migrate-user button stays visible only in debuggable builds.
        if (!TaxifoneClientApplication.isDebuggable()) {
        	migrateUserButton.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * A null transformation method shows the raw characters, while PasswordTransformationMethod
	 * masks them.
	 */
	private void togglePass(boolean isChecked, EditText editText) {
		if (isChecked) {
			editText.setTransformationMethod(null);
		} else {
			editText.setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		AuthenticationService authenticationService = new AuthenticationService();

		// When no user and password are saved, the service's Facebook logout is called each time
		// the fragment starts.
		if (!authenticationService.thereAreUserAndPasswordSaved()) {
			authenticationService.logoutFromFacebook(getActivity());
		}
	}

	/**
	 * Checks run in order: email present, email format, then password present. The first failure
	 * shows an OK dialog and returns, so at most one message appears per attempt.
	 */
	private void authenticate() {
		UiUtils.hideKeyboard(getActivity());

		String email = emailEditText.getText().toString();

		if (email.isEmpty()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.attention)
					.setMessage(R.string.email_required)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.attention)
					.setMessage(R.string.email_invalid)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			return;
		}

		String password = passwordEditText.getText().toString();
		if (password.isEmpty()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.attention)
					.setMessage(R.string.password_required)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			return;
		}

		// Only the hash reaches the host, never the typed password.
		password = StringUtils.toSha1Hash(password);

		// A hash string longer than 20 characters is cut to its first 20 and upper-cased; for
		// example, a 40-character hash becomes 20 upper-case characters. A hash of 20 or fewer
		// characters is sent unchanged, case included.
		if (password.length() > 20) {
			password = password.substring(0, 20).toUpperCase();
		}

		((LoginTabsActivity) getActivity()).authenticate(email, password, null);
	}

	private void setupFacebookLogin() {
		facebookCallbackManager = CallbackManager.Factory.create();

		// Only the email permission is requested.
		facebookLoginButton.setReadPermissions("email");
		// On success the login result is handed to the host activity for checking, a cancel does
		// nothing, and an error is only logged.
		facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				((LoginTabsActivity) getActivity()).checkFacebookLoginResultAndContinue(loginResult);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
				Log.e(TAG, "erro inesperado", exception);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, the callback registered in setupFacebookLogin would not receive
		// the login result.
		facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
