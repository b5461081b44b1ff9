/*
 * Shows an address-picking map inside a WebView running a local HTML page chosen by the map type
 * argument, and links it to the parent MapFragment. onCreateView loads the page. When the page
 * finishes, the key, points of interest and marker image go to loadMap, and the page later calls
 * mapOnLoad through JsInterface, which runs the one pending show request. Until then, showOrigin
 * and showOriginAndDestination store themselves as that pending request instead of running
 * JavaScript. Position reports from the page go through setCurrentPosition, which either snaps to
 * a nearby point of interest or reverse-geocodes the spot and starts the radar on MapFragment.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeAndShowAddressTask;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;

import com.annimon.stream.Optional;
import com.google.android.gms.maps.model.LatLng;

public class WebAddressSelectionMapFragment extends Fragment {
    public static String TAG = "WebAddressSelectionMapFragment";
    public static String WEB_VIEW_TAG = "webAddressSelectionMapWebView";

    private static final String ARG_WEB_MAP_TYPE = "ARG_WEB_MAP_TYPE";

    private WebView webView;
    private MapFragment mapFragment;
    private JsInterface jsInterface;

    private boolean isPageLoaded;
    /**
     * Becomes true only when the page calls mapOnLoad; the show methods check it to choose between
     * running JavaScript now and deferring.
     */
    private boolean isMapLoaded;
    /**
     * Holds at most one deferred action. Each deferring show call replaces it, so only the latest
     * request survives until mapOnLoad runs and clears it.
     */
    private Callback mapOnLoadCallback;

    /**
     * Last centre reported by the page. It survives a recreated view, so onCreateView re-centres
     * on it instead of asking for a fresh location.
     */
    private LatLng currentPosition;
    private Address address;
    /**
     * One-shot flag: the next setCurrentPosition report is stored but not acted on, and the flag
     * is cleared.
     */
    private boolean shouldSkipNextLocationChange;
    private ConfigResponse config;

    /**
     * The map type travels in the arguments bundle, where onCreateView reads it to pick the page.
     */
    public static WebAddressSelectionMapFragment newInstance(String webMapType) {
        WebAddressSelectionMapFragment f = new WebAddressSelectionMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_MAP_TYPE, webMapType);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_web_view, container, false);

        // The parent must be a MapFragment, or the cast fails; location and radar calls go to it.
        mapFragment = (MapFragment) getParentFragment();

        webView = view.findViewById(R.id.mapWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        if (TaxifoneClientApplication.isDebuggable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        this.isMapLoaded = false;
        // A new view loads a new page, which needs loadMap again.
        this.isPageLoaded = false;

        // With no earlier position, the first action after load fetches a location from
        // MapFragment and centres on it with the default zoom.
        if (this.currentPosition == null) {
            mapOnLoadCallback = () -> mapFragment.getLocationWithBias().doOnSuccess(x -> showOrigin(x, true)).subscribe();
        }
        else {
            mapOnLoadCallback = () -> showOrigin(currentPosition, true);
        }

        final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        final String key = config.getMapKey();

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once for one page; this flag makes the setup
                // below run once per view.
                if (isPageLoaded) {
                    return;
                }
                isPageLoaded = true;

                // The key, when present, is sent before loadMap in the same callback.
                if (!StringUtils.isNullOrEmpty(key)) {
                    view.loadUrl("javascript:setChaveDoMapa(" + toJsString(key) + ")");
                }

                final String points = config.getPoints();
                String pointsStr = LangUtil.isNullOrEmpty(points) ? "null" : "JSON.parse(" + toJsString(points) + ")";

                final String pointsImg = config.getPointsImg();
                String pointsImgStr = LangUtil.isNullOrEmpty(pointsImg) ? "null" : toJsString(pointsImg);

                view.loadUrl(String.format("javascript:loadMap('android', %s, %s)", pointsStr, pointsImgStr));
            }
        });

        jsInterface = new JsInterface();
        // The page reaches the JsInterface methods through the global name jsInterface.
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        // Any value other than google, bing or here, or no value, loads no page, so mapOnLoad
        // never arrives and show requests stay deferred.
        String webViewType = getArguments().getString(ARG_WEB_MAP_TYPE);

        if (webViewType != null) {
            if (webViewType.equals("google")) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_google.html");
            } else if (webViewType.equals("bing")) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_bing.html");
            }
            else if (webViewType.equals("here")) {
                webView.loadUrl("file:///android_asset/selecionar_endereco_here.html");
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Receives calls from the page's JavaScript; the plain fields keep the latest values the page
     * reported, which getZoom and getCurrentRadius read back.
     */
    class JsInterface {
        String returnValue;
        int currentZoom;
        double currentRadius;

        @JavascriptInterface
        public void setCurrentPosition(String latLng) {
            // The position is stored before the skip check, so even a skipped report updates
            // getCurrentPosition.
            currentPosition = parseLatLng(latLng);

            if (shouldSkipNextLocationChange) {
                shouldSkipNextLocationChange = false;
                return;
            }

            // If a configured point of interest lies near the new centre but not exactly on it,
            // the map snaps to that point on the UI thread without a zoom value; otherwise the
            // spot is reverse-geocoded and the radar starts.
            Optional<PointOfInterest> nearPoint = AddressService.getNearPointOfInterest(currentPosition, getConfig().getPointsItems());

            if (nearPoint.isPresent() && !AddressService.isSameLocation(currentPosition, nearPoint.get().getLatLng())) {
                PointOfInterest point = nearPoint.get();
                getActivity().runOnUiThread(() -> showOrigin(new LatLng(point.lat, point.lng), false));
            }
            else {
                showCurrentPosition();
                mapFragment.startUpdatingRadar();
            }
        }

        @JavascriptInterface
        public void externalLog() {
        }

        @JavascriptInterface
        public void mapOnLoad() {
            // isMapLoaded and the pending callback are only touched on the UI thread, which keeps
            // them consistent with the show methods called from there. The page may report after
            // the fragment was detached, when the user left the screen.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                isMapLoaded = true;
                if (mapOnLoadCallback != null) {
                    mapOnLoadCallback.execute();
                    mapOnLoadCallback = null;
                }
            });
        }

        @JavascriptInterface
        public void updateRadar(int width, double lat, double lng, double radius) {
            mapFragment.updateRadarAndScheduleNewExecution(width, lat, lng, radius);
        }

        @JavascriptInterface
        public void setReturnValue(String value) {
           returnValue = value;
        }

        @JavascriptInterface
        public void setCurrentZoom(int zoom) {
            currentZoom = zoom;
        }

        @JavascriptInterface
        public void setCurrentRadius(double radius) {
            currentRadius = radius;
        }

        @JavascriptInterface
        public void notifyDragDisabled() {
            ToastUtil.showWithMainThread("Remova o destino para mover o mapa.", getActivity());
        }
    }

    /**
     * Converts the string: '(lat,lng)' into a LatLng
     * @param latLng se seguinte formato: '(lat,lng)'
     */
    public LatLng parseLatLng(String latLng) {
        // The first and last characters are dropped and the rest is split on commas: (1.5,2.5)
        // gives 1.5 and 2.5. Double.valueOf trims spaces, so (1.5, 2.5) also parses.
        String[] coords = latLng.substring(1, latLng.length() - 1).split(",");
        Double lat = Double.valueOf(coords[0]);
        Double lng = Double.valueOf(coords[1]);
        return new LatLng(lat, lng);
    }

    public void showOrigin(LatLng origin, boolean zoomDefault) {
        Log.d(TAG, String.format("showOrigin: %s", (origin == null) ? "" : origin.toString()));

        // A null origin is dropped, not deferred.
        if (origin == null) {
            return;
        }

        if (this.isMapLoaded) {
            // Without default zoom the page gets JS null; with it, the configured zoom is used, or
            // 17 if the config has none.
            String zoom = "null";
            if (zoomDefault) {
                ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
                Integer zoomDefaultInt = config.getZoomDefault();
                zoom = (zoomDefaultInt == null ? Integer.valueOf(17) : zoomDefaultInt).toString();
            }
            String javascript = "javascript:showOrigin(" + origin.latitude + ", " + origin.longitude + ", false, "+ zoom+")";
            webView.loadUrl(javascript);
        }
        else {
            // The deferred call replays this same request, replacing any earlier pending one.
            this.mapOnLoadCallback = () -> showOrigin(origin, zoomDefault);
        }
    }

    public void showOrigin(LatLng origin, boolean zoomDefault, boolean shouldSkipNextLocationChange) {
        // The flag is set whether the show runs now or is deferred, so it swallows the next
        // position report the page sends.
        this.shouldSkipNextLocationChange = shouldSkipNextLocationChange;
        showOrigin(origin, zoomDefault);
    }

    public void showOrigin(LatLng origin, Address address) {
        // Kept for the next showCurrentPosition, which hands it to the geocode task and then
        // clears it, so it is used for one lookup only.
        this.address = address;
        showOrigin(origin, true);
    }

    public void showCurrentPosition() {
        new ReverseGeocodeAndShowAddressTask(getActivity(), mapFragment, address).execute(currentPosition);
        address = null;
    }

    public void zoomIn() {
        webView.loadUrl("javascript:zoomIn()");
    }

    public void zoomOut() {
        webView.loadUrl("javascript:zoomOut()");
    }

    public int getZoom() {
        // The JavaScript call only asks the page to report; the returned value is whatever
        // setCurrentZoom last stored.
        webView.loadUrl("javascript:getCurrentZoom()");
        return jsInterface.currentZoom;
    }

    public int getCurrentRadius() {
        // Same pattern as getZoom; the stored radius is truncated, so 1234.9 returns 1234.
        webView.loadUrl("javascript:getCurrentRadius()");
        return (int) jsInterface.currentRadius;
    }

    public void getDataForRadarAndExecute() {
        webView.loadUrl("javascript:getDataForRadarAndExecute()");
    }

    public void showTaxis(String taxis) {
        // Null becomes JS null; other text is escaped and parsed as JSON by the page.
        String taxisStr = (taxis == null) ? "null" : "JSON.parse(" + toJsString(taxis) + ")";
        String javascript = "javascript:showTaxis(" + taxisStr + ")";
        webView.loadUrl(javascript);
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000", hex.length(), 4).append(hex);
            }
        }
        return sb.append('\'').toString();
    }

    public void showOriginAndDestination(LatLng origin, LatLng destination) {
        Log.d(TAG, "showOriginAndDestination");

        if (this.isMapLoaded) {
            // A null point sends JS null for both of its coordinates: a null origin and
            // destination (1,2) give showOriginAndDestination(null, null, 1.0, 2.0).
            String javascript = "javascript:showOriginAndDestination("
                                + ((origin == null) ? "null" : origin.latitude) + ", " + ((origin == null) ? "null" : origin.longitude) + ", "
                                + ((destination == null) ? "null" : destination.latitude) + ", " + ((destination == null) ? "null" : destination.longitude) + ")";
            webView.loadUrl(javascript);
        }
        else {
            // Like showOrigin, this replaces any pending request.
            this.mapOnLoadCallback = () -> showOriginAndDestination(origin, destination);
        }
    }

    /**
     * Read from Preferences on first use and cached after that; the other config reads in this
     * class go through PreferencesUtils each time.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }

        return config;
    }

    public LatLng getCurrentPosition() {
        return currentPosition;
    }

    public boolean isMapLoaded() {
        return isMapLoaded;
    }
}
