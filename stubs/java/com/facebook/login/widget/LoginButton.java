package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's sign-in button (see com.facebook.FacebookSdk): a tap signs in the
 * stand-in's user and hands the result to the registered callback, or signs out when signed in.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Facebook");
        }
        setOnClickListener(v -> {
            if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            } else if (callback != null) {
                callback.onSuccess(LoginManager.getInstance().logIn());
            }
        });
    }

    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
