package com.google.android.gms.location.places;

/**
 * Stand-in for the legacy Play services Places API's AutocompleteFilter (served in no version):
 * the app passes none, so it holds no criteria.
 */
public class AutocompleteFilter {
}
