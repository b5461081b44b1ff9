/*
 * Reverse-geocodes one coordinate pair on a background thread while the ProgressDialogAsyncTask
 * base shows its progress dialog, and hands the first matching Address to an optional callback.
 * Latitude and longitude must be set through the chained setters before execution; otherwise both
 * stay 0.0. Any geocoder failure is logged and yields a null result.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.Activity;
import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

import java.util.List;
import java.util.function.Consumer;

public class ReverseGeocodeProgressDialogTask extends ProgressDialogAsyncTask<Address> {

    private final static String TAG = ReverseGeocodeAndShowAddressTask.class.getSimpleName();
    private double latitude;
    private double longitude;
    private Consumer<Address> onCompleteCallback;

    public ReverseGeocodeProgressDialogTask(Activity activity,
                                            String progressDialogMessage) {
        super(activity, progressDialogMessage);
    }

    public ReverseGeocodeProgressDialogTask setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public ReverseGeocodeProgressDialogTask setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public ReverseGeocodeProgressDialogTask setOnCompleteCallback(Consumer<Address> onCompleteCallback) {
        this.onCompleteCallback = onCompleteCallback;
        return this;
    }

    @Override
    protected Address doInBackground() {
        try {
            // An empty list yields null, and a null list throws inside the try, is caught and
            // logged, and also yields null.
            List<Address> addressList = TaxifoneGeocoder.create(null, activity).findFromLocation(latitude, longitude);
            if (!addressList.isEmpty()) {
                return addressList.get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    @Override
    protected void onSuccess(Address address) {
        // The base class handling runs first, then the optional callback receives the same
        // address.
        super.onSuccess(address);
        if (onCompleteCallback != null) {
            onCompleteCallback.accept(address);
        }
    }
}
