/*
 * Checks Google Play services through GoogleApiAvailability and logs the status code whenever it
 * is not SUCCESS.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesUtils {

    /**
     * Reports whether Google Play services is available on the device.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any other code, such as missing or outdated services, is logged with its value and
        // reported as unavailable.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(GooglePlayServicesUtils.class.getSimpleName(), "Google Play services not available: " + resultCode);
            return false;
        }
        return true;
    }
}
