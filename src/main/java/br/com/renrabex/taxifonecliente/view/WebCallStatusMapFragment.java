/*
 * Shows the progress of a taxi call on a WebView map loaded from a local HTML page picked by the
 * map type argument. onCreateView chooses a map key, loads the page and calls loadMap on its first
 * finish. The page then calls mapOnLoad through JsInterface, which marks the map loaded and runs
 * the pending action. Passenger and taxi positions requested before that are kept and replayed by
 * showPassengerAndTaxi, while destination and hide requests made before load are dropped.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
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
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

public class WebCallStatusMapFragment extends Fragment {
    public static String TAG = "WebCallStatusMapFragment";
    public static String WEB_VIEW_TAG = "webAddressSelectionMapWebView";

    private static final String ARG_WEB_MAP_TYPE = "ARG_WEB_MAP_TYPE";

    private WebView webView;
    private JsInterface jsInterface;

    private boolean isPageLoaded;
    private boolean isMapLoaded;
    /**
     * At most one pending action; showPassenger and showTaxi both set it to showPassengerAndTaxi,
     * which replays whichever positions are stored.
     */
    private Callback mapOnLoadCallback;
    /**
     * Latest positions requested before load. Each later request overwrites the earlier one, and
     * showPassengerAndTaxi clears them after use.
     */
    private LatLng currentPassengerLatLng;
    private LatLng currentTaxiLatLng;

    public static WebCallStatusMapFragment newInstance(String webMapType) {
        WebCallStatusMapFragment f = new WebCallStatusMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_MAP_TYPE, webMapType);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_web_view, container, false);

        webView = view.findViewById(R.id.mapWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        this.isMapLoaded = false;
        // A new view loads a new page, which needs loadMap again.
        this.isPageLoaded = false;

        final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

        // When getMapTypeStatus is non-empty, the status key is used even if that key is empty;
        // otherwise the general key is used.
        String key = (!StringUtils.isNullOrEmpty(config.getMapTypeStatus())) ? config.getMapKeyStatus() : config.getMapKey();
        // An empty or missing key reaches loadMap as JS null, not as an empty string.
        final String formattedKey = StringUtils.isNullOrEmpty(key) ? "null" : toJsString(key);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Guards against repeated onPageFinished, so loadMap runs once per view.
                if (isPageLoaded) {
                    return;
                }
                isPageLoaded = true;
                // Here the key is loadMap's first argument and the platform name its second.
                webViewExecuteJS("loadMap(" + formattedKey + ", 'android')");
            }
        });

        jsInterface = new JsInterface();
        webView.addJavascriptInterface(jsInterface, "jsInterface");

        String webViewType = getArguments().getString(ARG_WEB_MAP_TYPE);

        // Any other value, or none, loads no page, so mapOnLoad never comes and only deferred
        // positions are kept.
        if (webViewType != null) {
            if (webViewType.equals("google")) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_google.html");
            } else if (webViewType.equals("bing")) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_bing.html");
            }
            else if (webViewType.equals("here")) {
                webView.loadUrl("file:///android_asset/acompanhar_pedido_here.html");
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    class JsInterface {
        String returnValue;

        public void setReturnValue(String value) {
            this.returnValue = value;
        }

        @JavascriptInterface
        public void mapOnLoad() {
            // The loaded flag and pending callback change on the UI thread; the show methods check
            // the flag under the fragment lock. The page may report after the fragment was
            // detached, when the user left the screen.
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
    }

    /**
     * Converts the string: '(lat,lng)' into a LatLng
     * @param latLng se seguinte formato: '(lat,lng)'
     */
    public LatLng parseLatLng(String latLng) {
        // (1.5,2.5) gives latitude 1.5 and longitude 2.5.
        String[] coords = latLng.substring(1, latLng.length() - 1).split(",");
        Double lat = Double.valueOf(coords[0]);
        Double lng = Double.valueOf(coords[1]);
        return new LatLng(lat, lng);
    }

    /**
     * Synchronized on the fragment like the other show and hide methods, so their flag checks and
     * pending-state writes do not interleave with each other.
     */
    public synchronized void showPassenger(LatLng latLng) {
        if (isMapLoaded) {
            webViewExecuteJS("exibirPassageiro(" + latLng.latitude + ", " + latLng.longitude + ")");
        }
        else {
            this.currentPassengerLatLng = latLng;
            this.mapOnLoadCallback = () -> {
                showPassengerAndTaxi();
            };
        }
    }

    public synchronized void hidePassenger() {
        if (isMapLoaded) {
            webViewExecuteJS("esconderPassageiro()");
        }
    }

    public synchronized void hideTaxi() {
        if (isMapLoaded) {
            webViewExecuteJS("esconderTaxi()");
        }
    }

    public synchronized void showTaxi(LatLng latLng, String title) {
        if (isMapLoaded) {
            // String.valueOf turns a null title into the text null before escaping.
            webViewExecuteJS("exibirTaxi(" + latLng.latitude + ", " + latLng.longitude + ", " + toJsString(String.valueOf(title)) + ")");
        }
        else {
            // The title is not stored; the replay shows the taxi with an empty title.
            this.currentTaxiLatLng = latLng;
            this.mapOnLoadCallback = () -> {
                showPassengerAndTaxi();
            };
        }
    }

    /**
     * Before load the destination is not kept, so this request is lost.
     */
    public synchronized void showDestination(LatLng latLng) {
        if (isMapLoaded) {
            webViewExecuteJS("exibirDestino(" + latLng.latitude + ", " + latLng.longitude + ")");
        }
    }

    private void webViewExecuteJS(String js) {
        Log.d(TAG, "executando js: " + js);
        // Each script runs by loading a javascript: URL into the WebView.
        webView.loadUrl("javascript:" + js);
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

    /**
     * Runs from mapOnLoad after isMapLoaded is set, so showPassenger and showTaxi draw at once,
     * passenger first, then taxi. Each stored position is cleared after drawing.
     */
    private void showPassengerAndTaxi() {
        if (currentPassengerLatLng != null) {
            showPassenger(currentPassengerLatLng);
            currentPassengerLatLng = null;
        }
        if (currentTaxiLatLng != null) {
            showTaxi(currentTaxiLatLng, "");
            currentTaxiLatLng = null;
        }
    }
}
