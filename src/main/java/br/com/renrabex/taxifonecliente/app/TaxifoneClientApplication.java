/*
 * Holds process-wide state in static fields. onCreate sets the static instance, then initializes
 * the preferences and the Room database before any activity or service is created. The static
 * helpers (context, version, debuggable flag, Facebook check) depend on that instance. The
 * remaining flags and counters live only in memory, are shared by every screen and start over when
 * the process restarts.
 */
package br.com.renrabex.taxifonecliente.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.util.EnvironmentUtil;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

public class TaxifoneClientApplication extends Application {

    private static TaxifoneClientApplication instance;
    /**
     * A boxed Boolean so that null can mean "not computed yet". isDebuggable fills it on first use
     * and reuses it after that.
     */
    private static Boolean debuggable;
    private static boolean loginDoneInCurrentSession;
    private static String currentState;
    public static boolean splashScreenActivityShown;

    /**
     * Counters and flags of the running app, sent to the server by the config tracker.
     */
    public static class State {
        public static long placeAutocompleteCalls;
        public static long geocodeWithKeyCalls;
        public static long geocodeWithoutKeyCalls;
        public static long foursquareVenuesSearchCalls;

        public static class NewRequest {
            public static boolean cleanData;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Preferences are initialized first and the database second. The instance is assigned
        // before both so getContext already works while they run.
        PreferencesUtils.initialize(this);
        MainDB.initialize(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getVersionNameWithoutDots() {
        try {
            // The dots are removed from versionName. For example, "2.10.3" becomes "2103".
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, an empty string is returned instead of a version.
            return "";
        }
    }

    public static Boolean isDebuggable() {
        if (debuggable == null) {
            debuggable = EnvironmentUtil.isDebuggable(instance);
        }
        return debuggable;
    }

    public static boolean isFacebookEnabled() {
        // Facebook counts as enabled only when the facebook_app_id string resource is not empty.
        return !instance.getString(R.string.facebook_app_id).isEmpty();
    }

    public static boolean getLoginDoneInCurrentSession() {
        return loginDoneInCurrentSession;
    }

    public static void setLoginDoneInCurrentSession(boolean done) {
        loginDoneInCurrentSession = done;
    }

    public static String getCurrentState() {
        return currentState;
    }

    public static void setCurrentState(String state) {
        currentState = state;
    }
}
