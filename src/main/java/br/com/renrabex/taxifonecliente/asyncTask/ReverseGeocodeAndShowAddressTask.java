/*
 * Turns a map point into an Address and, if the result is valid, makes it the map's origin. A
 * saved favorite or recent address with matching coordinates is preferred. Otherwise the
 * geocoder's first result is used, pinned to the exact point and overlaid with the non-empty name
 * and street fields of baseAddress. Lookup runs in doInBackground; validation and the map update
 * happen in onPostExecute.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.Activity;
import android.location.Address;
import android.os.AsyncTask;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class ReverseGeocodeAndShowAddressTask extends AsyncTask<LatLng, Void, Address> {

    private Activity activity;
    private MapFragment mapFragment;
    private Address baseAddress;

    public ReverseGeocodeAndShowAddressTask(Activity activity, MapFragment mapFragment, Address baseAddress) {
        this.activity = activity;
        this.mapFragment = mapFragment;
        this.baseAddress = baseAddress;
    }

    @Override
    protected Address doInBackground(LatLng... params) {
        // Only the first point passed to execute is used.
        final LatLng latLng = params[0];
        // blockingGet waits on the worker thread for the saved addresses before any geocoding is
        // tried.
        List<TaxifoneAddress> favoritesAndRecent = new TaxifoneAddressService().findFavoritesAndRecent(true)
                .blockingGet();
        if (favoritesAndRecent != null) {
            Optional<TaxifoneAddress> found = Stream.of(favoritesAndRecent).filter(a -> {
                // The first saved address whose coordinates match is returned unchanged, and the
                // geocoder is skipped.
                return AddressService.isSameLatLng(latLng, a.getLatLng());
            }).findFirst();
            if (found.isPresent()) {
                return AddressService.toAndroidAddress(found.get());
            }
        }
        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, TaxifoneClientApplication.getContext());
        List<Address> fromLocation = geocoder.findFromLocation(latLng.latitude, latLng.longitude);
        if (fromLocation != null && !fromLocation.isEmpty()) {
            Address address = fromLocation.get(0);
            // The geocoded coordinates are replaced by the requested point, so the origin stays
            // exactly where the map point was.
            address.setLatitude(latLng.latitude);
            address.setLongitude(latLng.longitude);
            // For example, if baseAddress has a street name and number but no feature name, those
            // two replace the geocoded ones and the geocoded feature name is kept.
            if (baseAddress != null) {
                if (!StringUtils.isNullOrEmpty(baseAddress.getFeatureName())) {
                    address.setFeatureName(baseAddress.getFeatureName());
                }
                if (!StringUtils.isNullOrEmpty(baseAddress.getThoroughfare())) {
                    address.setThoroughfare(baseAddress.getThoroughfare());
                }
                if (!StringUtils.isNullOrEmpty(baseAddress.getSubThoroughfare())) {
                    address.setSubThoroughfare(baseAddress.getSubThoroughfare());
                }
            }
            return address;
        }
        // Null when the geocoder finds nothing; onPostExecute then leaves the origin untouched.
        return null;
    }

    @Override
    protected void onPostExecute(Address address) {
        if (address != null) {
            // An invalid address shows an error toast and the current origin is not replaced.
            if (!AddressService.isOriginOrDestinationValid(address)) {
                ToastUtil.showWithMainThread(activity.getString(R.string.address_details_error), activity);
                return;
            }

            this.mapFragment.setOrigin(address, false);
        }
    }
}
