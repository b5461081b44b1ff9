/*
 * Draws a ride's passenger, taxi and destination on a SupportMapFragment. The three positions and
 * the taxi title are kept in fields; each setter stores its value and calls redraw, which rebuilds
 * all three markers from those fields, or does nothing while the map is null. When getMapAsync
 * delivers the map, the stored positions are drawn and the camera fitted, so calls made earlier
 * are not lost. fitContent and goToLocation only move the camera.
 */
package br.com.renrabex.taxifonecliente.view;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The ride status map on Play services' native map (SupportMapFragment): passenger, taxi and
 * destination markers, as the web page does for WebCallStatusMapManager. Calls made before the
 * map is ready are kept as the markers' last positions and shown when it is.
 */
public class NativeCallStatusMapManager extends CallStatusMapManager {

    private SupportMapFragment supportMapFragment;
    private GoogleMap map;
    /**
     * The state the markers are built from; null means that marker is not shown.
     */
    private LatLng passenger, taxi, destination;
    private String taxiTitle;
    /**
     * Markers currently on the map, replaced on every redraw.
     */
    private Marker passengerMarker, taxiMarker, destinationMarker;

    public NativeCallStatusMapManager(CallStatusFragment callStatusFragment) {
        super(callStatusFragment);
    }

    @Override
    public void onCreateView() {
        // The guard keeps a repeated onCreateView from adding a second map fragment.
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            callStatusFragment.getChildFragmentManager().beginTransaction()
                    .add(R.id.map_conteiner, supportMapFragment)
                    .commit();
            supportMapFragment.getMapAsync(googleMap -> {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(false);
                // Draws whatever arrived before the map existed, then frames it.
                redraw();
                fitContent();
            });
        }
    }

    @Override
    public void onStart() {
        // the SupportMapFragment follows its parent's lifecycle
    }

    @Override
    public void clearMap() {
        passenger = taxi = destination = null;
        redraw();
    }

    @Override
    public void showPassenger(LatLng location) {
        passenger = location;
        redraw();
    }

    @Override
    public void hidePassenger() {
        passenger = null;
        redraw();
    }

    /**
     * The taxi id is shown as the taxi marker's title.
     */
    @Override
    public void showTaxi(LatLng location, String taxiId) {
        taxi = location;
        taxiTitle = taxiId;
        redraw();
    }

    @Override
    public void hideTaxi() {
        taxi = null;
        redraw();
    }

    @Override
    public void showDestination(LatLng location) {
        destination = location;
        redraw();
    }

    @Override
    public void goToLocation(LatLng location, int zoom) {
        // Ignored before the map loads: unlike the marker setters, nothing is kept for later.
        if (map != null && location != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
        }
    }

    /**
     * Fits every shown marker in the view.
     */
    @Override
    public void fitContent() {
        if (map == null) {
            return;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        int count = 0;
        for (LatLng point : new LatLng[]{passenger, taxi, destination}) {
            if (point != null) {
                bounds.include(point);
                count++;
            }
        }
        // A single point gives bounds with no extent, so it is centred at zoom 16 instead; with
        // only the passenger set, the camera goes to the passenger at zoom 16. With no point set
        // the camera does not move.
        if (count == 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), 16));
        } else if (count > 1) {
            // 100 is the padding in pixels around the fitted bounds.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
        }
    }

    private void redraw() {
        if (map == null) {
            return;
        }
        // All three markers are removed and re-added on each call, even those whose position did
        // not change.
        passengerMarker = place(passengerMarker, passenger, null, BitmapDescriptorFactory.HUE_GREEN);
        taxiMarker = place(taxiMarker, taxi, taxiTitle, BitmapDescriptorFactory.HUE_YELLOW);
        destinationMarker = place(destinationMarker, destination, null, BitmapDescriptorFactory.HUE_RED);
    }

    /**
     * Removes the old marker, then returns a new one at position, or null when position is null;
     * the caller stores the result back in the matching field.
     */
    private Marker place(Marker marker, LatLng position, String title, float hue) {
        if (marker != null) {
            marker.remove();
        }
        if (position == null) {
            return null;
        }
        return map.addMarker(new MarkerOptions().position(position).title(title)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)));
    }
}
