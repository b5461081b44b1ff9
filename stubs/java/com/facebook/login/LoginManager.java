package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's sign-in manager (see com.facebook.FacebookSdk): signs in the
 * stand-in's one user and signs out.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public LoginResult logIn() {
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getUserId());
        AccessToken.setCurrentAccessToken(token);
        return new LoginResult(token);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
