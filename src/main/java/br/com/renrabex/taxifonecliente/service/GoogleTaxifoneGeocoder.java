/*
 * Adapts the platform Geocoder, built with the device's default locale, to TaxifoneGeocoder,
 * passing the starting position to the superclass. Both lookup methods turn a null reply or any
 * caught exception into an empty list, including the one from unboxing a null coordinate, so
 * callers never receive null from them. findFromPlaceId performs no lookup and always returns
 * null.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleTaxifoneGeocoder extends TaxifoneGeocoder {

    private Geocoder geocoder;

    public GoogleTaxifoneGeocoder(Context context, LatLng myPosition) {
        super(myPosition);

        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    public Address findFromPlaceId(String placeId) {
        return null;
    }

    @Override
    public List<Address> findFromLocation(Double latitude, Double longitude) {
        try {
            // Asks for a single result, so the returned list holds at most one address.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null)
                return new ArrayList<>();

            return addresses;

        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro inesperado ao pesquisar endereço", e);
        }

        return new ArrayList<>();
    }

    @Override
    public List<Address> findFromLocationName(String name, int maxResults) {
        try {
            List<Address> addresses = geocoder.getFromLocationName(name, maxResults);
            if (addresses == null)
                return new ArrayList<>();

            return addresses;

        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro inesperado ao pesquisar endereço", e);
        }

        return new ArrayList<>();
    }
}
