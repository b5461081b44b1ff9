/*
 * Drives the address-selection map on a SupportMapFragment. onCreateView adds the fragment once
 * and asks for the map asynchronously, and onMapReady configures it, draws the configured points
 * of interest and listens for the camera going idle. showOrigin and showOriginAndDestination calls
 * that arrive before the map exists are parked in mapOnLoadCallback, where only the latest one
 * survives; onMapReady replays it, or else centres on the device location. When the camera
 * settles, onCameraIdle either moves onto a nearby point of interest or reverse-geocodes the
 * centre and starts the radar, unless route markers are shown or a skip was requested. The radar's
 * answer comes back as JSON through showTaxis.
 */
package br.com.renrabex.taxifonecliente.view;

import android.location.Location;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeAndShowAddressTask;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.annimon.stream.Optional;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The address-selection map on Play services' native map (SupportMapFragment), doing what the web
 * page does for WebAddressSelectionMapManager: the centre under the fixed marker is the origin, a
 * point of interest nearby draws it, the radar covers the visible area.
 */
public class NativeAddressSelectionMapManager extends AddressSelectionMapManager {

    private static final String TAG = NativeAddressSelectionMapManager.class.getSimpleName();

    /**
     * Used by showOrigin when the config gives no default zoom.
     */
    private static final int DEFAULT_ZOOM = 17;

    private SupportMapFragment supportMapFragment;
    private GoogleMap map;
    /**
     * A pending showOrigin or showOriginAndDestination call, stored while map is still null; each
     * new deferred call overwrites the previous one.
     */
    private Callback mapOnLoadCallback;
    /**
     * Set through the three-argument showOrigin; the next idle event that reaches the check
     * consumes it instead of making the centre the origin.
     */
    private boolean shouldSkipNextLocationChange;
    /**
     * Markers drawn by showTaxis, all removed on each update.
     */
    private final List<Marker> taxiMarkers = new ArrayList<>();
    /**
     * Origin and destination markers; while this list is non-empty, onCameraIdle picks no new
     * origin.
     */
    private final List<Marker> routeMarkers = new ArrayList<>();

    public NativeAddressSelectionMapManager(MapFragment mapFragment) {
        super(mapFragment);
    }

