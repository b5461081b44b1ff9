/*
 * Keeps the saved login account and session flags in step with login and logout. logout clears the
 * stored password (and, for Facebook accounts, also the company id and re), ends any Facebook SDK
 * session and marks the session as logged out. saveRegistrationUserData runs after a login: it
 * stores the request and response, then derives the account type and PIN status into preferences.
 * The other helpers read the stored account, the Facebook token and config flags, or hash a
 * password.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;

import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class AuthenticationService {

    public void authenticate(String user, String password) {
    }

    public void logout(Context context) {
        // Needs an account already saved under "account", because the result is used without a
        // null check.
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        loginRequest.setPassword(null);

        // Facebook accounts also lose company id and re, while password accounts keep them so only
        // the password must be typed again.
        if(!StringUtils.isNullOrEmpty(loginRequest.getFacebookUserId())) {
            loginRequest.setCompanyid(null);
            loginRequest.setRe(null);
        }

        // The entry is written back, not removed, so thereAreUserAndPasswordSaved turns false
        // after logout.
        PreferencesUtils.setObject("account", loginRequest);

        logoutFromFacebook(context);

        TaxifoneClientApplication.setLoginDoneInCurrentSession(false);
    }

    public void logoutFromFacebook(Context context) {
        // Facebook logout is tried only when the app id resource is non-empty, meaning the
        // Facebook SDK is set up for this build.
        String facebookAppId = context.getResources().getString(R.string.facebook_app_id);
        if(!StringUtils.isNullOrEmpty(facebookAppId)) {
            if(isLoggedWithFacebook()) {
                LoginManager.getInstance().logOut();
            }
        }
    }

    public boolean isLoggedWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // True whenever the SDK holds a current token.
        return accessToken != null;
    }

    public boolean thereAreUserAndPasswordSaved() {
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        return account != null && !StringUtils.isNullOrEmpty(account.getPassword());
    }

    /**
     * All three flags must be true, the server config's particular and Facebook flags and the
     * application-level switch.
     */
    public boolean isFacebookEnabled(ConfigResponse configResponse) {
        return configResponse.showParticular() && configResponse.showFacebook() &&
                TaxifoneClientApplication.isFacebookEnabled();
    }

    public static boolean shallMigrateUser(Context context) {
        return context.getResources().getBoolean(R.bool.user_migrate);
    }

    /**
     * Requires a non-null password. An empty password gives "", and any other is SHA-1 hashed and
     * cut to its first 20 characters in upper case. A hash of 20 characters or fewer is returned
     * as is, without upper-casing.
     */
    public static String createPasswordHash(String password) {
        String passwordHash = "";
        if(!password.isEmpty()) {
            passwordHash = StringUtils.toSha1Hash(password);

            if(passwordHash.length() > 20) {
                passwordHash = passwordHash.substring(0, 20).toUpperCase();
            }
        }
        return passwordHash;
    }

    /**
     * The stored password is chosen in order: a non-empty new password replaces it, then a
     * Facebook id replaces both, e.g. facebookUserId "123" stores "fb-123". Returns the same
     * account status it saves.
     */
    public static int saveRegistrationUserData(LoginRequest loginRequest, LoginResponse loginResponse, String facebookUserId) {
        if(!StringUtils.isNullOrEmpty(loginRequest.getNewPassword())) {
            loginRequest.setPassword(loginRequest.getNewPassword());
        }
        if(!StringUtils.isNullOrEmpty(facebookUserId)) {
            loginRequest.setPassword("fb-" + facebookUserId);
        }

        PreferencesUtils.setObject("account", loginRequest);
        Preferences.user.setLoginResponse(loginResponse);

        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
        Preferences.user.setLoginDoneOnce(true);

        // 1 = corporativa, 2 = particular
        int accountType = loginResponse.isAccountTypeCorporate() ? Constants.ACCOUNT_COMPANY : Constants.ACCOUNT_PERSONAL;
        // A personal account whose company id is set and not "0" is promoted, e.g. companyid "57"
        // gives ACCOUNT_COMPANY.
        if(accountType == Constants.ACCOUNT_PERSONAL) {
            if (!StringUtils.isNullOrEmpty(loginResponse.getCompanyid()) && !loginResponse.getCompanyid().equals("0")) {
                accountType = Constants.ACCOUNT_COMPANY;
            }
        }
        PreferencesUtils.setInt("account_type", accountType);

        // The PIN is saved exactly as received, even null.
        PreferencesUtils.setString("pin", loginResponse.getPin());

        // 1 = habilitada, 2 = sem pin válido
        int accountStatus = Constants.STATUS_PIN_NOT_CHECKED;
        // Only null, "", "0" or "0000" counts as STATUS_PIN_CHECKED; any other PIN, e.g. "4821",
        // leaves STATUS_PIN_NOT_CHECKED.
        if (loginResponse.getPin() == null || loginResponse.getPin().equals("") || loginResponse.getPin().equals("0") || loginResponse.getPin().equals("0000"))
            accountStatus = Constants.STATUS_PIN_CHECKED;
        PreferencesUtils.setInt("account_status", accountStatus);
        return accountStatus;
    }
}
