/*
 * Connects the address-selection screen to a WebAddressSelectionMapFragment. onCreateView creates
 * the fragment once with the chosen map type and adds it as a child of the parent MapFragment in
 * map_conteiner; the overridden map operations forward to it directly. Every other method uses
 * webMapFragment, so onCreateView has to run first; onStart does nothing.
 */
package br.com.renrabex.taxifonecliente.view;

import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

public class WebAddressSelectionMapManager extends AddressSelectionMapManager {
    private WebAddressSelectionMapFragment webMapFragment;
    private String webMapType;

    public WebAddressSelectionMapManager(MapFragment mapFragment, String webMapType) {
        super(mapFragment);
        this.webMapType = webMapType;
    }

    @Override
    public void onCreateView() {
        // The null check keeps repeated onCreateView calls from adding a second web map; the
        // existing fragment and its pending state are reused.
        if (webMapFragment == null) {
            webMapFragment = WebAddressSelectionMapFragment.newInstance(webMapType);
            final FragmentTransaction transaction = mapFragment.getChildFragmentManager().beginTransaction();
            transaction.add(R.id.map_conteiner, webMapFragment);
            transaction.commit();
        }
    }

    @Override
    public void onStart() {
        //do nothing
    }

    @Override
    public void showOrigin(LatLng origin, boolean zoomDefault) {
        webMapFragment.showOrigin(origin, zoomDefault);
    }

    @Override
    public void showOrigin(LatLng origin, boolean zoomDefault, boolean shouldSkipNextLocationChange) {
        webMapFragment.showOrigin(origin, zoomDefault, shouldSkipNextLocationChange);
    }

    @Override
    public void showOriginAndDestination(LatLng origin, LatLng destination) {
        webMapFragment.showOriginAndDestination(origin, destination);
    }

    @Override
    public void zoomIn() {
        webMapFragment.zoomIn();
    }

    @Override
    public void zoomOut() {
        webMapFragment.zoomOut();
    }

    @Override
    public int getZoom() {
        // Returns the zoom the page last reported, not a fresh reading.
        return webMapFragment.getZoom();
    }

    @Override
    public boolean isMapLoaded() {
        return webMapFragment.isMapLoaded();
    }

    @Override
    public void getDataForRadarAndExecute() {
        webMapFragment.getDataForRadarAndExecute();
    }

    @Override
    public void showTaxis(String taxis) {
        webMapFragment.showTaxis(taxis);
    }
}
