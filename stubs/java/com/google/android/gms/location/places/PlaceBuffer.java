package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for the legacy Play services Places API's PlaceBuffer (served in no version): the
 * places of a GeoDataApi.getPlaceById result, with its status.
 */
public class PlaceBuffer extends GeoDataApi.ListBuffer<Place> {
    PlaceBuffer(Status status, List<Place> places) {
        super(status, places);
    }
}
