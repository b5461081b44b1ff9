package com.google.android.gms.location.places;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the legacy Play services Places API's Place (served in no version): a place found
 * by GeoDataApi.getPlaceById.
 */
public interface Place extends Freezable<Place> {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
