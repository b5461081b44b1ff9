/*
 * Connects the call-status screen to a WebCallStatusMapFragment. onCreateView adds the fragment
 * once as a child of the CallStatusFragment in map_conteiner, and the passenger, taxi and
 * destination calls forward to it. onStart, fitContent, clearMap and goToLocation have empty
 * bodies, so they have no effect on the web map.
 */
package br.com.renrabex.taxifonecliente.view;

import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

public class WebCallStatusMapManager extends CallStatusMapManager {
    private WebCallStatusMapFragment webMapFragment;
    private String webMapType;

    public WebCallStatusMapManager(CallStatusFragment callStatusFragment, String webMapType) {
        super(callStatusFragment);
        this.webMapType = webMapType;
    }

    @Override
    public void onCreateView() {
        // Created only once, so repeated onCreateView calls keep the same fragment and its stored
        // positions; the forwarding methods need it to exist.
        if (webMapFragment == null) {
            webMapFragment = WebCallStatusMapFragment.newInstance(webMapType);
            final FragmentTransaction transaction = callStatusFragment.getChildFragmentManager().beginTransaction();
            transaction.add(R.id.map_conteiner, webMapFragment);
            transaction.commit();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void fitContent() {

    }

    @Override
    public void showPassenger(LatLng latLng) {
        webMapFragment.showPassenger(latLng);
    }

    @Override
    public void hidePassenger() {
        webMapFragment.hidePassenger();
    }

    @Override
    public void showTaxi(LatLng latLng, String taxiId) {
        // The taxi id is passed on as the title the page shows for the taxi.
        webMapFragment.showTaxi(latLng, taxiId);
    }

    @Override
    public void hideTaxi() {
        webMapFragment.hideTaxi();
    }

    @Override
    public void showDestination(LatLng latLng) {
        webMapFragment.showDestination(latLng);
    }

    @Override
    public void clearMap() {

    }

    @Override
    public void goToLocation(LatLng latLng, int zoom) {

    }
}
