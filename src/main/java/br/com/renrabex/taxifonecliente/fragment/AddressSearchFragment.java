/*
 * Lets the user pick an address and hands it back to the host activity. The address comes either
 * from geocoding a street, number and city typed into the search fields, or from a nearby venue
 * search when a venue query was passed in, in which case the fields are hidden. onCreateView reads
 * the factory arguments and wires the list and the search button, and doInitialSearch starts the
 * venue search once. Both background tasks replace addressList and then call showItems on the UI
 * thread. Tapping an item reverse-geocodes its coordinates to fill in the missing area fields. The
 * address is then either returned with RESULT_OK and the activity finished, or rejected with a
 * toast when it fails validation.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.FoursquareService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddressSearchFragment extends Fragment {
    private static final String TAG = AddressSearchFragment.class.getSimpleName();

    private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";
    private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
    private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
    private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";

    /**
     * Loaded from stored preferences at the end of onCreateView. doInitialSearch and the venue
     * task read the Foursquare client id and the points of interest from it, so both need the view
     * to have been created first.
     */
    private ConfigResponse config;

    /**
     * Set only when the argument is present and otherwise null, which makes doInitialSearch skip
     * the venue search. It is also passed to TaxifoneGeocoder.create for both the text-search
     * geocoder and the reverse lookup on tap.
     */
    LatLng baseLatLng;

    private EditText addressEditText;
    private EditText numberEditText;
    private EditText cityEditText;
    private LinearLayout searchFieldsLayout;
    private ProgressBar progressBar;
    private ListView listView;

    private TaxifoneGeocoder geocoder;

    /**
     * The one result list shared by both tasks. Each background run replaces it whole, and
     * showItems then builds a fresh adapter over it. It starts empty, so the list shows nothing
     * until a search finishes.
     */
    private List<Address> addressList = new ArrayList<>();

    /**
     * Set to true on the first doInitialSearch call even when the search is skipped, so later
     * calls never retry it.
     */
    private boolean initialSearchDone = false;

    /**
     * A non-empty value selects venue mode: the search fields are hidden, the search button gets
     * no listener and the geocoder field is never created.
     */
    private String foursquareQuery;

    public AddressSearchFragment() {
    }

    /**
     * Only non-null arguments are stored, which is why onCreateView and the venue task test with
     * containsKey. A null foursquareFilterByState leaves the key absent and is handled the same as
     * false.
     */
    public static AddressSearchFragment newInstance(Address baseAddress, LatLng baseLatLng, String foursquareQuery, Boolean foursquareFilterByState) {
        AddressSearchFragment fragment = new AddressSearchFragment();
        Bundle args = new Bundle();
        if (baseAddress != null) {
            args.putParcelable(ARG_BASE_ADDRESS, baseAddress);
        }
        if (baseLatLng != null) {
            args.putParcelable(ARG_BASE_LATLNG, baseLatLng);
        }
        if (foursquareQuery != null) {
            args.putString(ARG_FOURSQUARE_QUERY, foursquareQuery);
        }
        if (foursquareFilterByState != null) {
            args.putBoolean(ARG_FOURSQUARE_FILTER_BY_STATE, foursquareFilterByState);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.address_search_fragment, container, false);

        searchFieldsLayout = rootView.findViewById(R.id.searchFieldsLayout);
        addressEditText = rootView.findViewById(R.id.addressEditText);
        numberEditText = rootView.findViewById(R.id.numberEditText);
        cityEditText = rootView.findViewById(R.id.cityEditText);
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        listView = rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // registra a hora da última atualização de localização
            PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

            // The shown list's item: a search still running may have replaced addressList.
            final Address selectedAddress = (Address) parent.getItemAtPosition(position);

            // The reverse lookup runs in the background behind a progress dialog and uses only the
            // first address that findFromLocation returns. onError shows a short toast instead and
            // keeps the screen open.
            new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
                @Override
                protected Address doInBackground() {
                    return TaxifoneGeocoder.create(baseLatLng, getActivity()).findFromLocation(selectedAddress.getLatitude(), selectedAddress.getLongitude()).get(0);
                }

                @Override
                protected void onSuccess(Address result) {
                    // Only these four area fields are copied from the looked-up result. Street,
                    // number and coordinates keep the values the tapped item already had.
                    selectedAddress.setSubLocality(result.getSubLocality());
                    selectedAddress.setSubAdminArea(result.getSubAdminArea());
                    selectedAddress.setAdminArea(result.getAdminArea());
                    selectedAddress.setPostalCode(result.getPostalCode());

                    // The subtitle is computed from the enriched address, so it must come after
                    // the copies above. Validation then checks this same object.
                    TaxifoneAddress taxAddress = AddressService.toTaxifoneAddress(selectedAddress);
                    AddressService.setPlaceSubtitle(selectedAddress, taxAddress.computePlaceSubtitle());

                    // When validation fails the activity stays open, so the user can tap another
                    // item.
                    if (!AddressService.isOriginOrDestinationValid(selectedAddress)) {
                        Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, selectedAddress);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }

                @Override
                protected void onError() {
                    Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
                }
            }.execute();

        });

        // Without the argument baseLatLng stays null, which later skips the venue search.
        if (getArguments().containsKey(ARG_BASE_LATLNG)) {
            baseLatLng = getArguments().getParcelable(ARG_BASE_LATLNG);
        }

        foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);

        // Text-search mode applies when the query is null or empty.
        if (StringUtils.isNullOrEmpty(foursquareQuery)) {
            Address baseAddress = null;
            if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
            }
            // When a base address was given, the fields are prefilled: its title and subtitle text
            // go into the address field, its sub-thoroughfare into the number field and its
            // sub-admin area into the city field.
            if (baseAddress != null) {
                TaxifoneAddress baseTaxAddress = AddressService.toTaxifoneAddress(baseAddress);
                addressEditText.setText(baseTaxAddress.getTitleAndSubtitle());
                numberEditText.setText(baseAddress.getSubThoroughfare());
                cityEditText.setText(baseAddress.getSubAdminArea());
            }

            // Created only in text mode. AddressSearchAsyncTask depends on it, and that task is
            // started only by this button.
            geocoder = TaxifoneGeocoder.create(baseLatLng, getActivity());
            rootView.findViewById(R.id.searchButton).setOnClickListener(view -> {
                UiUtils.hideKeyboard(getActivity());
                // Empty fields are left out before joining. For example, address "Rua A", an empty
                // number and city "Campinas" give "Rua A, Campinas". If all three are empty, no
                // search starts.
                List<String> searchTerms = new ArrayList<>();
                if (!addressEditText.getText().toString().isEmpty()) {
                    searchTerms.add(addressEditText.getText().toString());
                }
                if (!numberEditText.getText().toString().isEmpty()) {
                    searchTerms.add(numberEditText.getText().toString());
                }
                if (!cityEditText.getText().toString().isEmpty()) {
                    searchTerms.add(cityEditText.getText().toString());
                }

                String searchString = TextUtils.join(", ", searchTerms);
                if (!searchString.isEmpty()) {
                    new AddressSearchAsyncTask().execute(searchString);
                }
            });
        } else {
            // desativa os campos de busca de endereço
            searchFieldsLayout.setVisibility(View.GONE);
        }

        config = Preferences.getConfigResponse();

        return rootView;
    }

    /**
     * Called by the host to start the venue search. It does nothing without a base location or
     * when the configured client id is null or empty.
     */
    public void doInitialSearch() {
        if (!initialSearchDone) {
            if (baseLatLng != null && !StringUtils.isNullOrEmpty(config.getFoursquareClientId())) {
                new FoursquareSearchAsyncTask().execute();
            }
            initialSearchDone = true;
        }
    }

    /**
     * Each call builds a new adapter over the current addressList and replaces the one already on
     * the list view.
     */
    public void showItems() {
        SimpleAddressAdapter adapter = new SimpleAddressAdapter(getActivity(), addressList);
        listView.setAdapter(adapter);
    }

    /**
     * Geocodes the joined search text, which is its only parameter, asking for up to 30 results
     * through findFromLocationNameAndSort. The results replace addressList before onPostExecute
     * shows them.
     */
    class AddressSearchAsyncTask extends AsyncTask<String, Void, Void> {
        private final Integer SEARCH_RESULTS = 30;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... addresses) {
            addressList = geocoder.findFromLocationNameAndSort(addresses[0], SEARCH_RESULTS);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task leaves the progress bar and the shown list as they were.
            if (isCancelled()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            showItems();
        }
    }

    /**
     * Runs the venue search around baseLatLng with the query argument. It then puts any configured
     * points of interest close to the base location ahead of the venue results.
     */
    class FoursquareSearchAsyncTask extends AsyncTask<Void, Void, Void> {
        private final Integer SEARCH_RESULTS = 30;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A state filter is used only when the flag argument was stored as true and the base
            // address has an admin area. That name is trimmed and converted with
            // BrazilUtils.stateNameToCode; in every other case state stays null.
            Boolean filterByState = null;
            if (getArguments().containsKey(ARG_FOURSQUARE_FILTER_BY_STATE)) {
                filterByState = getArguments().getBoolean(ARG_FOURSQUARE_FILTER_BY_STATE);
            }
            String state = null;
            if (filterByState != null && filterByState) {
                Address baseAddress = null;
                if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                    baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
                }
                if (baseAddress != null) {
                    state = baseAddress.getAdminArea();
                    if (state != null) {
                        state = state.trim();
                        state = BrazilUtils.stateNameToCode(state);
                    }
                }
            }
            addressList = new FoursquareService().search(baseLatLng.latitude, baseLatLng.longitude, foursquareQuery, state, true);

            // When this resource flag is set, each venue result's feature name and thoroughfare
            // are swapped with each other.
            if (getResources().getBoolean(R.bool.foursquare_use_airport_terminal)) {
                for (Address address : addressList) {
                    String featureName = address.getFeatureName();
                    String thoroughfare = address.getThoroughfare();

                    address.setThoroughfare(featureName);
                    address.setFeatureName(thoroughfare);
                }
            }

            // Configured points within 300 metres of the base location become addresses that carry
            // only their coordinates and, as thoroughfare, their name. These are placed ahead of
            // the venue results. For example, a point 250 m away is kept and listed first, while
            // one 301 m away is dropped. An empty point list leaves addressList as it is.
            if (baseLatLng != null) {
                List<PointOfInterest> allPoints = config.getPointsItems();

                if (!allPoints.isEmpty()) {
                    List<Address> nearPoints = Stream.of(allPoints).filter(item -> {
                        // Location.distanceBetween writes the distance in metres into results[0],
                        // so the array needs at least one slot.
                        float[] results = new float[]{0};
                        Location.distanceBetween(baseLatLng.latitude, baseLatLng.longitude, item.lat, item.lng, results);
                        return results[0] <= 300;
                    }).map(item -> {
                        Address address = new Address(LocaleUtil.getCurrent(getContext()));
                        address.setLatitude(item.lat);
                        address.setLongitude(item.lng);
                        address.setThoroughfare(item.name);
                        return address;
                    }).toList();

                    nearPoints.addAll(addressList);
                    addressList = nearPoints;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            showItems();
        }
    }

}
