/*
 * Abstract base for the map shown while the user picks an address, with a static factory that
 * chooses a native or a web-backed implementation from an engine name. Subclasses keep the owning
 * MapFragment and the activity read from it when they are built, then receive the fragment's
 * lifecycle calls and drawing requests such as origin, taxis, routes and zoom.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

public abstract class AddressSelectionMapManager {

	protected MapFragment mapFragment;
	protected Activity activity;

	public AddressSelectionMapManager(MapFragment mapFragment) {
		this.mapFragment = mapFragment;
		this.activity = mapFragment.getActivity();
	}

	/**
	 * Only "native" gives the native manager; "google", "bing" and "here" pass that name to the
	 * web manager, and any other string falls back to "bing". A null engine throws
	 * NullPointerException from equals.
	 */
	public static AddressSelectionMapManager create(MapFragment mapFragment, String mapEngine) {
		if (mapEngine.equals("native")) {
			return new NativeAddressSelectionMapManager(mapFragment);

		}
		else if (mapEngine.equals("google")) {
			return new WebAddressSelectionMapManager(mapFragment, mapEngine);
		}
		else if (mapEngine.equals("bing")) {
			return new WebAddressSelectionMapManager(mapFragment, "bing");
		}
		else if (mapEngine.equals("here")) {
			return new WebAddressSelectionMapManager(mapFragment, "here");
		}

		return new WebAddressSelectionMapManager(mapFragment, "bing");
	}

	public abstract void onCreateView();
	public abstract void onStart();
	public abstract void getDataForRadarAndExecute();
	public abstract void showOrigin(LatLng origin, boolean zoomDefault);
	public abstract void showOrigin(LatLng origin, boolean zoomDefault, boolean shouldSkipNextLocationChange);
	public abstract void zoomIn();
	public abstract void zoomOut();
	public abstract int getZoom();
	public abstract void showTaxis(String taxis);
	public abstract void showOriginAndDestination(LatLng origin, LatLng destination);
	public abstract boolean isMapLoaded();
}
