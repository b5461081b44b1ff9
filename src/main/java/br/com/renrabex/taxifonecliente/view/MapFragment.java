/*
 * Runs the map screen where the user picks a ride's origin and destination and asks for a car. It
 * keeps both addresses, shows them in the header rows and on the map through mapManager, prices
 * the ride and passes everything to CallTaxiActivity. The origin can come from a device location
 * (cached legacy fixes or a one-shot fused request), from the address search screens, from the
 * favorites dialog, from the public setOrigin, or from call-taxi link data read in onCreate.
 * setOrigin and setDestination drop any link data, redraw, and start calculateRideCost when both
 * ends exist and config allows it. A Handler-driven radar loop runs from onResume to onPause and
 * refreshes nearby cars and the boarding time.
 */
package br.com.renrabex.taxifonecliente.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.GPSUtils;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.GeocodeActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.adapter.CarTypesAdapter;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.LocalCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.RemoteCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.RadarResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.CostMaxPriceCalculator;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.ServersByLocationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.CallbackProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.DoubleUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.view.adapter.UserAddressAdapter;

import com.annimon.stream.Optional;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapFragment extends Fragment implements LocationListener,
    GoogleApiClient.ConnectionCallbacks {

    public static final String FRAGMENT_TAG = MapFragment.class.getName();

    /**
     * Holds the same value as FRAGMENT_TAG and is the log tag used throughout.
     */
    public static final String TAG = MapFragment.class.getName();

    /**
     * Preference key for the epoch-millisecond time of the last location read.
     * getCurrentLatLngLegacy and showFavoritesDialog write it, and onResume compares it with the
     * current time to decide whether to re-center the map.
     */
    public static final String LOCATION_LAST_UPDATE_TIME_PREFS_KEY = "LOCATION_LAST_UPDATE_TIME_PREFS_KEY";

    // The minimum distance to change Updates in metters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 metros

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5; // 5 segundos

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;

    /**
     * The search codes are only compared inside onActivityResult. Permission results arrive
     * through a separate callback, so sharing the value 0 with the permission code does not mix
     * them up.
     */
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 0;

    private static final int REQUEST_CODE_SEARCH_DESTINATION = 1;

    /**
     * Loaded from preferences in onCreateView. Radar timing, price flags and the destination
     * requirement all read it, so any method that uses it assumes onCreateView has already run.
     */
    private ConfigResponse config;

    /**
     * Built in onActivityCreated with the Places geo-data API, connected in onStart and
     * disconnected in onStop. Its connection callbacks are empty.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Created once, from config's map type, the first time onCreateView runs. It is kept when the
     * view is re-created. All map drawing, zooming and radar data requests go through it.
     */
    private AddressSelectionMapManager mapManager;

    private LocationManager locationManager;

    /**
     * The latest fix for each provider. setUpLocationManager seeds it from getLastKnownLocation,
     * onLocationChanged replaces it, and getCurrentLatLngLegacy chooses between the two.
     */
    private Location gpsLocation; // location

    private Location networkLocation;

    private boolean isGPSEnabled = false;

    private boolean isNetworkEnabled = false;

    /**
     * Set true by setUpLocationManager when either provider is enabled and never set back to false
     * here. onStart starts location retries while it is still false.
     */
    private boolean canGetLocation = false;

    /**
     * True from the moment showGpsSettingsDialog shows the dialog until either button is pressed.
     * While it is true, onStart's fallback retry is held back.
     */
    private boolean isShowingGpsSettingsDialog;

    private boolean didGoToGpsSettings;

    private boolean didDismissGpsSettingsDialog;

    /**
     * The single loading dialog used by the show/dismiss pair. Showing a new one first dismisses
     * the old one if it is still showing.
     */
    private ProgressDialog loadingProgressDialog;

    /**
     * Created in onCreate, which runs on the main thread, so the radar runs and delayed location
     * retries posted here run there too. onPause removes every pending message.
     */
    private Handler handler;

    private TextView originHintTextView;

    private TextView originTitleTextView;

    private TextView originDescriptionTextView;

    private TextView destinationHintTextView;

    private TextView destinationTitleTextView;

    private TextView destinationDescriptionTextView;

    private FrameLayout clearDestinationLayout;

    private LinearLayout estimationLayout;

    private LinearLayout estimationSelectableLayout;

    private TextView priceTitleTextView;

    private TextView priceTextView;

    private TextView priceOrMoreTextView;

    private TextView distanceTextView;

    private TextView timeTextView;

    private ImageButton favoriteImageButton;

    private ImageButton myLocationImageButton;

    private FrameLayout carTypesLayout;

    /**
     * The current fused-location callback. It is kept so that a new fused request, or onPause, can
     * unregister it before it delivers.
     */
    LocationCallback locationCallback;

    FusedLocationProviderClient fusedLocationClient;

    private RecyclerView carTypesRecyclerView;

    private RecyclerView.LayoutManager carTypesLayoutManager;

    private ImageView originFixedMarker;

    private TextView etaMinsTextView;

    private Button callTaxiButton;

    /**
     * Created in onActivityCreated and shared with the price calculation, the car-type adapter,
     * getRequest and the call screen. setDestination clears its route data, car type and estimate.
     */
    private CallTaxiRequest request;

    /**
     * Static, so every instance of this fragment shares it and getOrigin can read it without an
     * instance.
     */
    private static Address origin;

    private Address destination;

    /**
     * True from loading a link in onCreate until setOrigin consumes it, or until the user picks an
     * origin from search or favorites.
     */
    private boolean skipNextOriginChange;

    private String reference;

    /**
     * Parsed in onCreate and handed to the call screen. Any later setOrigin or setDestination sets
     * it to null, so link data applies only until the user changes an address.
     */
    private CallTaxiLinkData callTaxiLinkData;

    /**
     * Checked at the start of every radar run, so a run posted before stopUpdatingRadar exits
     * without doing anything.
     */
    private boolean shouldUpdateRadar;

    /**
     * One step of the radar loop. While the map is not loaded it reposts itself after radarTimer
     * seconds; a timer of 10 gives 10 * 1000 = 10000 ms. Once the map is loaded it hands off to
     * mapManager.getDataForRadarAndExecute and does not repost itself. The next repost comes from
     * updateRadarAndScheduleNewExecution after a radar response.
     */
    private Runnable updateRadarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!shouldUpdateRadar) {
                return;
            }
            try {
                if (!mapManager.isMapLoaded()) {
                    handler.postDelayed(this, config.getRadarTimer() * 1000);
                    return;
                }

                mapManager.getDataForRadarAndExecute();

                // Shows the boarding label until a radar response replaces it with an ETA.
                etaMinsTextView.setText(R.string.boarding_in);
            } catch (Exception e) {
                Log.e(TAG, "erro inesperado", e);
            }
        }
    };

    /**
     * Static copy of the last fix read on the legacy path, returned by getLastLatLng. The fused
     * path does not update it.
     */
    private static LatLng lastLatLng;

    /**
     * Handles startup inputs before the view exists: an incoming message from the hosting
     * activity's intent, and a stored call-taxi link.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity().getIntent().hasExtra(MapActivity.EXTRA_IN_MESSAGE)) {
            String msg = getActivity().getIntent().getStringExtra(MapActivity.EXTRA_IN_MESSAGE);
            // After a login in this session the message is shown in a dialog here. Otherwise it is
            // handed to the login screen, which is brought to the top of the task.
            if (TaxifoneClientApplication.getLoginDoneInCurrentSession()) {
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.message)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            } else {
                Intent intent = new Intent(getActivity(), LoginTabsActivity.class);
                intent.putExtra(LoginTabsActivity.EXTRA_IN_MESSAGE, msg);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        // A Handler bound to the calling thread's Looper. Because onCreate runs on the main
        // thread, everything posted to it runs on the main thread.
        handler = new Handler();

        String clickJson = Preferences.getCallTaxiLinkData();
        // The order matters. The link is parsed and shown, the stored JSON is cleared so a later
        // onCreate does not replay it, and the skip flag is set so the next origin reported
        // through setOrigin does not replace the link's origin.
        if (!StringUtils.isNullOrEmpty(clickJson)) {
            callTaxiLinkData = new Gson().fromJson(clickJson, CallTaxiLinkData.class);
            showCallTaxiLinkData();
            Preferences.setCallTaxiLinkData(null);
            skipNextOriginChange = true;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        // Reloaded each time the view is created, so a config stored since the last view creation
        // is picked up.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);

        // The fragment instance keeps mapManager when its view is destroyed. Only mapManager's
        // onCreateView hook runs again for the new view.
        if (mapManager == null) {
            String mapType = config.getMapType();
            // For the native map type the cross-lines overlay is switched to a software layer. The
            // call is made through reflection and any failure is ignored, which leaves the default
            // layer.
            if (mapType.equals("native")) {
                //TODO: fazer o mapa suportar hardware acceleration

                View crossLines = view.findViewById(R.id.cross_lines);
                try {
                    View.class.getMethod("setLayerType", int.class, Paint.class).invoke(crossLines, View.LAYER_TYPE_SOFTWARE, null);
                } catch (Throwable t) {
                }
            }
            mapManager = AddressSelectionMapManager.create(this, mapType);
        }

        mapManager.onCreateView();

        return view;
    }

    /**
     * Binds the views, resets both address rows to their hints and wires the click handlers. If
     * fine location is already granted it starts the providers; otherwise it asks for fine and
     * coarse location and continues in onRequestPermissionsResult.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .build();

        // The views are looked up through the hosting activity, not the fragment's view, so they
        // must already be in the activity's hierarchy at this point.
        originHintTextView = getActivity().findViewById(R.id.originHintTextView);
        originTitleTextView = getActivity().findViewById(R.id.originTitleTextView);
        originDescriptionTextView = getActivity().findViewById(R.id.originDescriptionTextView);
        destinationHintTextView = getActivity().findViewById(R.id.destinationHintTextView);
        destinationTitleTextView = getActivity().findViewById(R.id.destinationTitleTextView);
        destinationDescriptionTextView = getActivity().findViewById(R.id.destinationDescriptionTextView);
        clearDestinationLayout = getActivity().findViewById(R.id.clearDestinationLayout);
        estimationLayout = getActivity().findViewById(R.id.estimationLayout);
        estimationSelectableLayout = getActivity().findViewById(R.id.estimationSelectableLayout);
        priceTitleTextView = getActivity().findViewById(R.id.priceTitleTextView);
        priceTextView = getActivity().findViewById(R.id.priceTextView);
        priceOrMoreTextView = getActivity().findViewById(R.id.priceOrMoreTextView);
        distanceTextView = getActivity().findViewById(R.id.distanceTextView);
        timeTextView = getActivity().findViewById(R.id.timeTextView);
        carTypesLayout = getActivity().findViewById(R.id.carTypesLayout);
        carTypesRecyclerView = getActivity().findViewById(R.id.carTypesRecyclerView);
        favoriteImageButton = getActivity().findViewById(R.id.favoriteImageButton);
        myLocationImageButton = getActivity().findViewById(R.id.myLocationImageButton);
        originFixedMarker = getActivity().findViewById(R.id.originFixedMarker);
        etaMinsTextView = getActivity().findViewById(R.id.etaMinsTextView);
        callTaxiButton = getActivity().findViewById(R.id.callTaxiButton);

        // A new request is created on each activity creation, so whatever the previous one held is
        // dropped.
        request = new CallTaxiRequest();

        // origem
        setOriginTitleAndDescription(null, null);
        getActivity().findViewById(R.id.originLayout).setOnClickListener(v -> showOriginSearch());

        //destino
        setDestinationTitleAndDescription(null, null);
        getActivity().findViewById(R.id.destinationLayout).setOnClickListener(v -> showDestinationSearch());

        // Clearing the destination goes through setDestination, which also resets route pricing
        // and re-centers the map on the origin.
        clearDestinationLayout.setOnClickListener(v -> setDestination(null));
        clearDestinationLayout.setVisibility(View.GONE);

        // favoritos
        favoriteImageButton.setOnClickListener(v -> showFavoritesDialog());

        // minha localização
        myLocationImageButton.setOnClickListener(v -> getCurrentLocationAndShow());

        // estimativa
        estimationLayout.setVisibility(View.GONE);
        // Tapping the estimate recalculates with the price shown on the map, both dialogs enabled
        // and no follow-up step.
        estimationSelectableLayout.setOnClickListener(v -> calculateRideCost(true, true, true, null));

        carTypesLayout.setVisibility(View.GONE);

        //zoom
        getActivity().findViewById(R.id.zoomInButton).setOnClickListener(v -> mapManager.zoomIn());
        getActivity().findViewById(R.id.zoomOutButton).setOnClickListener(v -> mapManager.zoomOut());

        // For this company_code value the call button loses its compound drawables and shows the
        // plain call label.
        if (getResources().getString(R.string.company_code).equals("0089")) {
            callTaxiButton.setCompoundDrawables(null, null, null, null);
            callTaxiButton.setText(R.string.call);
        }

        originFixedMarker.setVisibility(View.GONE);
        // Initial ETA label, which the radar loop later overwrites.
        etaMinsTextView.setText("Embarque");

        callTaxiButton.setOnClickListener(v -> callTaxiStart());

        // Only fine location is checked here. Without it, both permissions are requested and
        // startup continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            setUpLocationManager();

        } else {

            requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }, PERMISSION_REQUEST_ACCESS_LOCATION);

        }

    }

    public void originFixedMarkerSetVisible(boolean visible) {
        originFixedMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by the origin and destination rows. A null or empty title means there is no address:
     * only the hint shows and both texts are cleared. Otherwise the title shows, and the
     * description shows only when it is non-empty. For example, title "Home" with a null
     * description shows "Home" and leaves the description hidden and empty.
     */
    private void setTitleAndDescription(TextView hintView, TextView titleView, TextView descriptionView, String title, String description) {
        if (StringUtils.isNullOrEmpty(title)) {
            hintView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            titleView.setText("");
            descriptionView.setText("");
        } else {
            hintView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(StringUtils.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);
            titleView.setText(title);
            descriptionView.setText(StringUtils.isNullOrEmpty(description) ? "" : description);
        }
    }

    private void setOriginTitleAndDescription(String title, String description) {
        setTitleAndDescription(originHintTextView, originTitleTextView, originDescriptionTextView, title, description);
    }

    private void setDestinationTitleAndDescription(String title, String description) {
        setTitleAndDescription(destinationHintTextView, destinationTitleTextView, destinationDescriptionTextView, title, description);
    }

    /**
     * Start of the call chain. Without an origin it only shows a toast and goes no further.
     */
    private void callTaxiStart() {
        if (origin != null) {
            callTaxiCheckOrigin();
        } else {
            String message = getResources().getString(R.string.incorrect_address);
            AppUtils.showToastLong(getActivity(), message);
        }
    }

    /**
     * First step of the call chain. It handles the server list before anything else happens.
     */
    private void callTaxiCheckOrigin() {
        boolean useServersByLocation = getResources().getBoolean(R.bool.servers_by_location);
        String lastServerUpdatedCityAndState = Preferences.getServersByLocationLastCityAndState();
        // A server check happens only when per-location servers are enabled and no city/state from
        // an earlier update is stored. If the origin then needs a new list, it is fetched behind a
        // progress dialog. An update that fails or throws ends the chain with a toast. Every other
        // case moves straight on.
        if (useServersByLocation && StringUtils.isNullOrEmpty(lastServerUpdatedCityAndState)) {
            // verificar se é necessário atualizar a lista de servidores
            boolean shouldUpdate = new ServersByLocationService().shouldUpdateServers(origin);
            if (shouldUpdate) {
                // atualizar lista de servidores e continuar
                new ProgressDialogAsyncTask<Boolean>(getActivity(), getString(R.string.loading)) {
                    @Override
                    protected Boolean doInBackground() {
                        try {
                            return new ServersByLocationService().update(origin);
                        } catch (Exception e) {
                            Log.e(TAG, "erro inesperado", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onSuccess(Boolean result) {
                        // result is null if update threw, which counts as a failure.
                        if (Boolean.TRUE.equals(result)) {
                            callTaxiCheckOriginNonStandard();
                        } else {
                            Toast.makeText(activity, "Não foi obter servidores da localização.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            } else {
                // continuar
                callTaxiCheckOriginNonStandard();
            }
        } else {
            callTaxiCheckOriginNonStandard();
        }
    }

    /**
     * Second step. A standard city goes straight to confirmation with a null origin config; any
     * other origin first goes through the server's origin check.
     */
    private void callTaxiCheckOriginNonStandard() {
        if (AddressService.isStandardCity(origin, config)) {
            callTaxiShowConfirm(null);
            return;
        }
        callTaxiGetOriginNonStandard();
    }

    /**
     * Asks the server about a non-standard origin on an IO thread while a loading dialog shows.
     * Back on the main thread, a null reply or a failed status shows an alert and stops. A good
     * reply builds an origin-specific config and continues to the destination check.
     */
    private void callTaxiGetOriginNonStandard() {
        final LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        // A non-cancelable, OK-only alert. It returns null only so that it fits the Function type.
        Function<String, Void> showAlert = message -> {
            new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return null;
        };

        // doOnSubscribe and doFinally post to the main looper themselves, so the dialog is shown
        // and closed on the UI thread whatever thread calls them. Any error in the stream,
        // including one thrown by the network call, ends in the service-unavailable alert.
        Observable.fromCallable(() -> TaxifoneServiceClientFactory.create().originNonStandard(origin, loginRequest))
            .doOnSubscribe(it -> showLoadingProgressDialog())
            .doFinally(() -> dismissLoadingProgressDialog())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(it -> {
                try {
                    // With no reply, the generic message is used. With a failed reply, the
                    // server's error text is used, falling back to the generic message through
                    // LangUtil.valueOrElse.
                    if (it == null || !it.isStatusSuccess()) {
                        String message = it == null
                            ? getString(R.string.msg_service_unavailable)
                            : LangUtil.valueOrElse(it.getError(), getString(R.string.msg_service_unavailable));
                        showAlert.apply(message);
                        return;
                    }

                    // Config is read again from preferences here instead of using the config
                    // field. The overrides below are applied to this object, which is then passed
                    // down the chain.
                    ConfigResponse originConfig = PreferencesUtils.getObject("config", ConfigResponse.class);

                    // Each override applies only when the reply's field is non-empty, so an empty
                    // field keeps the stored value.
                    if (!StringUtils.isNullOrEmpty(it.getDesconto())) {
                        originConfig.setDesconto(it.getDesconto());
                    }
                    if (!StringUtils.isNullOrEmpty(it.getDescontoMsg())) {
                        originConfig.setDescontoMsg(it.getDescontoMsg());
                    }
                    if (!StringUtils.isNullOrEmpty(it.getDescontoValor())) {
                        // A discount value of exactly "0" is stored as null. For example, "0"
                        // becomes null and "5" stays "5".
                        originConfig.setDescontoValor(it.getDescontoValor().equals("0") ? null : it.getDescontoValor());
                    }
                    if (!StringUtils.isNullOrEmpty(it.getFixedPrice())) {
                        originConfig.setFixedPrice(it.getFixedPrice());
                    }
                    if (!StringUtils.isNullOrEmpty(it.getRideCostDescrParticular())) {
                        originConfig.setRideCostDescrParticular(it.getRideCostDescrParticular());
                    }
                    if (!StringUtils.isNullOrEmpty(it.getRideCostDescrCompany())) {
                        originConfig.setRideCostDescrCompany(it.getRideCostDescrCompany());
                    }

                    // A server message must be acknowledged before the chain continues, because
                    // the next step is attached to the OK button.
                    if (!StringUtils.isNullOrEmpty(it.getMsg())) {
                        new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(R.string.attention)
                            .setMessage(it.getMsg())
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> callTaxiCheckDestination(originConfig))
                            .show();
                    } else {
                        callTaxiCheckDestination(originConfig);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
            }, appEx -> showAlert.apply(getString(R.string.msg_service_unavailable)));
    }

    /**
     * Third step. With remote route calculation on and no destination, the ride is priced first
     * with no price on the map and no dialogs. Confirmation then runs only from that calculation's
     * success callback. In every other case it goes straight to confirmation.
     */
    private void callTaxiCheckDestination(ConfigResponse originConfig) {
        boolean remoteEnabled = new ConfigService().remoteRouteCalcEnabled();

        if (remoteEnabled && destination == null) {
            calculateRideCost(false, false, false, () -> callTaxiShowConfirm(originConfig));
        } else {
            callTaxiShowConfirm(originConfig);
        }
    }

    /**
     * Last step. It stops with an alert when config requires a destination and none is set.
     * Otherwise it writes the origin into the shared request and opens the call screen with the
     * origin, destination, origin config (null for standard cities) and any link data.
     */
    private void callTaxiShowConfirm(ConfigResponse originConfig) {
        if (config.askDestination() && destination == null) {
            new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.attention)
                .setMessage(R.string.destination_required)
                .setPositiveButton(R.string.ok, null)
                .show();
        } else {
            request.setOrigin(origin);
            CallTaxiActivity.show(request, origin, destination, originConfig, callTaxiLinkData, getContext());
        }
    }

    /**
     * Opens the address search for the origin. With an origin set, the search starts from it and
     * its coordinates, with the destination as the secondary address.
     */
    private void showOriginSearch() {
        try {
            Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
            if (origin != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, origin);
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(origin.getLatitude(), origin.getLongitude()));
                if (destination != null) {
                    intent.putExtra(AddressSearchActivity.EXTRA_IN_SECONDARY_ADDRESS, destination);
                }
                startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
            } else {
                // With no origin, the search waits for the current location. If the location Maybe
                // completes empty, doOnSuccess never runs and the search screen is not opened.
                getCurrentLatLng()
                        .doOnSuccess(it -> {
                            if (it != null) {
                                intent.putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, it);
                            }
                            startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
                        })
                        .subscribe();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Não foi possível obter localização.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the same search for the destination. The base point is the destination if set, then
     * the origin, then the current location, following the same rules as the origin search.
     */
    private void showDestinationSearch() {
        try {
            Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
            if (destination != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, destination);
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(destination.getLatitude(), destination.getLongitude()));
                if (origin != null) {
                    intent.putExtra(AddressSearchActivity.EXTRA_IN_SECONDARY_ADDRESS, origin);
                }
                startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
            } else if (origin != null) {
                // With no destination yet, the origin serves as both the base point and the
                // secondary address.
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(origin.getLatitude(), origin.getLongitude()));
                intent.putExtra(AddressSearchActivity.EXTRA_IN_SECONDARY_ADDRESS, origin);
                startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
            } else {
                getCurrentLatLng()
                        .doOnSuccess(it -> {
                            if (it != null) {
                                intent.putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, it);
                            }
                            startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
                        })
                        .subscribe();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Não foi possível obter localização.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for nearby cars around the given point off the main thread. On the main
     * thread it draws them and shows the ETA, then always reposts the radar runnable after
     * radarTimer seconds.
     */
    public void updateRadarAndScheduleNewExecution(int width, double lat, double lng, double radius) {
        Log.d(TAG, "atualizando radar...");
        new AsyncTask<Void, Void, RadarResponse>() {

            boolean isError;

            @Override
            protected RadarResponse doInBackground(Void... params) {
                try {
                    // The radius is cast to int, so 1500.9 becomes 1500.
                    return TaxifoneServiceClientFactory.create().radar(lat, lng, (int) radius, 50);
                } catch (Exception e) {
                    Log.e(TAG, "erro ao atualizar radar", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RadarResponse result) {
                try {
                    // A null result from a failed request throws here. The exception is caught and
                    // logged, and the repost below still happens.
                    if (!StringUtils.isNullOrEmpty(result.getCarlist())) {
                        mapManager.showTaxis("[" + result.getCarlist() + "]");
                    }
                    etaMinsTextView.setText(StringUtils.isNullOrEmpty(result.getEta()) ? "? min" : result.getEta() + " min");
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }

                // This is where the loop continues. Without this repost the radar would stop after
                // a single response.
                handler.postDelayed(updateRadarRunnable, config.getRadarTimer() * 1000);
            }
        }.execute();
    }

    /**
     * Does nothing when radarTimer is null or 0, so a zero timer turns the radar off.
     */
    public void startUpdatingRadar() {
        if (config.getRadarTimer() == null || config.getRadarTimer() == 0) {
            return;
        }

        // Pending runs are removed before the first immediate run is posted, so a queued run is
        // not doubled.
        stopUpdatingRadar();

        if (config.getRadarTimer() == null) {
            return;
        }

        // inicia o processo de atualização (que se auto executa dentro de um intervalo)

        shouldUpdateRadar = true;
        handler.post(updateRadarRunnable);
    }

    /**
     * Removes only queued runs. A radar request already in flight still reposts when it finishes,
     * but that run exits at the shouldUpdateRadar check.
     */
    private void stopUpdatingRadar() {
        handler.removeCallbacks(updateRadarRunnable);
        shouldUpdateRadar = false;
    }

    /**
     * With both ends set, it frames the origin and destination together. Otherwise it centers on
     * the current location after bias is applied, and does nothing if no location comes back.
     */
    private void getCurrentLocationAndShow() {
        if (origin != null && destination != null) {
            mapManager.showOriginAndDestination(
                new LatLng(origin.getLatitude(), origin.getLongitude()),
                new LatLng(destination.getLatitude(), destination.getLongitude()));
        } else {
            getLocationWithBias()
                    .doOnSuccess(it -> mapManager.showOrigin(it, true, false))
                    .subscribe();
        }
    }

    /**
     * Runs up to five attempts. The first runs at once, and each later one runs one second after
     * the previous attempt completed with no location.
     */
    private void tryGetCurrentLocationAndShowUpToMaxTimes() {
        tryGetCurrentLocationAndShow(1);
    }

    /**
     * A retry is scheduled only from doOnComplete, which an empty Maybe triggers. A found location
     * stops the chain. Attempts 1 to 5 run; attempt 6 returns at once.
     */
    private void tryGetCurrentLocationAndShow(int tryCount) {
        Runnable runnable = () -> {
            if (tryCount > 5) {
                return;
            }

            Log.i(TAG, "tentando obter localização; tentativa " + tryCount);

            // The providers are registered again on every attempt, so a provider the user has just
            // enabled is picked up.
            setUpLocationManager();
            getLocationWithBias()
                    .doOnSuccess(it -> mapManager.showOrigin(it, true))
                    .doOnComplete(() -> tryGetCurrentLocationAndShow(tryCount + 1))
                    .subscribe();
        };

        if (tryCount == 1) {
            runnable.run();
        } else {
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Only the first entry of the result is checked. If it is fine or coarse location and was
     * granted, the providers start and the map centers. An empty result, as happens when the
     * request is cancelled, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (permissions.length >= 1 &&
                        (
                                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                        permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        ) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the
                    // location-related task you need to do.

                    setUpLocationManager();

                    getCurrentLocationAndShow();

                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.

                    Toast.makeText(
                            getActivity(),
                            "Permissão para obter localização negada. Não será possível exibir localização atual do dispositivo.",
                            Toast.LENGTH_SHORT)
                            .show();

                }
                return;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Chooses how to find a location when the fragment becomes visible. After a return from the
     * settings screen, or when no origin is known yet, it retries the location. If GPS is off, it
     * offers the settings dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();

        mapManager.onStart();

        // The flag is cleared first, so only the first onStart after the user leaves for the
        // settings screen triggers this retry.
        if (didGoToGpsSettings) {

            didGoToGpsSettings = false;

            tryGetCurrentLocationAndShowUpToMaxTimes();

        } else if (!isGPSEnabled()) {

            showGpsSettingsDialog();

        } else if (origin == null) {

            tryGetCurrentLocationAndShowUpToMaxTimes();

        }

        // If no provider was usable at setup, it retries as well, unless the GPS settings dialog
        // is currently showing.
        if (!canGetLocation) {
            if (!isShowingGpsSettingsDialog) {
                tryGetCurrentLocationAndShowUpToMaxTimes();
            }
        }
    }

    /**
     * Reads the GPS provider state fresh on each call. The isGPSEnabled field, by contrast, is set
     * only in setUpLocationManager.
     */
    private boolean isGPSEnabled() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * On each resume it may re-center on the current location, then shows the favorites button
     * only when favorites exist, and restarts the radar.
     */
    @Override
    public void onResume() {
        super.onResume();

        // When the app-wide new-request flag is set, the map re-centers if a location is found,
        // the destination is cleared and the flag is reset. If the location Maybe completes empty,
        // switchIfEmpty turns that into an empty Optional, so the reset still happens.
        if (TaxifoneClientApplication.State.NewRequest.cleanData) {

            getLocationWithBias()
                .map(Optional::of)
                .switchIfEmpty(Maybe.just(Optional.<LatLng>empty()))
                .doOnSuccess(latlngAux -> {
                    if (latlngAux.isPresent()) {
                        mapManager.showOrigin(latlngAux.get(), true);
                    }
                    setDestination(null);
                    TaxifoneClientApplication.State.NewRequest.cleanData = false;
                })
                .subscribe();

        } else {

            // Otherwise the map re-centers only when the stored time is more than five minutes
            // old. For example, stored 1,000,000 ms and now 1,300,001 ms gives 300,001, which is
            // more than 300,000.
            long lastUpdateTime = PreferencesUtils.getLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY);

            // A stored 0 means no location has been read yet, so no re-center happens.
            if (lastUpdateTime != 0) {
                long currentTime = new Date().getTime();
                long fiveMinutesInMillis = 1000 * 60 * 5;
                if (currentTime - lastUpdateTime > fiveMinutesInMillis) {
                    getLocationWithBias()
                            .doOnSuccess(it -> mapManager.showOrigin(it, true))
                            .subscribe();
                }
            }
        }

        // Favorites are loaded through AppSchedulers.maybeIO. An empty Maybe is mapped to an empty
        // list, which hides the button.
        new TaxifoneAddressService()
                .findAllFavorite()
                .compose(AppSchedulers.maybeIO())
                .switchIfEmpty(Maybe.just(new ArrayList<>()))
                .doOnSuccess(it -> favoriteImageButton.setVisibility(it.isEmpty() ? View.GONE : View.VISIBLE))
                .subscribe();

        startUpdatingRadar();
    }

    /**
     * Stops work that should not run while the fragment is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Clears every pending message on the handler, including radar runs and the delayed
        // location retries.
        handler.removeCallbacksAndMessages(null);

        stopUpdatingRadar();

        // Unregisters any fused request that has not delivered yet. The legacy provider updates
        // stay registered until onDestroyView.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Receives the search results. The returned address is assigned to the field first and is then
     * passed to setOrigin or setDestination.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Check which request we're responding to

            case REQUEST_CODE_SEARCH_ADDRESS:
                // Only RESULT_OK with data is handled. A cancelled search leaves both addresses as
                // they were.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Address address = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                        origin = address;
                        if (address != null) {
                            // The user's own pick replaces the link's origin.
                            skipNextOriginChange = false;
                            setOrigin(address, true);
                        }
                    }
                }
                break;

            case REQUEST_CODE_SEARCH_DESTINATION:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Address address = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                        destination = address;
                        if (address != null) {
                            setDestination(address);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Chooses remote or local price calculation from the ConfigService flag on each call, so a
     * change to that flag applies from the next calculation.
     */
    private CalculateRideCostAsyncTask createCalculateRideCostAsyncTask() {
        boolean remoteEnabled = new ConfigService().remoteRouteCalcEnabled();

        if (remoteEnabled) {
            return new RemoteCalculateRideCostAsyncTask(getContext(), config);
        } else {
            return new LocalCalculateRideCostAsyncTask(getContext(), config);
        }
    }

    /**
     * showPriceOnMap decides whether the price shows on the map; showConfirmDialog and
     * showErrorDialog control the dialogs after the task ends. onSuccess runs only if every step
     * before it throws nothing.
     */
    private void calculateRideCost(boolean showPriceOnMap, boolean showConfirmDialog, boolean showErrorDialog, Runnable onSuccess) {
        CalculateRideCostAsyncTask calculateTask = createCalculateRideCostAsyncTask();

        // The task gets the shared request and the current origin. The destination, when set, is
        // added further down as coordinates only.
        calculateTask
                .setCallTaxiRequest(request)
                .setOriginAddress(origin);

        calculateTask
                .setShowCityWithoutValuesDialog(false)
                .setShowEstimationDialog(false)
                .setOnSuccess(it -> {
                    try {
                        // The route's first car type becomes the selected one. A route with no car
                        // types throws at get(0); the exception is logged and onSuccess is
                        // skipped.
                        RouteData routeData = it.getRouteData();

                        request.setRouteData(routeData);
                        request.setRouteCarType(routeData.getCarTypes().get(0));
                        request.setRouteDistanceInKm(it.getDistanceAndTime().distanceInKm);
                        request.setRouteTimeInMinutes(it.getDistanceAndTime().timeInMinutes);
                        request.setValorBandeiradaResponse(it.getValorBandeiradaResponse());

                        if (showPriceOnMap) {
                            showPrice(it);
                        }

                        // The dialog flags are set only after the calculation, because the task
                        // was created with both dialogs off. The title is read after showPrice, so
                        // it matches this result when the price is shown on the map.
                        it.setShowEstimationDialog(showConfirmDialog);
                        it.setShowCityWithoutValuesDialog(showErrorDialog);
                        it.setEstimationDialogTitle(priceTitleTextView.getText());
                        it.showDialogs();

                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                });

        if (destination != null) {
            calculateTask.setDestination(
                new LatLng(
                    destination.getLatitude(),
                    destination.getLongitude()
                )
            );
        }

        calculateTask.execute();
    }

    /**
     * Shows either a list of car types or a single price box, depending on how many car types the
     * route has.
     */
    private void showPrice(CalculateRideCostAsyncTask calculateTask) throws Exception {
        int carCount = request.getRouteData().getCarTypes().size();
        // With more than one car type the single-price box is hidden and a car-type list takes its
        // place. The adapter gets the shared request.
        if (carCount > 1) {
            // criar a lista de categorias

            estimationLayout.setVisibility(View.GONE);

            // xdpi is the screen's physical pixel density along x. The total item width is
            // converted from pixels to dp by dividing by density, and the two are compared after
            // subtracting 16. For example, 3 items of 240 px at density 3 give 240 dp; with xdpi
            // 420, 240 is less than 404, so the non-wrapping flexbox row with even spacing is
            // used. Anything wider gets a horizontal scrolling list.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float deviceWidthInDpi = displayMetrics.xdpi;

            float carTypesWidthInDpi = carCount * (getResources().getDimension(R.dimen.car_types_item_width) / displayMetrics.density);
            if (carTypesWidthInDpi > (deviceWidthInDpi - 16)) {
                carTypesLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                carTypesRecyclerView.setLayoutManager(carTypesLayoutManager);
            } else {
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                layoutManager.setFlexDirection(FlexDirection.ROW);
                layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
                layoutManager.setFlexWrap(FlexWrap.NOWRAP);
                carTypesRecyclerView.setLayoutManager(layoutManager);
            }

            CarTypesAdapter carTypesAdapter = new CarTypesAdapter(getContext(), request, carTypesRecyclerView);
            carTypesRecyclerView.setAdapter(carTypesAdapter);

            carTypesLayout.setVisibility(View.VISIBLE);
        } else {
            carTypesLayout.setVisibility(View.GONE);

            RidePrice routePrice = calculateTask.getPrice();

            RoutePriceType priceType = request.getRouteCarType().getPrice().getType();
            // The selected car type's price type name chooses the display. A null or empty name
            // counts as hidden. An unknown name matches no case and leaves the estimate box as it
            // was.
            switch (StringUtils.isNullOrEmpty(priceType.getName()) ? "hidden" : priceType.getName()) {
                case "estimation_with_discount":
                    showPriceEstimationWithDiscount(routePrice);
                    break;
                case "estimation_without_discount":
                    showPriceEstimationWithoutDiscount(routePrice);
                    break;
                case "hidden":
                    estimationLayout.setVisibility(View.GONE);
                    break;
                case "range":
                    showPriceRange(routePrice);
                    break;
                case "fixed_with_discount":
                    showPriceFixedWithDiscount(routePrice);
                    break;
                case "fixed_without_discount":
                    showPriceFixedWithoutDiscount(routePrice);
                    break;
            }

            // Distance and time are shown only when a case above left the box visible. Distance
            // gets one decimal in the current locale, plus a star for a straight-line distance.
            // For example, 12.34 straight gives "12.3 km*", or "12,3 km*" in a comma locale. Time
            // is shown in whole minutes.
            if (estimationLayout.getVisibility() == View.VISIBLE) {
                DistanceAndTime distanceAndTime = calculateTask.getDistanceAndTime();
                String distanciaTexto = String.format(LocaleUtil.getCurrent(getContext()), "%.1f km", distanceAndTime.distanceInKm);
                if (distanceAndTime.isStraightLine) {
                    distanciaTexto += "*";
                }
                distanceTextView.setText(distanciaTexto);
                timeTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "%d mins", distanceAndTime.timeInMinutes));
            }
        }
    }

    /**
     * Builds the price title. The fixed template is used only when the caller asks for fixed and
     * the car type's price is fixed. The title can include a discount part, and it includes the
     * price type label unless config hides it.
     */
    private void showPriceTitleWithDiscount(RidePrice routePrice, boolean fixed, boolean showDiscount) {
        RoutePrice price = request.getRouteCarType().getPrice();

        boolean hideMapPriceLabel = config.hideMapPriceLabel();
        String priceTypeLabel = hideMapPriceLabel ? "" : ", " + routePrice.getPriceTypeLabel();

        String priceTitleDiscount = "";
        // When the discount value is to be shown, the discount part carries the formatted amount,
        // with an "up to" prefix when the price has a discount step. Otherwise it is only a "with
        // discount" phrase. In both cases it appears only when showDiscount is true and the price
        // has a discount.
        if (PaymentService.showDiscountValue(price.getDiscountConfig())) {
            String discount = PaymentService.formatDiscountValue(routePrice.getDiscountString(), getContext());
            if (showDiscount && routePrice.hasDiscount()) {
                String priceTitleDescription = "";
                if (routePrice.getDiscountStep() != null) {
                    priceTitleDescription = getString(R.string.discount_description_up_to);
                }
                priceTitleDiscount = getString(R.string.price_title_discount, priceTitleDescription, discount, priceTypeLabel);
            }
        } else {
            if (showDiscount && routePrice.hasDiscount()) {
                priceTitleDiscount = String.format(" %s", getString(R.string.with_discount, priceTypeLabel));
            }
        }

        // The string resources may contain markup, which is why the result goes through
        // Html.fromHtml.
        String priceTitle = getString(
                fixed && price.isFixed() ? R.string.price_title_fixed : R.string.price_title_estimated,
                priceTitleDiscount);

        priceTitleTextView.setText(Html.fromHtml(priceTitle));

        // For this company_code value the title is red when the price is fixed and black
        // otherwise.
        if (getResources().getString(R.string.company_code).equals("0011")) {
            priceTitleTextView.setTextColor(price.isFixed() ? Color.RED : Color.BLACK);
        }
    }

    /**
     * Always builds an estimated-style title with no discount part, whatever the price type.
     */
    private void showPriceRange(RidePrice routePrice) {
        Double min;
        Double max = null;

        // With a discount, the range runs from the discounted value to the full value. Without
        // one, only a single value is shown.
        if (routePrice.hasDiscount()) {
            min = routePrice.getWithDiscount().doubleValue();
            max = routePrice.getValue().doubleValue();
        } else {
            min = routePrice.get().doubleValue();
        }

        showPriceTitleWithDiscount(routePrice, false, false);
        // Equal ends collapse into one number. In a dot-decimal locale, 20.0 to 25.5 shows
        // "R$20.00 - R$25.50" and 20.0 to 20.0 shows "R$20.00".
        if (max != null && max.doubleValue() != min.doubleValue()) {
            priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f - R$%.2f", min, max));
        } else {
            priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", min));
        }

        RoutePrice price = request.getRouteCarType().getPrice();
        // The "or more" label is hidden only when the car type's price is fixed.
        priceOrMoreTextView.setVisibility(price.isFixed() ? View.GONE : View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty variation adds a small red tag: VARIATION_B1 gives the flag-one label and any
     * other non-empty value gives the flag-two label. Without a variation only the amount is
     * shown, with two decimals in the current locale.
     */
    private void setPriceFixed(Double priceValue, String variation) {
        if (!StringUtils.isNullOrEmpty(variation)) {
            // mostrar o valor da bandeira
            String flagLabel = variation.equals(RidePrice.VARIATION_B1) ? getString(R.string.flag_one) : getString(R.string.flag_two);

            Spanned priceFormatedHtml = Html.fromHtml(String.format(LocaleUtil.getCurrent(getContext()),
                    "R$%.2f <small><font color='#FF0000'>(%s)</font></small>",
                    priceValue, flagLabel));

            priceTextView.setText(priceFormatedHtml);

        } else {
            String priceFormated = String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", priceValue);
            priceTextView.setText(priceFormated);
        }
    }

    /**
     * Shows the fixed amount from get(true) with the discount part in the title.
     */
    private void showPriceFixedWithDiscount(RidePrice routePrice) {
        showPriceTitleWithDiscount(routePrice, true, true);
        setPriceFixed(routePrice.get(true).doubleValue(), routePrice.getVariation());

        RoutePrice price = request.getRouteCarType().getPrice();
        priceOrMoreTextView.setVisibility(price.isFixed() ? View.GONE : View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the discounted variant, but the amount comes from get(false) and the title has no
     * discount part.
     */
    private void showPriceFixedWithoutDiscount(RidePrice routePrice) {
        showPriceTitleWithDiscount(routePrice, true, false);
        setPriceFixed(routePrice.get(false).doubleValue(), routePrice.getVariation());

        RoutePrice price = request.getRouteCarType().getPrice();
        priceOrMoreTextView.setVisibility(price.isFixed() ? View.GONE : View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The "or more" label always shows for estimates, whether or not the car type's price is
     * fixed.
     */
    private void showPriceEstimationWithDiscount(RidePrice routePrice) {
        showPriceTitleWithDiscount(routePrice, false, true);
        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", routePrice.get()));
        priceOrMoreTextView.setVisibility(View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceEstimationWithoutDiscount(RidePrice routePrice) throws Exception {
        showPriceTitleWithDiscount(routePrice, false, false);
        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", routePrice.get()));
        priceOrMoreTextView.setVisibility(View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * First stamps the location read time, so for the next five minutes onResume does not
     * re-center the map. If the favorites list is empty, a notice is shown; otherwise a
     * non-cancelable list opens.
     */
    private void showFavoritesDialog() {
        PreferencesUtils.setLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY, new Date().getTime());

        new TaxifoneAddressService()
                .findAllFavorite()
                .compose(AppSchedulers.maybeIO())
                .switchIfEmpty(Maybe.just(new ArrayList<>()))
                .doOnSuccess(favoriteAddressList -> {
                    if (favoriteAddressList.isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setCancelable(false)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.no_favorites)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        UserAddressAdapter favoriteAddressAdapter = new UserAddressAdapter(
                                getActivity(),
                                R.layout.favorite_list_row,
                                favoriteAddressList);

                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(R.string.my_favorites)
                                .setAdapter(favoriteAddressAdapter, (dialog, index) -> {
                                    // Picking a row closes the dialog and turns the stored
                                    // favorite into an Android address. A missing state (admin
                                    // area) means reverse-geocoding is needed before the address
                                    // becomes the origin; with a state it becomes the origin at
                                    // once.
                                    if (index >= 0 && favoriteAddressList != null) {
                                        dialog.dismiss();
                                        TaxifoneAddress taxifoneAddress = favoriteAddressList.get(index);
                                        Address address = AddressService.toAndroidAddress(taxifoneAddress);
                                        if (StringUtils.isNullOrEmpty(address.getAdminArea())) {
                                            favoriteFillState(taxifoneAddress, address);
                                        } else {
                                            favoriteSelectFinish(address);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                })
                .subscribe();
    }

    /**
     * In the background, reverse-geocodes the favorite's coordinates, takes the state from the
     * first match, normalizes it, writes it to the favorite and saves it. Success sets the address
     * as the origin; an error only shows a toast.
     */
    private void favoriteFillState(final TaxifoneAddress favorite, final Address address) {
        new ProgressDialogAsyncTask<Void>(getActivity(), getString(R.string.loading)) {

            @Override
            protected Void doInBackground() {
                // pegar estado com base na latlng
                TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(getActivity());
                List<Address> addressList = geocoder.findFromLocation(address.getLatitude(), address.getLongitude());
                Address resolvedAddress = addressList != null && !addressList.isEmpty() ? addressList.get(0) : null;

                // preencher estado
                address.setAdminArea(resolvedAddress.getAdminArea());
                AddressService.normalizeState(address);

                // salvar no registro
                favorite.setStateCode(address.getAdminArea());
                MainDB db = MainDB.getInstance();
                db.taxifoneAddressDao()
                        .update(favorite)
                        .compose(AppSchedulers.completableIO())
                        .subscribe();

                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                favoriteSelectFinish(address);
            }

            @Override
            protected void onError() {
                Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private void favoriteSelectFinish(final Address address) {
        // The user's own pick replaces the link's origin.
        skipNextOriginChange = false;
        setOrigin(address, true);
    }

    /**
     * Updates the server list for an address behind a progress dialog. A true result runs
     * onSuccess. A false, null or thrown result shows a toast and runs onError. Either callback
     * may be null.
     */
    private void updateServersByLocation(Address address, Callback onSuccess, Callback onError) {
        new ProgressDialogAsyncTask<Boolean>(getActivity(), getString(R.string.loading)) {
            @Override
            protected Boolean doInBackground() {
                try {
                    return new ServersByLocationService().update(address);
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
                return null;
            }

            @Override
            protected void onSuccess(Boolean result) {
                if (Boolean.TRUE.equals(result)) {
                    if (onSuccess != null) {
                        onSuccess.execute();
                    }
                } else {
                    Toast.makeText(activity, "Não foi obter servidores da localização.", Toast.LENGTH_SHORT).show();
                    if (onError != null) {
                        onError.execute();
                    }
                }
            }
        }.execute();
    }

    /**
     * Turns the stored link data into an origin and, if present, a destination, then shows them on
     * the header rows and map, with the link's price estimate when a destination exists.
     */
    public void showCallTaxiLinkData() {
        origin = new Address(new Locale("pt", "BR"));
        // Coordinates fall back to 0.0 when they cannot be parsed as numbers, so an unreadable
        // latitude becomes 0.0.
        origin.setLatitude(DoubleUtil.toDouble(callTaxiLinkData.startLatitude, 0.0d));
        origin.setLongitude(DoubleUtil.toDouble(callTaxiLinkData.startLongitude, 0.0d));
        origin.setThoroughfare(callTaxiLinkData.startPlace);
        AddressService.setAddressWithoutNumber(origin, true);

        destination = null;
        // A destination is built only when both of its coordinates are non-empty.
        if (!StringUtils.isNullOrEmpty(callTaxiLinkData.endLatitude) && !StringUtils.isNullOrEmpty(callTaxiLinkData.endLongitude)) {
            destination = new Address(new Locale("pt", "BR"));
            destination.setLatitude(DoubleUtil.toDouble(callTaxiLinkData.endLatitude, 0.0d));
            destination.setLongitude(DoubleUtil.toDouble(callTaxiLinkData.endLongitude, 0.0d));
            destination.setThoroughfare(callTaxiLinkData.endPlace);
        }

        // The background step fills in missing street names and updates servers; the completion
        // step updates the header rows, the map and the prices.
        new CallbackProgressDialogAsyncTask<>(getActivity(), getString(R.string.loading))
            .setDoInBackground(v -> {
                TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, getActivity());
                // An address with no street name is replaced by the first reverse-geocoded match.
                // An empty match list keeps the address built from the link.
                if (StringUtils.isNullOrEmpty(origin.getThoroughfare())) {
                    List<Address> list = geocoder.findFromLocation(origin.getLatitude(), origin.getLongitude());
                    if (!list.isEmpty()) {
                        origin = list.get(0);
                    }
                }
                if (destination != null && StringUtils.isNullOrEmpty(destination.getThoroughfare())) {
                    List<Address> list = geocoder.findFromLocation(destination.getLatitude(), destination.getLongitude());
                    if (!list.isEmpty()) {
                        destination = list.get(0);
                    }
                }

                // A failed server update only posts a warning to the UI thread; the link is still
                // shown.
                if (getResources().getBoolean(R.bool.servers_by_location)
                        && new ServersByLocationService().shouldUpdateServers(origin)) {
                    try {
                        new ServersByLocationService().update(origin);
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Não foi obter servidores da localização.", Toast.LENGTH_SHORT).show());
                    }
                }

                return null;
            })
            .setOnComplete(v -> {
                // The call button is enabled only when formatting produced some text. An origin
                // with neither a feature name nor a street gives "" and disables it.
                String originFormated = formatAddress(origin);
                callTaxiButton.setEnabled(!originFormated.isEmpty());
                if (!StringUtils.isNullOrEmpty(origin.getFeatureName())) {
                    setOriginTitleAndDescription(origin.getFeatureName(), originFormated);
                } else {
                    setOriginTitleAndDescription(originFormated, null);
                }

                if (!StringUtils.isNullOrEmpty(origin.getAdminArea())) {
                    TaxifoneClientApplication.setCurrentState(origin.getAdminArea());
                }

                // The estimate box is hidden when there is no destination; otherwise the
                // destination row is filled like the origin row.
                if (destination == null) {
                    setDestinationTitleAndDescription(null, null);
                    estimationLayout.setVisibility(View.GONE);
                } else {
                    String destinationFormated = formatAddress(destination);
                    if (!StringUtils.isNullOrEmpty(destination.getFeatureName())) {
                        setDestinationTitleAndDescription(destination.getFeatureName(), destinationFormated);
                    } else {
                        setDestinationTitleAndDescription(destinationFormated, null);
                    }
                }

                LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
                if (destination == null) {

                    mapManager.showOrigin(originLatLng, true, true);

                } else {

                    LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
                    mapManager.showOriginAndDestination(originLatLng, destinationLatLng);

                    try {
                        // The link's minimum and maximum estimates feed one calculator, which
                        // prices both cars and motorcycles.
                        CostMaxPriceCalculator valuesCalculator = new CostMaxPriceCalculator();

                        valuesCalculator.setCostMin(callTaxiLinkData.estimateMin);
                        // Without a min the max is ignored by the calculator.
                        valuesCalculator.setCostMax(callTaxiLinkData.estimateMax);

                        // Distance and time come straight from the link, with the time divided by
                        // 60 to turn seconds into minutes. The route data and first car type the
                        // task produces go into the shared request.
                        CalculateRideCostAsyncTask calculateTask = new LocalCalculateRideCostAsyncTask(getActivity(), config)
                                .setDistanceAndTime(callTaxiLinkData.distance, callTaxiLinkData.timeInSeconds / 60)
                                .setCarCalculator(valuesCalculator)
                                .setMotorcycleCalculator(valuesCalculator)
                                .setShowEstimationDialog(false)
                                .setShowCityWithoutValuesDialog(false)
                                .setEstimationDialogTitle(priceTitleTextView.getText());
                        // The link's route and car type, priced by the link's calculator.
                        request.setRouteData(calculateTask.getRouteData());
                        request.setRouteCarType(request.getRouteData().getCarTypes().get(0));

                        // Both estimates show a range, and a minimum alone shows one estimate.
                        // With no minimum nothing is shown here.
                        if (callTaxiLinkData.estimateMin != null && callTaxiLinkData.estimateMax != null) {
                            showPriceRange(valuesCalculator.getPrice());
                        } else if (callTaxiLinkData.estimateMin != null) {
                            showPriceEstimationWithoutDiscount(valuesCalculator.getPrice());
                        }

                        // The request gets the task's distance and time.
                        request.setRouteDistanceInKm(calculateTask.getDistanceAndTime().distanceInKm);
                        request.setRouteTimeInMinutes(calculateTask.getDistanceAndTime().timeInMinutes);

                        // showPrice then applies the car type's price type and may replace what
                        // was set just above.
                        showPrice(calculateTask);
                        calculateTask.showDialogs();

                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                }
                return null;
            })
            .execute();
    }

    /**
     * Public entry for every origin change. If a link skip is pending it only consumes it.
     * Otherwise it drops the link data, stores and normalizes the origin, and saves its
     * coordinates as the last origin. After a server list update, if one is needed, it refreshes
     * the header, call button, current state and map, and prices the ride when a destination
     * exists.
     */
    public void setOrigin(final Address addressParam, final boolean animate) {
        // Set in onCreate when a call-taxi link was loaded: the first map-driven origin change
        // is ignored, so the link's origin stays.
        if (skipNextOriginChange) {
            skipNextOriginChange = false;
            return;
        }

        callTaxiLinkData = null;

        // origin is static, so the new value is seen by every instance and by getOrigin.
        origin = addressParam;
        AddressService.normalizeState(origin);

        // The coordinates are saved before any server update, so they are stored even if that
        // update fails.
        Preferences.setLastOriginLatlng(new LatLng(origin.getLatitude(), origin.getLongitude()));

        Callback setOriginSuccess = () -> {
            // The call button follows the formatted address without the place name, while the
            // header row uses the place name and subtitle.
            String originFormated = AddressService.formatWithoutPlaceName(origin);
            callTaxiButton.setEnabled(!originFormated.isEmpty());

            TaxifoneAddress addressToShow = AddressService.toTaxifoneAddress(origin);
            setOriginTitleAndDescription(addressToShow.getPlaceName(), addressToShow.getPlaceSubtitle());

            if (!StringUtils.isNullOrEmpty(origin.getAdminArea())) {
                TaxifoneClientApplication.setCurrentState(origin.getAdminArea());
            }

            LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
            if (destination == null) {
                mapManager.showOrigin(originLatLng, animate, true);
            } else {
                LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
                mapManager.showOriginAndDestination(originLatLng, destinationLatLng);

                if (config.isCalcularValorCorrida()) {
                    // An origin change recalculates with the error dialog off (third flag false).
                    // A destination change shows it.
                    calculateRideCost(true, false, false, null);
                }
            }
        };

        // Per-location servers are checked before the origin is shown.
        if (getResources().getBoolean(R.bool.servers_by_location)) {
            boolean shouldUpdateServers = new ServersByLocationService().shouldUpdateServers(origin);
            if (shouldUpdateServers) {
                // The same callback is used for success and failure, so after a failed update the
                // toast appears and the origin is still shown.
                updateServersByLocation(addressParam, setOriginSuccess, setOriginSuccess);
            } else {
                setOriginSuccess.execute();
            }
        } else {
            setOriginSuccess.execute();
        }
    }

    /**
     * Clears the link data and the request's route, car type and estimate before anything else, so
     * no pricing from the previous destination stays on the request. A null address hides the
     * destination row, estimate and car list and re-centers on the origin. An address is shown,
     * framed with the origin and priced, with the error dialog on.
     */
    private void setDestination(final Address addressParam) {
        callTaxiLinkData = null;

        destination = addressParam;
        request.setRouteData(null);
        request.setRouteCarType(null);
        request.setEstimatedValue(null);

        if (destination == null) {

            setDestinationTitleAndDescription(null, null);
            estimationLayout.setVisibility(View.GONE);
            carTypesLayout.setVisibility(View.GONE);

            if (origin != null) {
                LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
                mapManager.showOrigin(originLatLng, true, true);
            }

            clearDestinationLayout.setVisibility(View.GONE);

        } else {

            TaxifoneAddress addressToShow = AddressService.toTaxifoneAddress(destination);
            setDestinationTitleAndDescription(addressToShow.getPlaceName(), addressToShow.getPlaceSubtitle());

            // With no origin yet, setOrigin shows both and prices the ride once it comes.
            if (origin != null) {
                LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
                LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
                mapManager.showOriginAndDestination(originLatLng, destinationLatLng);

                if (config.isCalcularValorCorrida()) {
                    calculateRideCost(true, false, true, null);
                }
            }

            clearDestinationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A feature name wins outright. Otherwise the street, number, sub-locality, sub-admin area
     * (unless already listed) and state are joined with commas, skipping empty parts. For example,
     * "Rua A", "10" and "SP" give "Rua A, 10, SP". No feature name and no street gives "". Any
     * exception is logged and "" is returned.
     */
    private String formatAddress(Address address) {
        String addressFormated = "";
        try {
            if (!StringUtils.isNullOrEmpty(address.getFeatureName())) {
                addressFormated = address.getFeatureName();
            } else if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
                List<String> parts = new ArrayList<>();
                parts.add(address.getThoroughfare());
                if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
                    parts.add(address.getSubThoroughfare());
                }
                if (!StringUtils.isNullOrEmpty(address.getSubLocality())) {
                    parts.add(address.getSubLocality());
                }
                // The contains check keeps the sub-admin area from repeating a part already in the
                // list, such as a sub-locality with the same name.
                if (!StringUtils.isNullOrEmpty(address.getSubAdminArea()) && !parts.contains(address.getSubAdminArea())) {
                    parts.add(address.getSubAdminArea());
                }
                if (!StringUtils.isNullOrEmpty(address.getAdminArea())) {
                    parts.add(address.getAdminArea());
                }
                addressFormated = TextUtils.join(", ", parts);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return addressFormated;
    }

    /**
     * Removes the legacy provider updates that setUpLocationManager registered. They stay active
     * until the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.e(LogUtil.getTag(getClass()), "erro ao obter localização", e);
            }
        }
    }

    /**
     * Keeps the latest fix for each provider and ignores fixes from any other provider.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            gpsLocation = location;
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * A resource flag chooses the source. The legacy path answers at once from cached fixes and
     * can be empty. The fused path waits for a fresh fix and only ever emits success.
     */
    private Maybe<LatLng> getCurrentLatLng() {
        if (getResources().getBoolean(R.bool.use_legacy_location_api)) {
            return getCurrentLatLngLegacy();
        } else {
            return getCurrentLatLngFused();
        }
    }

    @SuppressLint("MissingPermission")
    private Maybe<LatLng> getCurrentLatLngLegacy() {
        // Uses the network fix when GPSUtils.isBetterLocation rates it better than the GPS fix,
        // and the GPS fix otherwise. If the chosen fix is null, the result is an empty Maybe.
        Location location = GPSUtils.isBetterLocation(networkLocation, gpsLocation)
                ? networkLocation
                : gpsLocation;

        if (location == null) {
            return Maybe.empty();
        }

        // Records the read time for onResume's five-minute check.
        PreferencesUtils.setLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY, new Date().getTime());

        LatLng usuarioLatLng = lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        return Maybe.just(usuarioLatLng);
    }

    @SuppressLint("MissingPermission")
    private Maybe<LatLng> getCurrentLatLngFused() {
        // Each subscription replaces the previous fused callback, so only the latest request stays
        // registered, and an earlier pending subscription gets no value once it has been replaced.
        return Maybe.create(it -> {
            if (locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

            // Zero intervals at high accuracy ask for fixes as fast as the provider can give them.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            int locationUpdates = 1;
            locationCallback = new LocationCallback() {
                int locationCount;

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null || locationResult.getLastLocation() == null) {
                        return;
                    }

                    Location location = locationResult.getLastLocation();

                    Log.d(TAG, "onLocationResult: " + location);

                    // Counts usable fixes. When the count reaches locationUpdates, the Maybe
                    // succeeds with that fix and the callback unregisters itself; with
                    // locationUpdates at 1, the first fix is used.
                    locationCount++;
                    if (locationCount >= locationUpdates) {
                        LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        it.onSuccess(userLatLng);
                        it.onComplete();
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                }
            };

            // Callbacks are delivered on the main looper, so the Maybe emits on the main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        });
    }

    /**
     * Passes the raw location through AddressService.applyLocationBias on an IO scheduler. An
     * empty location stays empty and the bias step is skipped.
     */
    public Maybe<LatLng> getLocationWithBias() {
        return getCurrentLatLng()
                .flatMap(it -> AddressService.applyLocationBias(it).compose(AppSchedulers.singleIO()).toMaybe());
    }

    /**
     * Registers this fragment for updates from every enabled provider, network first and then GPS,
     * with a 5 s minimum time and a 5 m minimum distance. Each cached fix is seeded from that
     * provider's last known location. Failures are only logged, and the flags and fixes already
     * set stay as they were.
     */
    private void setUpLocationManager() {
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // If neither provider is enabled, nothing is registered and canGetLocation keeps its
            // previous value.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;

                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }

            }

        } catch (SecurityException e) {
            Log.e(LogUtil.getTag(getClass()), "erro ao obter localização", e);
        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro ao obter localização", e);
        }
    }

    /**
     * Offers the system location settings. Yes opens them and marks that the user went there, so
     * the next onStart retries the location. No just closes the dialog.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.gps_config));

        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.enable_gps));

        // Setting Positive "Yes" Btn
        alertDialog.setPositiveButton(R.string.yes,
                (dialog, which) -> {
                    // Goto Settings Activity
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(intent);

                    isShowingGpsSettingsDialog = false;
                    didGoToGpsSettings = true;
                });

        // Setting Negative "NO" Btn
        alertDialog.setNegativeButton(R.string.no,
                (dialog, which) -> {
                    dialog.cancel();
                    isShowingGpsSettingsDialog = false;
                    didDismissGpsSettingsDialog = true;
                });

        // Showing Alert Message
        alertDialog.show();

        // Set after show(), and cleared by either button. This is the window in which onStart
        // holds back its fallback retry.
        isShowingGpsSettingsDialog = true;
    }

    /**
     * Must run on the UI thread. Any dialog still showing is dismissed first, so at most one
     * loading dialog is open at a time.
     */
    private void showLoadingProgressDialogFromUIThread() {
        if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
            dismissLoadingProgressDialogFromUIThread();
        }

        loadingProgressDialog = new ProgressDialog(getContext(), ProgressDialog.STYLE_SPINNER);
        loadingProgressDialog.setCancelable(false);
        loadingProgressDialog.setTitle(R.string.wait);
        loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
        loadingProgressDialog.show();
    }

    private void dismissLoadingProgressDialogFromUIThread() {
        try {
            if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
                loadingProgressDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "erro ao fechar ProgressDialog", e);
        }
    }

    /**
     * Posts to the main looper so it can be called from any thread, such as the Rx callbacks in
     * callTaxiGetOriginNonStandard. Show and dismiss posts run in the order they were made.
     */
    private void showLoadingProgressDialog() {
        new Handler(Looper.getMainLooper()).post(() -> showLoadingProgressDialogFromUIThread());
    }

    private void dismissLoadingProgressDialog() {
        new Handler(Looper.getMainLooper()).post(() -> dismissLoadingProgressDialogFromUIThread());
    }

    /**
     * Static, so callers can read it without a fragment instance. It is null until the legacy path
     * has read a fix.
     */
    public static LatLng getLastLatLng() {
        return lastLatLng;
    }

    public CallTaxiRequest getRequest() {
        return request;
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result. For example, 20 dp
     * at density 2.75 gives 55 px, and 15 dp gives 41 px (41.25 truncated).
     */
    public void setOriginMarkerBottomPadding(int paddingInDp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        int paddingInPixels = (int) (paddingInDp * scale);
        originFixedMarker.setPadding(0, 0, 0, paddingInPixels);
    }

    /**
     * Static accessor for the origin shared by all instances. It is null until an origin has been
     * set.
     */
    public static Address getOrigin() {
        return origin;
    }
}
