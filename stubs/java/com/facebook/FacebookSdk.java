package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: it signs in one user,
 * whose id, name and e-mail are the stand-in's settings, the Java system properties
 * facebook.user.id, facebook.user.name and facebook.user.email (defaults below).
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static String getUserId() {
        return System.getProperty("facebook.user.id", "1000001");
    }

    public static String getUserName() {
        return System.getProperty("facebook.user.name", "Facebook User");
    }

    public static String getUserEmail() {
        return System.getProperty("facebook.user.email", "facebook.user@example.com");
    }
}
