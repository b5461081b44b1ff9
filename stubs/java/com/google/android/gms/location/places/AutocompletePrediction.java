package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.List;

/**
 * Stand-in for the legacy Play services Places API's AutocompletePrediction (served in no version):
 * one suggestion of GeoDataApi.getAutocompletePredictions.
 */
public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {

    CharSequence getFullText(CharacterStyle characterStyle);

    CharSequence getPrimaryText(CharacterStyle characterStyle);

    CharSequence getSecondaryText(CharacterStyle characterStyle);

    String getPlaceId();

    List<Integer> getPlaceTypes();
}
