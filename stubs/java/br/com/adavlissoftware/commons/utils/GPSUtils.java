package br.com.adavlissoftware.commons.utils;

import android.location.Location;

/**
 * Stand-in for the GPS helper of the outside "adavlissoftware commons" library, which no registry
 * serves: only the member the app calls, written from its caller.
 */
public class GPSUtils {

    private static final long SIGNIFICANT_AGE_MILLIS = 2 * 60 * 1000;

    private static final float SIGNIFICANT_ACCURACY_LOSS_METERS = 200;

    /**
     * Whether location is a better fix than currentBest: any fix beats none, a much newer one
     * beats an old one, otherwise the more accurate, or the newer when not much less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (location == null) {
            return false;
        }
        if (currentBest == null) {
            return true;
        }
        long age = location.getTime() - currentBest.getTime();
        if (age > SIGNIFICANT_AGE_MILLIS) {
            return true;
        }
        if (age < -SIGNIFICANT_AGE_MILLIS) {
            return false;
        }
        float accuracyLoss = location.getAccuracy() - currentBest.getAccuracy();
        if (accuracyLoss < 0) {
            return true;
        }
        return age > 0 && accuracyLoss <= SIGNIFICANT_ACCURACY_LOSS_METERS;
    }
}
