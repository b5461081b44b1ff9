/*
 * Drives a signup and account-edit form: it builds the view, fills it from stored preferences,
 * checks the input and sends a registry or update request through the login service. setUpLayout
 * must run first, because it loads the stored config that the gender and CPF checks and the
 * request builder read. A successful response is saved under the preference keys account,
 * account_type, account_status and pin. If the server returns a real PIN, the PIN panel is shown,
 * and validatePin compares the typed PIN locally before confirming it with the server. Completion
 * then broadcasts authentication and opens the map screen. Facebook login results are handed to
 * the hosting LoginTabsActivity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.hbb20.CountryCodePicker;

public class SignupFragment extends Fragment {
	private static final String TAG = SignupFragment.class.getSimpleName();

	public static final String EXTRA_IN_FACEBOOK_USER_ID = "EXTRA_IN_FACEBOOK_USER_ID";

	public static final String EXTRA_IN_USER_NAME = "EXTRA_IN_USER_NAME";

	public static final String EXTRA_IN_USER_EMAIL = "EXTRA_IN_USER_EMAIL";

	public static final String EXTRA_IN_IS_NEW_USER_REGISTRATION = "EXTRA_IN_IS_NEW_USER_REGISTRATION";

	/**
	 * createLoginRequest reads company id and RE only from textCompany and textRe; companyEditText
	 * and reEditText are filled just by restoreState, for corporate accounts.
	 */
	private EditText textCompany;
	private EditText companyEditText;
	private EditText textRe;
	private EditText reEditText;
	private EditText textCpf;
	private EditText textName;
	private EditText textEmail;
    /**
     * Registered with countryCodePicker as its carrier number field, so getFullNumber later joins
     * the selected country code with these digits.
     */
    private EditText mobilePosfixEditText;
	private EditText passwordEditText;
	private EditText passwordConfirmationEditText;
	private Switch passwordSwitch;

	private Button buttonValidatePin;
	private Button buttonValidatePinCancel;
	
	private EditText textPin;
	private Button buttonRegistry;
	
	private LinearLayout companyLayout;
	private TextView textResendPin;
	private LinearLayout pinLayout;
	private LinearLayout signupLayout;
	private LinearLayout genderLayout;
	private RadioButton maleRadioButton;
	private RadioButton femaleRadioButton;
	/**
	 * Loaded from preferences in setUpLayout and dereferenced directly there and in validateForm
	 * and createLoginRequest, so a stored config must exist before this fragment is shown.
	 */
	private ConfigResponse config;
	private ConfigTracker ongoingRequestTracker;
    private CountryCodePicker countryCodePicker;

    private CallbackManager facebookCallbackManager;
    private LoginButton facebookLoginButton;

    /**
     * When set, it lifts the password requirement for a new registration, is sent with the
     * registry request, and makes the stored password "fb-" followed by this id.
     */
    private String facebookUserId;

    /**
     * Identifica que esta fragment esta sendo usada em uma nova registracao
     */
    private Boolean isNewUserRegistration;

	public static SignupFragment newInstance() {
		return new SignupFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.signup_fragment, container, false);
        // Set before setUpLayout; every later branch in this fragment reads this flag.
        isNewUserRegistration = true;
		setUpLayout(rootView);
		// Prefills the email from the last stored account, if any.
		LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
		if (account != null) {
			textEmail.setText(account.getEmail());
		}


        boolean facebookLoginVisible;
        // New registration: company fields are hidden, and the Facebook button is shown only when
        // AuthenticationService reports Facebook enabled for the stored config.
        if (isNewUserRegistration) {
            View companyFieldsLayout = rootView.findViewById(R.id.companyFieldsLayout);
            companyFieldsLayout.setVisibility(View.GONE);

            facebookLoginButton = rootView.findViewById(R.id.facebookLoginButton);
            // Binding the button to this fragment makes the Facebook SDK's activity result arrive
            // at this fragment's onActivityResult.
            facebookLoginButton.setFragment(this);

            AuthenticationService authenticationService = new AuthenticationService();
            facebookLoginVisible = authenticationService.isFacebookEnabled(config);
            if (facebookLoginVisible)
                setupFacebookLogin();
            else
                facebookLoginButton.setVisibility(View.GONE);
        }
        else {
            // Editing an existing account: the form is filled from storage, and saving stays
            // disabled until one of the watched fields changes.
            restoreState();
            buttonRegistry.setEnabled(false);
            TextWatcher buttonRegistryWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit to name, email, password or confirmation enables saving; nothing
                    // here disables the button again.
                    buttonRegistry.setEnabled(true);
                }
            };
            textName.addTextChangedListener(buttonRegistryWatcher);
            textEmail.addTextChangedListener(buttonRegistryWatcher);

            int accountType = PreferencesUtils.getInt("account_type");
            // Corporate accounts cannot change mobile, name or email; personal accounts get the
            // company fields hidden instead.
            if (accountType == Constants.ACCOUNT_COMPANY) { // corporate
                mobilePosfixEditText.setEnabled(false);
                textName.setEnabled(false);
                textEmail.setEnabled(false);
            }
            else {
                View companyFieldsLayout = rootView.findViewById(R.id.companyFieldsLayout);
                companyFieldsLayout.setVisibility(View.GONE);
            }

            passwordEditText.addTextChangedListener(buttonRegistryWatcher);
            passwordConfirmationEditText.addTextChangedListener(buttonRegistryWatcher);

            buttonRegistry.setText(R.string.save);
        }

        // Adds auto-advance of focus for the phone and CPF fields in both modes.
        setTextwatchOnPhone();

		// In debuggable builds the form is prefilled with values that pass validateForm: matching
		// passwords, a well-formed email, a name, a mobile and a gender.
		if (TaxifoneClientApplication.isDebuggable())
            initFormWithDebugData();

		return rootView;
	}

    private void initFormWithDebugData() {
        passwordEditText.setText("1234");
        passwordConfirmationEditText.setText("1234");
        textEmail.setText("test.user@mail.example");
        textName.setText("Fulano de Tal");
        mobilePosfixEditText.setText("11900000000");
        maleRadioButton.setChecked(true);
    }

	/**
	 * A null transformation shows the text in plain form; a new PasswordTransformationMethod masks
	 * it again. The switch applies this only to passwordEditText, so the confirmation field stays
	 * masked.
	 */
	private void togglePass( boolean isChecked, EditText input ) {
		if( isChecked )
			input.setTransformationMethod(null);
		else
			input.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void setTextwatchOnPhone() {
		mobilePosfixEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				// With country code "55", typing the 13th character moves focus to the name. For
				// any code, reaching 15 characters does the same, because a "55" number of length
				// 15 fails the first test and falls to the else branch.
				if( countryCodePicker.getSelectedCountryCode().equals("55") && mobilePosfixEditText.getText().length() == 13) { //Brazil
					textName.requestFocus();
				} else if( mobilePosfixEditText.getText().length() == 15 ) {
					textName.requestFocus();
				}
			}
		});
		textCpf.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				// Reaching 11 CPF characters moves focus to the email field.
				if( textCpf.getText().length() == 11 ) { //Brazil
					textEmail.requestFocus();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tracking is started and stopped in pairs, only when editing an existing account.
		if (!this.isNewUserRegistration)
            startTrackingOngoingRequest();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!this.isNewUserRegistration)
            stopTrackingOngoingRequest();
	}

	private void setUpLayout(View v) {
        // Config is read first because the gender and CPF visibility below depend on it.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);
		signupLayout = v.findViewById(R.id.signupLayout);
		mobilePosfixEditText = v.findViewById(R.id.mobilePosfixEditText);

        countryCodePicker = v.findViewById(R.id.ccp);
        // Links the picker to the mobile field so getFullNumber returns code plus digits.
        countryCodePicker.registerCarrierNumberEditText(mobilePosfixEditText);

		textName = v.findViewById(R.id.text_name);
		genderLayout = v.findViewById(R.id.genderLayout);
		maleRadioButton = v.findViewById(R.id.maleRadioButton);
		femaleRadioButton = v.findViewById(R.id.femaleRadioButton);
		// When gender is not asked, validateForm and createLoginRequest also skip gender.
		if (!config.isAskGender()) {
			genderLayout.setVisibility(View.GONE);
		}

		textCpf = v.findViewById(R.id.text_cpf);
		if (config.showCpf()) {
			textCpf.setVisibility(View.VISIBLE);
		}
		else {
			textCpf.setVisibility(View.GONE);
		}

        textEmail = v.findViewById(R.id.text_email);
        companyLayout = v.findViewById(R.id.layout_company);
        textCompany = v.findViewById(R.id.text_company);
        companyEditText = v.findViewById(R.id.companyEditText);

        textRe = v.findViewById(R.id.text_re);
        reEditText = v.findViewById(R.id.reEditText);

        passwordEditText = v.findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = v.findViewById(R.id.passwordConfirmationEditText);
        passwordSwitch = v.findViewById(R.id.passwordSwitch);
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
			}
		});

        buttonRegistry = v.findViewById(R.id.btnRegistry);
        buttonRegistry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboard(getActivity());
				// The keyboard is hidden first; the request is sent only when every check in
				// validateForm passes.
				if (validateForm()) {
					doRegistry();
				}
			}
		});

        View userHasAccountButton = v.findViewById(R.id.userHasAccountButton);
        userHasAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginTabsActivity) getActivity()).showTab("login");
            }
        });

		View termsTextView = v.findViewById(R.id.termsTextView);
		termsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The terms page address depends on the build type, and the company_code string
                // resource is appended as the companyId query value.
                String url = TaxifoneClientApplication.isDebuggable() ? "https://203.0.113.2:8443/portal/termos/exibir?companyId=" : "https://portal.example/portal/termos/exibir?companyId=";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url+getResources().getString(R.string.company_code)));
                startActivity(i);
			}
		});

		pinLayout = v.findViewById(R.id.pinLayout);
		// Stays hidden until a registration returns a PIN or restoreState finds an unchecked
		// status.
		pinLayout.setVisibility(View.GONE);

		textPin = v.findViewById(R.id.text_pin_code);
		buttonValidatePin = v.findViewById(R.id.btnValidatePin);
		buttonValidatePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                UiUtils.hideKeyboard(getActivity());
                // A blank or whitespace-only PIN shows a dialog and sends nothing.
                if (!textPin.getText().toString().trim().equals(""))
                    validatePin();
                else
                    AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter), "OK");
            }

		});

		buttonValidatePinCancel = v.findViewById(R.id.btnValidatePinCancel);
		buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only swaps the panels back; the stored account_status is left unchanged.
				showSignupLayout();
			}
		});

		textResendPin = v.findViewById(R.id.link_to_resend_pin);
		textResendPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A PIN is requested again by resubmitting a request built from the current form.
				resendPin();
			}
		});
	}

	/**
	 * Fills the form from the stored account, then chooses which panel to show from
	 * account_status.
	 */
	private void restoreState() {
		LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
		int accountStatus = PreferencesUtils.getInt( "account_status" );
		if (account != null) {
			textCompany.setText(account.getCompanyid());
			textRe.setText(account.getRe());
			textCpf.setText(account.getCpf());
			textName.setText(account.getName());
			textEmail.setText(account.getEmail());

			int accountType = PreferencesUtils.getInt("account_type");
            if (accountType == Constants.ACCOUNT_COMPANY) { // corporate
                companyEditText.setText(account.getCompanyid());
                reEditText.setText(account.getRe());
            }

            String mobile = account.getMobile();
            if (mobile != null) {
                // A stored mobile starting with "55" loses that prefix, e.g. "5511987654321"
                // becomes "11987654321"; other numbers are shown unchanged.
                if (mobile.length() >= 3 && mobile.subSequence(0, 2).equals("55")) //Brazil
                    mobilePosfixEditText.setText(account.getMobile().subSequence(2, account.getMobile().length()));
                else
                    mobilePosfixEditText.setText(account.getMobile());
            }

			// PIN_CHECKED hides the PIN panel and shows the button, PIN_NOT_CHECKED opens the PIN
			// panel, and any other status keeps the setUpLayout state.
			if (accountStatus == Constants.STATUS_PIN_CHECKED) {
				showLoginForm();
			} else if (accountStatus == Constants.STATUS_PIN_NOT_CHECKED) {
				showPinLayout();
			}
		}
	}

	/**
	 * Checks run in a fixed order (mobile, name, gender when asked, email present, email format,
	 * password), and the first failure shows a dialog and returns false.
	 */
	private boolean validateForm() {
		if (mobilePosfixEditText.getText().toString().trim().equals("")) {
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.mobile_field_required), "OK");
			return false;
		}
		if (textName.getText().toString().trim().equals("")) {
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.name_field_required), "OK");
			return false;
		}

		if (config.isAskGender() && (!maleRadioButton.isChecked() && !femaleRadioButton.isChecked())) {
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.gender_field_required), "OK");
			return false;
		}

		String email = textEmail.getText().toString().trim();
		if (email.equals("")) {
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.email_field_required), "OK");
			return false;
		}

		// Format is checked against Android's Patterns.EMAIL_ADDRESS.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.attention)
				.setMessage(R.string.email_invalid)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return false;
		}

		// A password is required for a new registration without a Facebook id. Whenever one is
		// typed, the confirmation must match it exactly. So a Facebook signup with an empty
		// password passes, while "abcd" with confirmation "abce" fails; an edit with an empty
		// password skips both checks.
		if ((this.isNewUserRegistration && facebookUserId == null) || !passwordEditText.getText().toString().isEmpty()) {
            if (passwordEditText.getText().toString().isEmpty()) {
                AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.password_required), "OK");
                return false;
            } else if (!passwordConfirmationEditText.getText().toString().equals(passwordEditText.getText().toString())) {
                AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.password_confirmation_incorrect), "OK");
                return false;
            }
        }

		return true;
	}

	private LoginRequest createLoginRequest() {
		LoginRequest request = new LoginRequest();
        // The mobile is the picker's full number, country code included, not the raw field text.
        String mobile = countryCodePicker.getFullNumber();
        request.setCompanyid(textCompany.getText().toString());
        request.setRe(textRe.getText().toString());
        request.setCpf(textCpf.getText().toString());
        request.setMobile(mobile);
        request.setName(textName.getText().toString());

        // Gender is sent only when asked and one radio button is checked; otherwise it stays
        // unset.
        if (config.isAskGender()) {
            if (maleRadioButton.isChecked()) {
                request.setGender("male");
            } else if (femaleRadioButton.isChecked()) {
                request.setGender("female");
            }
        }

        request.setEmail(textEmail.getText().toString());
        // An empty password becomes null. Otherwise it is hashed with SHA-1 through StringUtils,
        // and a hash string longer than 20 characters, for example 40, is cut to its first 20 and
        // upper-cased; a shorter one is kept as returned.
        String password = passwordEditText.getText().toString();
        if (password.isEmpty())
            password = null;
        else {
            password = StringUtils.toSha1Hash(password);
            if (password.length() > 20) {
                password = password.substring(0, 20);
                password = password.toUpperCase();
            }
        }

        // Registry sends the hash as the password along with the Facebook id. Update sends the
        // hash as the new password and the stored account's password as the current one, so update
        // needs a stored account.
        if (this.isNewUserRegistration) {
            request.setAction("registry");
            request.setPassword(password);
            request.setFacebookUserId(facebookUserId);
        }
        else {
            request.setAction("update");
            request.setNewPassword(password);
            LoginRequest lastSuccessAccount = PreferencesUtils.getObject("account", LoginRequest.class);
            request.setPassword(lastSuccessAccount.getPassword());
        }

		return request;
	}

	private void doRegistry() {
		// A non-cancelable spinner blocks the form until the login callback dismisses it on either
		// outcome.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getResources().getString(R.string.signup_wait));
		dialog.setCancelable(false);
		dialog.show();

        // The callbacks use this captured activity instead of calling getActivity again.
        final Activity activity = getActivity();
        final LoginRequest loginRequest = createLoginRequest();

        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object result) {
                dialog.dismiss();
                LoginResponse loginResponse = (LoginResponse) result;
                // Only a status of "1" counts as success.
                boolean registrationSuccess = loginResponse.getStatus().equals("1");
                if (registrationSuccess) {
                    // Marked unchecked first; it becomes checked below only if no PIN is needed.
                    PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_NOT_CHECKED);

                    // The stored password becomes the new password hash when one was set, and then
                    // "fb-" plus the Facebook id when that id exists, so later update and PIN
                    // calls send it.
                    if (!StringUtils.isNullOrEmpty(loginRequest.getNewPassword()))
                        loginRequest.setPassword(loginRequest.getNewPassword());

                    if (!StringUtils.isNullOrEmpty(facebookUserId))
                        loginRequest.setPassword("fb-"+facebookUserId);

                    PreferencesUtils.setObject("account", loginRequest);
                    Preferences.user.setLoginResponse(loginResponse);
                    TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
                    Preferences.user.setLoginDoneOnce(true);

                    // 1 = corporate, 2 = personal; a personal account with a company id is stored as corporate
                    int accountType = loginResponse.isAccountTypeCorporate() ? Constants.ACCOUNT_COMPANY : Constants.ACCOUNT_PERSONAL;
                    // A personal response with a company id such as "42" is stored as corporate;
                    // with a null, empty or "0" company id it stays personal, and a corporate
                    // response stays corporate.
                    accountType = accountType != Constants.ACCOUNT_PERSONAL || StringUtils.isNullOrEmpty(loginResponse.getCompanyid()) || loginResponse.getCompanyid().equals("0") ? accountType : Constants.ACCOUNT_COMPANY;
                    PreferencesUtils.setInt("account_type", accountType);

                    PreferencesUtils.setString("pin", loginResponse.getPin());
                    // A PIN counts as real unless it is null, "", "0" or "0000". A real PIN opens
                    // the PIN panel; otherwise the status is marked checked, and a new
                    // registration goes straight to the map.
                    if (loginResponse.getPin() != null && !loginResponse.getPin().equals("") && !loginResponse.getPin().equals("0") && !loginResponse.getPin().equals("0000")) {
                        showPinLayout();
                    } else {
                        PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
                        if (isNewUserRegistration) {
                            activity.sendBroadcast(new Intent(LoginFragment.AUTHENTICATION_COMPLETED_ACTION));
                            new ApplicationNavigator(activity).showMapScreen();
                        }
                    }
                }
                else {
                    // The server's error text is placed into the signup_error format string.
                    AppUtils.showSimpleDialog(activity, getResources().getString(R.string.attention), String.format(getResources().getString(R.string.signup_error), loginResponse.getError()), "OK");
                }
            }

            @Override
            public void onFailure(String failure) {
                dialog.dismiss();
                AppUtils.showSimpleDialog(activity, getResources().getString(R.string.attention), getString(R.string.msg_service_unavailable), "OK");
            }
        });
    }

	/**
	 * The typed PIN, trimmed, is compared case-insensitively with the stored "pin". Only on a
	 * match is the server told, using the stored account's email and password; a mismatch shows a
	 * dialog and sends nothing.
	 */
	private void validatePin() {
		String accountPin = PreferencesUtils.getString("pin");
		if (accountPin.equalsIgnoreCase(textPin.getText().toString().trim())) {
			ProgressDialogAsyncTask<GenericResponse> pinValidated = new ProgressDialogAsyncTask<GenericResponse>(getActivity(), "Carregando...") {
				@Override
				protected GenericResponse doInBackground() {
					try {
						LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
						return TaxifoneServiceClientFactory.create().pinValidated(account.getEmail(), account.getPassword());
					} catch (Exception e) {
						// Exceptions are logged and become a null result, which onSuccess reports
						// as a failed validation.
						Log.e(TAG, "erro inesperado", e);
					}
					return null;
			   }

			   @Override
			   protected void onSuccess(GenericResponse response) {
				   // A null or unsuccessful response shows a toast and leaves account_status
				   // unchanged.
				   if (response == null || !response.isStatusSuccess()) {
					 Toast.makeText(getContext(), "Não foi possível validar PIN.", Toast.LENGTH_SHORT).show();
				   } else {
					 AppUtils.showToastLong(getActivity(), getResources().getString(R.string.pin_success));
					 PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
					 
					 // Only a new registration broadcasts completion and opens the map; an edit
					 // just records the checked status.
					 if (isNewUserRegistration) {
						 getActivity().sendBroadcast(new Intent(LoginFragment.AUTHENTICATION_COMPLETED_ACTION));
						 new ApplicationNavigator(getActivity()).showMapScreen();
					 }
				   }
			   }
			};
			
			pinValidated.execute();			
		} else {
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
		}
	}

	private void resendPin() {
        // No progress dialog is shown, and any result delivered to onSucess shows the new-PIN
        // toast without reading its status.
        LoginRequest request = createLoginRequest();
        TaxifoneServiceClientFactory.create().login(request, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object result) {
                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String failure) {
                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }

	/**
	 * Mostra tela/layout para colocar o PIN, ocultando a tela de registro.
	 */
	private void showPinLayout() {
		signupLayout.setVisibility(View.GONE);
		pinLayout.setVisibility(View.VISIBLE);
		textPin.requestFocus();
	}

	/**
	 * Volta para a tela do registro
	 */
	private void showSignupLayout(){
		signupLayout.setVisibility(View.VISIBLE);
		pinLayout.setVisibility(View.GONE);
	}

	/**
	 * Oculta o layout do PIN e mostra o botao de registro.
	 */
	private void showLoginForm() {
		pinLayout.setVisibility(View.GONE);
		buttonRegistry.setVisibility(View.VISIBLE);
	}

    private void setupFacebookLogin() {
        // The callback manager created here is what onActivityResult forwards results to; only the
        // email read permission is requested.
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ((LoginTabsActivity)getActivity()).checkFacebookLoginResultAndContinue(loginResult);
            }

            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "erro inesperado", error);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the activity result so the Facebook SDK can complete the login and call the
        // registered callback.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Does nothing.
	 */
	public void startTrackingOngoingRequest() {
    }

	/**
	 * Does nothing.
	 */
	public void stopTrackingOngoingRequest() {
    }

}
