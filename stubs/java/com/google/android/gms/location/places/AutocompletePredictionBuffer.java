package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for the legacy Play services Places API's AutocompletePredictionBuffer (served in no
 * version): the suggestions of GeoDataApi.getAutocompletePredictions, with its status.
 */
public class AutocompletePredictionBuffer extends GeoDataApi.ListBuffer<AutocompletePrediction> {
    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(status, predictions);
    }
}