    @Override
    public void onCreateView() {
        // The guard keeps a repeated onCreateView from adding a second map fragment and
        // registering a second ready callback.
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            mapFragment.getChildFragmentManager().beginTransaction()
                    .add(R.id.map_conteiner, supportMapFragment)
                    .commit();
            // Until this callback runs, map stays null, and most public methods defer, skip or
            // return a default.
            supportMapFragment.getMapAsync(this::onMapReady);
        }
    }

    private void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Points of interest without coordinates are skipped; these markers are kept in no list,
        // so nothing here removes them.
        for (PointOfInterest point : getConfig().getPointsItems()) {
            if (point.getLatLng() != null) {
                map.addMarker(new MarkerOptions().position(point.getLatLng()).title(point.name));
            }
        }
        // Every camera stop goes through onCameraIdle, including those caused by animateCamera in
        // showOrigin, which is why the skip flag exists.
        map.setOnCameraIdleListener(this::onCameraIdle);
        mapFragment.originFixedMarkerSetVisible(true);

        Callback callback = mapOnLoadCallback;
        // Cleared before running so the stored call runs once; with map now set, the replayed call
        // draws instead of deferring again.
        mapOnLoadCallback = null;
        if (callback != null) {
            callback.execute();
        } else {
            // With nothing pending, the map opens on the location from getLocationWithBias at the
            // default zoom.
            mapFragment.getLocationWithBias().doOnSuccess(it -> showOrigin(it, true)).subscribe();
        }
    }

    /**
     * The map stopped moving: the centre becomes the origin, unless the move was the app's own.
     */
    private void onCameraIdle() {
        // In origin-and-destination mode, panning is off and camera moves come from fitting or
        // zooming, so they are ignored; the skip flag is left untouched in this case.
        if (!routeMarkers.isEmpty()) {
            return;
        }
        LatLng centre = map.getCameraPosition().target;
        // The skip flag is consumed by one idle event only.
        if (shouldSkipNextLocationChange) {
            shouldSkipNextLocationChange = false;
            return;
        }
        Optional<PointOfInterest> nearPoint = AddressService.getNearPointOfInterest(centre, getConfig().getPointsItems());
        // If the nearby point is not already at the centre, the camera moves onto it, and the idle
        // event that follows re-runs this check at the point's position.
        if (nearPoint.isPresent() && !AddressService.isSameLocation(centre, nearPoint.get().getLatLng())) {
            showOrigin(nearPoint.get().getLatLng(), false);
        } else {
            // Otherwise the centre itself is geocoded for display and the radar starts for the new
            // area.
            new ReverseGeocodeAndShowAddressTask(activity, mapFragment, null).execute(centre);
            mapFragment.startUpdatingRadar();
        }
    }

    @Override
    public void onStart() {
        // the SupportMapFragment follows its parent's lifecycle
    }

    @Override
    public void showOrigin(LatLng origin, boolean zoomDefault) {
        // A null origin is ignored and does not replace a pending deferred call.
        if (origin == null) {
            return;
        }
        if (map == null) {
            // Replayed by onMapReady; a later deferred call replaces this one.
            mapOnLoadCallback = () -> showOrigin(origin, zoomDefault);
            return;
        }
        // Back to single-origin mode: route markers go, the fixed centre marker shows and panning
        // is re-enabled, undoing showOriginAndDestination.
        clearRouteMarkers();
        mapFragment.originFixedMarkerSetVisible(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        if (zoomDefault) {
            // The config's zoom wins: null gives 17, a configured 15 gives 15.
            Integer zoom = getConfig().getZoomDefault();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(origin, zoom == null ? DEFAULT_ZOOM : zoom));
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLng(origin));
        }
    }

    @Override
    public void showOrigin(LatLng origin, boolean zoomDefault, boolean shouldSkipNextLocationChange) {
        // The flag is stored even while the map is not loaded, so it applies to whichever idle
        // event comes next.
        this.shouldSkipNextLocationChange = shouldSkipNextLocationChange;
        showOrigin(origin, zoomDefault);
    }

    /**
     * Both points as markers, fitted in the view; the map does not move the origin meanwhile.
     */
    @Override
    public void showOriginAndDestination(LatLng origin, LatLng destination) {
        if (map == null) {
            mapOnLoadCallback = () -> showOriginAndDestination(origin, destination);
            return;
        }
        clearRouteMarkers();
        // The origin is now a real marker rather than the map centre, so the fixed marker is
        // hidden and panning is disabled.
        mapFragment.originFixedMarkerSetVisible(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        // Either end may be null; with both null no marker is added and the camera stays put, as
        // building empty bounds would throw.
        if (origin != null) {
            routeMarkers.add(map.addMarker(new MarkerOptions().position(origin)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
            bounds.include(origin);
        }
        if (destination != null) {
            routeMarkers.add(map.addMarker(new MarkerOptions().position(destination)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
            bounds.include(destination);
        }
        if (!routeMarkers.isEmpty()) {
            // 100 is the padding in pixels around the fitted bounds.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
        }
    }

    /**
     * Emptying the list matters beyond the map, since onCameraIdle reads an empty routeMarkers as
     * single-origin mode.
     */
    private void clearRouteMarkers() {
        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();
    }

    @Override
    public void zoomIn() {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    @Override
    public void zoomOut() {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public int getZoom() {
        // 0 before the map loads; otherwise the camera's fractional zoom is truncated, so 16.7
        // gives 16.
        return map == null ? 0 : (int) map.getCameraPosition().zoom;
    }

    @Override
    public boolean isMapLoaded() {
        return map != null;
    }

    /**
     * Asks the radar for the taxis in the visible area: its centre and the distance to a corner.
     */
    @Override
    public void getDataForRadarAndExecute() {
        // Requires a loaded map and its fragment; the radius is the distance in metres from the
        // centre to the visible region's far-left corner, written by distanceBetween into
        // radius[0].
        LatLng centre = map.getCameraPosition().target;
        LatLng corner = map.getProjection().getVisibleRegion().farLeft;
        float[] radius = new float[1];
        Location.distanceBetween(centre.latitude, centre.longitude, corner.latitude, corner.longitude, radius);
        // 0 while the map fragment has no view.
        int width = supportMapFragment.getView() == null ? 0 : supportMapFragment.getView().getWidth();
        mapFragment.updateRadarAndScheduleNewExecution(width, centre.latitude, centre.longitude, radius[0]);
    }

    /**
     * Replaces the taxi markers with those of the radar's list: [{"prefix", "lat", "lng"}...].
     */
    @Override
    public void showTaxis(String taxis) {
        if (map == null) {
            return;
        }
        // Old taxi markers are removed first, so a null list clears all taxis.
        for (Marker marker : taxiMarkers) {
            marker.remove();
        }
        taxiMarkers.clear();
        if (taxis == null) {
            return;
        }
        try {
            // An entry without lat or lng throws and ends the loop: taxis before it stay drawn,
            // those after it are skipped, and the error is only logged; a missing prefix gives an
            // empty title.
            JSONArray array = new JSONArray(taxis);
            for (int i = 0; i < array.length(); i++) {
                JSONObject taxi = array.getJSONObject(i);
                taxiMarkers.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(taxi.getDouble("lat"), taxi.getDouble("lng")))
                        .title(taxi.optString("prefix"))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW))));
            }
        } catch (Exception e) {
            Log.e(TAG, "erro ao mostrar táxis", e);
        }
    }

    /**
     * Fetched on each use rather than held in a field.
     */
    private ConfigResponse getConfig() {
        return Preferences.getConfigResponse();
    }
}
