/*
 * Abstract base for the map on the ride-status screen, with a static factory that chooses a native
 * or a web-backed implementation from an engine name. Subclasses keep the owning
 * CallStatusFragment and its activity, follow its lifecycle, and draw or hide the passenger, taxi
 * and destination markers and move or fit the camera.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

public abstract class CallStatusMapManager {

	protected CallStatusFragment callStatusFragment;
	protected Activity activity;

	public CallStatusMapManager(CallStatusFragment callStatusFragment) {
		this.callStatusFragment = callStatusFragment;
		this.activity = callStatusFragment.getActivity();
	}

	/**
	 * Only "native" gives the native manager; "google", "bing" and "here" go to the web manager
	 * under that name, and any other string defaults to "bing". A null engine throws
	 * NullPointerException.
	 */
	public static CallStatusMapManager create(CallStatusFragment callStatusFragment, String mapEngine) {
		if (mapEngine.equals("native")) {
			return new NativeCallStatusMapManager(callStatusFragment);

		}
		else if (mapEngine.equals("google")) {
			return new WebCallStatusMapManager(callStatusFragment, mapEngine);
		}
		else if (mapEngine.equals("bing")) {
			return new WebCallStatusMapManager(callStatusFragment, "bing");
		}
		else if (mapEngine.equals("here")) {
			return new WebCallStatusMapManager(callStatusFragment, "here");
		}

		return new WebCallStatusMapManager(callStatusFragment, "bing");
	}

	public abstract void onCreateView();
	public abstract void onStart();
	public abstract void clearMap();
	public abstract void showPassenger(LatLng location);
	public abstract void hidePassenger();
	public abstract void showTaxi(LatLng location, String taxiId);
	public abstract void hideTaxi();
	public abstract void showDestination(LatLng location);
	public abstract void goToLocation(LatLng location, int zoom);
	public abstract void fitContent();
}
