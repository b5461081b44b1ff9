/*
 * Lets the user pick an address, by typing into a search field or by choosing from a nearby
 * Foursquare list, and returns the chosen Android Address to the host activity as
 * EXTRA_OUT_ADDRESS with RESULT_OK, then finishes it. onCreate loads the config. onCreateView
 * picks one autocomplete adapter (old Google Places API, Google autocomplete key, or HERE) and
 * wires the text field, list and try-again button. onStart and onStop connect and disconnect the
 * Places client. A list tap is routed to a background task that resolves full details, checks the
 * street number and validity, and sets the result; the shared flags isShowingFoursquareResults and
 * isTemporaryGoogleSearchActive decide which source the tap is resolved against.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.adapter.AddressPlaceSearchAdapter;
import br.com.renrabex.taxifonecliente.adapter.GooglePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.HerePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.OriginalPlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.FoursquareService;
import br.com.renrabex.taxifonecliente.service.GooglePlacePlainService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesResultItem;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the Play services connection callbacks so that the old Places client, when built, can
 * run the first filter once it connects.
 */
public class AddressPlaceSearchFragment extends Fragment implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = AddressPlaceSearchFragment.class.getSimpleName();

	/**
	 * newInstance writes each optional argument key only when its value is non-null, so later
	 * containsKey checks tell a missing value from a false one.
	 */
	private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
	private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";
	private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
	private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";
	private static final String ARG_DO_INITIAL_SEARCH = "ARG_DO_INITIAL_SEARCH";

	private GoogleApiClient mGoogleApiClient;
	private AddressPlaceSearchAdapter mAdapter;

	/**
	 * Holds the Foursquare results, with any nearby points of interest first; while Foursquare
	 * results are shown, list positions index straight into this list.
	 */
	private List<Address> addressList = new ArrayList<>();

	private ConfigResponse config;

	private LatLng baseLatLng;
	private Address baseAddress;
	private String foursquareQuery;

	private EditText addressEditText;
	private String googlePlaceSessionToken;
	private Button tryAgainButton;
	private LinearLayout searchFieldsLayout;
	private ListView listView;
	private FrameLayout tryAgainLayout;

	/**
	 * Boxed so that null means not yet computed; see isPlaceOldApiActive.
	 */
	private Boolean cachedIsPlaceOldApiActive;
	/**
	 * True while the list shows Foursquare results, so item clicks index addressList instead of
	 * the autocomplete adapter; the next text change switches back.
	 */
	private boolean isShowingFoursquareResults;
	/**
	 * Set for good once the try-again button is pressed; from then on the Google adapter and the
	 * detail lookup use the try-again key.
	 */
	private boolean isTemporaryGoogleSearchActive = false;
	private boolean initialSearchDone = false;
	/**
	 * Counts filter requests made while resumed; it is reset in onResume and added to the
	 * application-wide counter in onPause.
	 */
	private int placeAutocompleteCallCount;

	/**
	 * Packs the optional inputs into arguments. A null foursquareFilterByState is left out, which
	 * the Foursquare task treats like false (no state filter); doInitialSearch is always stored.
	 */
	public static AddressPlaceSearchFragment newInstance(Address baseAddress,
														 LatLng baseLatLng, String foursquareQuery,
														 Boolean foursquareFilterByState, boolean doInitialSearch) {
		AddressPlaceSearchFragment fragment = new AddressPlaceSearchFragment();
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
		args.putBoolean(ARG_DO_INITIAL_SEARCH, doInitialSearch);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Computed once and cached, and it reads config, so it must not run before onCreate. It is
	 * true only when the resource flag is set and the config lists at least one autocomplete key.
	 */
	private boolean isPlaceOldApiActive() {
		if (cachedIsPlaceOldApiActive == null) {
			cachedIsPlaceOldApiActive = getResources().getBoolean(R.bool.place_old_api_active)
					&& !config.getPlaceAutocompleteKeyList().isEmpty();
		}
		return cachedIsPlaceOldApiActive;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read here so that config is set before onCreateView calls isPlaceOldApiActive and reads
		// config keys.
		config = Preferences.getConfigResponse();
		foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.address_place_search_fragment, container, false);

		searchFieldsLayout = view.findViewById(R.id.searchFieldsLayout);
		addressEditText = view.findViewById(R.id.addressEditText);
		listView = view.findViewById(R.id.listView);
		tryAgainLayout = view.findViewById(R.id.tryAgainLayout);
		tryAgainButton = view.findViewById(R.id.tryAgainButton);

		if (getArguments().containsKey(ARG_BASE_LATLNG)) {
			baseLatLng = getArguments().getParcelable(ARG_BASE_LATLNG);
		}

		if (isPlaceOldApiActive()) {
			mGoogleApiClient = new GoogleApiClient.Builder(getContext()).addApi(Places.GEO_DATA_API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}

		LatLngBounds bounds = null;
		if (baseLatLng != null) {
			// 50000 m gives a box of about 50 km each way around the base point. It only bounds
			// the old-API adapter; the other adapters get baseLatLng and a 5000000 radius
			// directly.
			double[] mapBoundsArray = getBoundingBox(baseLatLng.latitude, baseLatLng.longitude, 50000);
			bounds = new LatLngBounds(new LatLng(mapBoundsArray[0], mapBoundsArray[1]),
					new LatLng(mapBoundsArray[2], mapBoundsArray[3]));
		}

		// Adapter priority is old Places API, then the Google autocomplete key, then the HERE key.
		// If none is configured mAdapter stays null, and the text watcher and doInitialSearch
		// check for that; onConnected runs only with the old Places API's adapter.
		if (isPlaceOldApiActive()) {
			mAdapter = new OriginalPlaceAutocompleteAdapter(getActivity(), mGoogleApiClient, bounds, null);
		} else if (!StringUtils.isNullOrEmpty(config.getPlaceAutocompleteKey())) {
			mAdapter = setupGooglePlaceAdapter();
		} else if (!StringUtils.isNullOrEmpty(config.getGeocodeKeyHere())) {
			mAdapter = new HerePlaceAutocompleteAdapter(getActivity(), baseLatLng, 5000000);
		}

		addressEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(@NonNull CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(@NonNull CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(@NonNull Editable editable) {
				// Text set while the fragment is not resumed, such as the base address prefilled
				// in onCreateView, starts no search. Text set later, for example by a tap's
				// onSuccess, does start one and is counted as a call.
				if (isResumed()) {
					// Any typing after Foursquare results leaves that mode, so the next tap is
					// resolved through the autocomplete adapter.
					if (isShowingFoursquareResults) {
						isShowingFoursquareResults = false;
						listView.setTextFilterEnabled(true);
					}
					listView.setAdapter(mAdapter);
					if (mAdapter != null) {
						mAdapter.getFilter().filter(editable.toString());

						placeAutocompleteCallCount++;
					}

					// Offers the try-again search once at least three non-blank characters are
					// typed: "  ab " trims to length 2 and keeps it hidden, while "abc" shows it.
					// It is not shown after the try-again search has started, or when no try-again
					// key is configured.
					if (!isTemporaryGoogleSearchActive
							&& !StringUtils.isNullOrEmpty(config.getGeocodeKeyTryAgain())
							&& editable.toString().trim().length() >= 3) {
						tryAgainLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Clearing the field also fires the text watcher, which filters with empty text once
		// resumed.
		view.findViewById(R.id.clearButton).setOnClickListener(v ->
                addressEditText.setText(""));
		listView.setOnItemClickListener((parent, itemView, position, id) ->
                listViewOnItemClick(position));

		tryAgainLayout.setVisibility(View.GONE);
		// isTemporaryGoogleSearchActive is set first, so setupGooglePlaceAdapter picks the
		// try-again key and makes a fresh session token; later taps then take the Google branch of
		// listViewOnItemClick.
		tryAgainButton.setOnClickListener(v -> {
            isTemporaryGoogleSearchActive = true;
            tryAgainLayout.setVisibility(View.GONE);

            mAdapter = setupGooglePlaceAdapter();
            listView.setAdapter(mAdapter);
            mAdapter.getFilter().filter(addressEditText.getText().toString());
        });

		// With a Foursquare query the search field is hidden and only Foursquare results appear.
		// Otherwise the base address, if given, prefills the field with the cursor at the end.
		if (StringUtils.isNullOrEmpty(foursquareQuery)) {
			if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
				baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
			}
			if (baseAddress != null) {
				TaxifoneAddress initialTaxifoneAddress = AddressService.toTaxifoneAddress(baseAddress);
				addressEditText.setText(initialTaxifoneAddress.computePlaceName());
				addressEditText.setSelection(addressEditText.getText().length());
			}
		} else {
			searchFieldsLayout.setVisibility(View.GONE);
		}

		// Runs last so the views, adapter and prefilled text it uses are already in place.
		if (getArguments().getBoolean(ARG_DO_INITIAL_SEARCH)) {
			doInitialSearch();
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isPlaceOldApiActive()) {
			// The client exists only when isPlaceOldApiActive was true in onCreateView, and the
			// cached answer keeps this check consistent with that.
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		placeAutocompleteCallCount = 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Adds this visit's count to the application-wide total; onResume then restarts it from
		// zero, so no call is counted twice.
		TaxifoneClientApplication.State.placeAutocompleteCalls += placeAutocompleteCallCount;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (isPlaceOldApiActive()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Runs the first search only once: Foursquare results near the base location when
	 * available, otherwise the autocomplete filter with the current text.
	 */
	public void doInitialSearch() {
		if (!initialSearchDone) {
			// Foursquare needs both a base location and a client id. Otherwise the current text,
			// either the prefilled base address or empty, goes to the autocomplete filter.
			if (baseLatLng != null && !StringUtils.isNullOrEmpty(config.getFoursquareClientId())) {
				isShowingFoursquareResults = true;
				new FoursquareSearchAsyncTask(getActivity()).execute();
			} else {
				listView.setAdapter(mAdapter);
				listView.setTextFilterEnabled(true);
				if (mAdapter != null) {
					mAdapter.getFilter().filter(addressEditText.getText());
				}
			}
			initialSearchDone = true;
		}
	}

	private GooglePlaceAutocompleteAdapter setupGooglePlaceAdapter() {
		// Makes a new token on every call. The same token is later passed to
		// GooglePlacePlainService, so the detail fetch shares the session of the suggestions that
		// led to it.
		googlePlaceSessionToken = UUID.randomUUID().toString();

		String apiKey;
		if (isTemporaryGoogleSearchActive) {
			apiKey = config.getGeocodeKeyTryAgain();
		} else {
			// The same key whose presence chose this adapter: the first of the list, else the
			// single autocomplete key.
			apiKey = config.getPlaceAutocompleteKey();
		}

		return new GooglePlaceAutocompleteAdapter(getActivity(), baseLatLng, 5000000, apiKey,
				googlePlaceSessionToken);
	}

	/**
	 * Resolves the tapped row into a full Address in one of three ways: Foursquare rows by reverse
	 * geocoding their coordinates, HERE suggestions by fetching their href, and Google predictions
	 * by place id. A path that passes isOriginOrDestinationValid ends the activity with RESULT_OK;
	 * a failed check shows a toast and keeps the screen open.
	 */
	private void listViewOnItemClick(final int position) {
		UiUtils.hideKeyboard(getActivity());
		if (isShowingFoursquareResults) {
			// Update location
			PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY",
					new Date().getTime());

			final Address selectedAddress = addressList.get(position);
			new ProgressDialogAsyncTask<Address>(getActivity(),
					getString(R.string.loading)) {
				@Override
				protected Address doInBackground() {
					// Reverse geocodes the row's coordinates. Only the four fields copied in
					// onSuccess come from the result, so the Foursquare name and coordinates are
					// kept.
					List<Address> list = TaxifoneGeocoder.create(baseLatLng, getActivity())
							.findFromLocation(selectedAddress.getLatitude(),
									selectedAddress.getLongitude());
					return list.get(0);
				}

				@Override
				protected void onSuccess(Address details) {
					selectedAddress.setSubLocality(details.getSubLocality());
					selectedAddress.setSubAdminArea(details.getSubAdminArea());
					selectedAddress.setAdminArea(details.getAdminArea());
					selectedAddress.setPostalCode(details.getPostalCode());
					TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(selectedAddress);
					String subtitle = taxifoneAddress.computePlaceSubtitle();
					// The subtitle is computed from the merged address and stored back on it
					// before validation.
					AddressService.setPlaceSubtitle(selectedAddress, subtitle);

					if (!AddressService.isOriginOrDestinationValid(selectedAddress)) {
						Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
					} else {
						final Intent outData = new Intent();
						outData.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, selectedAddress);
						getActivity().setResult(Activity.RESULT_OK, outData);
						getActivity().finish();
					}
				}

				@Override
				protected void onError() {
					Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();
				}
			}.execute();
		} else if (StringUtils.isNullOrEmpty(config.getPlaceAutocompleteKey())
				&& !isTemporaryGoogleSearchActive) {
			if (!StringUtils.isNullOrEmpty(config.getGeocodeKeyHere())) {
				// Captured so that the background task and onSuccess read items from the adapter
				// the tap came from, even if mAdapter is replaced in the meantime.
				final AddressPlaceSearchAdapter adapter = mAdapter;
				final HereAutoSuggestResultItem autoSuggestItem =
						(HereAutoSuggestResultItem) adapter.getItem(position);

				new ProgressDialogAsyncTask<Address>(getActivity(),
						getString(R.string.loading)) {
					@Override
					protected Address doInBackground() {
						// A non-OK response or a result without a location makes doInBackground
						// return null.
						final HttpRequest request = HttpRequest.get(autoSuggestItem.getHref());
						if (request.ok()) {
							final Gson gson = new Gson();
							final HerePlacesResultItem placeResult =
									gson.fromJson(request.body(), HerePlacesResultItem.class);

							if (placeResult.getLocation() != null) {
								Address address = AddressService.toAndroidAddress(placeResult,
										autoSuggestItem.getVicinityNormalized());

								if (address != null) {
									// When the state is not one BrazilUtils.stateExists accepts,
									// or the sub-admin area is empty, both are replaced from a
									// reverse geocode of the same point and the state is
									// normalized. An empty geocode result leaves them unchanged.
									if (!BrazilUtils.stateExists(address.getAdminArea())
											|| StringUtils.isNullOrEmpty(address.getSubAdminArea())) {
										List<Address> list = TaxifoneGeocoder.create(getActivity()).findFromLocation(
												address.getLatitude(), address.getLongitude());
										if (!list.isEmpty()) {
											address.setAdminArea(list.get(0).getAdminArea());
											address.setSubAdminArea(list.get(0).getSubAdminArea());

											// Normalize state
											AddressService.normalizeState(address);

										}
									}
								}
								return address;
							}
						}
						return null;
					}

					@Override
					protected void onSuccess(Address details) {
						// When street numbers are required, the field first gets the suggestion
						// title; the fragment is resumed, so this also refilters the list.
						if (config.isMustHaveStreetNumber()) {
							addressEditText.setText(((HereAutoSuggestResultItem)
									adapter.getItem(position)).getTitle());
							// Only "building" and "street-square" results need a number. For
							// example, such a result without a house number becomes "Title, " with
							// the cursor after the comma and a prompt, and the screen stays open.
							boolean validCategory = Arrays.asList("building", "street-square").contains(
									AddressService.getAddressCategory(details));

							if (validCategory && StringUtils.isNullOrEmpty(details.getSubThoroughfare())) {
								String inputContainsNumberText = ((HereAutoSuggestResultItem) adapter.getItem(position)).getTitle() + ", ";
								addressEditText.setText(inputContainsNumberText);
								addressEditText.setSelection(inputContainsNumberText.length());
								Toast.makeText(getContext(), R.string.enter_address_number,
										Toast.LENGTH_LONG).show();
							} else if (!AddressService.isOriginOrDestinationValid(details)) {
								Toast.makeText(getContext(), R.string.address_details_error,
										Toast.LENGTH_SHORT).show();
							} else {
								final Intent outData = new Intent();
								outData.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, details);
								getActivity().setResult(Activity.RESULT_OK, outData);
								getActivity().finish();
							}
						} else if (!AddressService.isOriginOrDestinationValid(details)) {
							Toast.makeText(getContext(), R.string.address_details_error,
									Toast.LENGTH_SHORT).show();
						} else {
							final Intent outData = new Intent();
							outData.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, details);
							getActivity().setResult(Activity.RESULT_OK, outData);
							getActivity().finish();
						}
					}

					@Override
					protected void onError() {
						Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();
					}
				}.execute();
			}
		} else {

			// In the Google branch, the old Places API path hands the place id to
			// mUpdatePlaceDetailsCallback; otherwise the details come from GooglePlacePlainService
			// in a background task.
			final GooglePlaceAutocompleteAdapter autocompleteAdapter =
					(GooglePlaceAutocompleteAdapter) mAdapter;
			final GooglePlacePrediction prediction = autocompleteAdapter.getItem(position);
			final String placeId = prediction.getPlaceId();

			if (isPlaceOldApiActive()) {
				Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
						.setResultCallback(mUpdatePlaceDetailsCallback);
			} else {
				new ProgressDialogAsyncTask<Address>(getActivity(),
						getString(R.string.loading)) {
					@Override
					protected Address doInBackground() {
						final String apiKey;
						// Follows the same rule as the adapter's key, so the try-again search
						// fetches details with the key that produced its suggestions.
						if (isTemporaryGoogleSearchActive) {
							apiKey = config.getGeocodeKeyTryAgain();
						} else {
							apiKey = config.getPlaceAutocompleteKeyList().get(0);
						}

						final GooglePlacePlainService googlePlacePlainService =
								new GooglePlacePlainService(apiKey, googlePlaceSessionToken);
						return AddressService.toAndroidAddress(
								googlePlacePlainService.fetchPlaceDetails(placeId), prediction.getDescription());
					}

					@Override
					protected void onSuccess(Address address) {
						if (config.isMustHaveStreetNumber()) {
							addressEditText.setText(autocompleteAdapter.getItem(position)
									.getStructuredFormatting().getMainText());
							// Results whose premises contain "establishment" skip the number
							// check. Any other result without a street number becomes "MainText, "
							// in the field with a prompt, as in the HERE branch.
							if (!address.getPremises().contains("establishment") &&
									StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
								String inputContainsNumberText = autocompleteAdapter.getItem(position)
										.getStructuredFormatting().getMainText() + ", ";
								addressEditText.setText(inputContainsNumberText);
								addressEditText.setSelection(inputContainsNumberText.length());
								Toast.makeText(getContext(), R.string.enter_address_number,
										Toast.LENGTH_LONG).show();
							} else if (!AddressService.isOriginOrDestinationValid(address)) {
								Toast.makeText(getContext(), R.string.address_details_error,
										Toast.LENGTH_SHORT).show();
							} else {
								final Intent outData = new Intent();
								outData.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
								getActivity().setResult(Activity.RESULT_OK, outData);
								getActivity().finish();
							}
						} else if (!AddressService.isOriginOrDestinationValid(address)) {
							Toast.makeText(getContext(), R.string.address_details_error,
									Toast.LENGTH_SHORT).show();
						} else {
							final Intent outData = new Intent();
							outData.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
							getActivity().setResult(Activity.RESULT_OK, outData);
							getActivity().finish();
						}
					}

					@Override
					protected void onError() {
						Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();
					}
				}.execute();
			}
		}
	}

	/**
	 * The buffer is released on both paths. freeze() gives an immutable Place that stays usable
	 * after release and inside the background task.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = places -> {
        if (!places.getStatus().isSuccess()) {
            // Request did not complete successfully
            Log.e(TAG, "Place query did not complete. Error: " +
                    places.getStatus().toString());
            places.release();
            return;
        }
        // Get the Place object from the buffer.
        final Place place = places.get(0);
        onGooglePlaceSelected(place.freeze());
        places.release();
    };

	/**
	 * Turns a Place from the old API into an Address: by reverse geocoding its coordinates when
	 * the resource key is empty, otherwise by geocoding its place id with that Google key.
	 */
	private void onGooglePlaceSelected(final Place place) {
		new ProgressDialogAsyncTask<Address>(getActivity(),
				getString(R.string.loading)) {
			@Override
			protected Address doInBackground() {
				Address address = null;
				try {
					String googleReverseGeocodeKey = getString(R.string.places_reverse_geocode_key);
					if (StringUtils.isNullOrEmpty(googleReverseGeocodeKey)) {
						List<Address> list = TaxifoneGeocoder.create(null, getActivity()).findFromLocation(
								place.getLatLng().latitude, place.getLatLng().longitude);
						if (!list.isEmpty()) {
							address = list.get(0);
						}
					} else {
						// Get address elements from google placeId
						final TaxifoneGeocoder taxifoneGeocoder =
								TaxifoneGeocoder.createGoogleGeocoder(googleReverseGeocodeKey,
										place.getLatLng(),
										getActivity());
						address = taxifoneGeocoder.findFromPlaceId(place.getId());

						// Replace address elements with place elements
						CharSequence placeName = LangUtil.valueOrElse(place.getName(), "");
						// The place name becomes the feature name unless it equals the street
						// name. A place named "Central Station" on "Main Street" gets it; one
						// named "Main Street" keeps the geocoder's.
						if (!placeName.equals(address.getThoroughfare())) {
							address.setFeatureName(place.getName().toString());
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "erro inesperado", e);
				}
				return address;
			}

			@Override
			protected void onSuccess(Address androidAddress) {

				// Fallback when geocoding gave nothing: the place name, the full address text as
				// thoroughfare, and the place's coordinates.
				if (androidAddress == null) {
					androidAddress = new Address(Locale.getDefault());
					String placeName = place.getName().toString();
					if (!StringUtils.isNullOrEmpty(placeName)) {
						androidAddress.setFeatureName(placeName);
					}
					androidAddress.setThoroughfare(place.getAddress().toString());
					androidAddress.setLatitude(place.getLatLng().latitude);
					androidAddress.setLongitude(place.getLatLng().longitude);
				}

				// Update location
				PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY",
						new Date().getTime());

				if (!AddressService.isOriginOrDestinationValid(androidAddress)) {
					Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
				} else {
					final Intent outData = new Intent();
					outData.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, androidAddress);
					// Checked because the fragment may have been detached while the task ran.
					if (getActivity() != null) {
						getActivity().setResult(Activity.RESULT_OK, outData);
						getActivity().finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * Approximates a box of the given distance in meters around a point. One latitude degree is
	 * taken as 110.574235 km and one longitude degree as 110.572833 km times cos(latitude). For
	 * 50000 m at latitude -23.5: 50/110.574 ≈ 0.452 degrees of latitude; cos ≈ 0.917 gives ≈ 101.4
	 * km per degree, so ≈ 0.493 degrees of longitude. Returns {minLat, minLong, maxLat, maxLong},
	 * the southwest then the northeast corner. Near the poles the cosine nears zero and the
	 * longitude span grows without bound.
	 */
	private double[] getBoundingBox(double latitude, double longitude, int distance) {
		double radLat = Math.toRadians(latitude);

		double longDegFactorForKm = Math.cos(radLat) * 110.572833;
		double latDegMaxDiff = (double) distance / 1000 / 110.574235;
		double maxLat = latitude + latDegMaxDiff;
		double minLat = latitude - latDegMaxDiff;
		double longDegMaxDiff = (double) distance / 1000 / longDegFactorForKm;
		double maxLong = longitude + longDegMaxDiff;
		double minLong = longitude - longDegMaxDiff;
		return new double[]{minLat, minLong, maxLat, maxLong};
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// Runs only after the old-API client connects, and it repeats the filter for the text
		// already in the field.
		mAdapter.getFilter().filter(addressEditText.getText().toString());
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "conexão suspensa");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.d(TAG, "falha na conexão: " + connectionResult);
	}

	/**
	 * Runs the Foursquare search for the base location and query, optionally limited to the base
	 * address's state, then shows the results with nearby points of interest first.
	 */
	class FoursquareSearchAsyncTask extends ProgressDialogAsyncTask<Void> {

		private final Integer SEARCH_RESULTS = 30;

		public FoursquareSearchAsyncTask(Activity activity) {
			super(activity, activity.getResources().getString(R.string.loading));
		}

		@Override
		protected Void doInBackground() {
			final String finalState;
			// Tri-state: a missing key gives null, and only an explicit true turns on the state
			// filter.
			Boolean filterByState = getArguments().containsKey(ARG_FOURSQUARE_FILTER_BY_STATE) ? getArguments().getBoolean(ARG_FOURSQUARE_FILTER_BY_STATE) : null;
			if (Boolean.TRUE.equals(filterByState)) {
				Address baseAddress = getArguments().containsKey(ARG_BASE_ADDRESS) ? getArguments().getParcelable(ARG_BASE_ADDRESS) : null;
				String state = baseAddress.getAdminArea();
				// The base address's state name is trimmed and converted to a state code for the
				// search; a null name passes null.
				finalState = state != null ? BrazilUtils.stateNameToCode(state.trim()) : state;
			} else {
				finalState = null;
			}

			addressList = new FoursquareService().search(baseLatLng.latitude,
                    baseLatLng.longitude, foursquareQuery, finalState, true);

			if (baseLatLng != null) {
				// Prepend nearby points of interest
				final List<PointOfInterest> taxiStands = config.getPointsItems();
				if (!taxiStands.isEmpty()) {
					// Points of interest within 300 m of the base point, mapped by
					// filterByDistanceAndSortAndMapToAddress, are placed before the Foursquare
					// results.
					final int TAXI_SEARCH_RADIUS_METERS = 300;
					List<Address> filteredTaxi = AddressService.filterByDistanceAndSortAndMapToAddress(
							TAXI_SEARCH_RADIUS_METERS, baseLatLng, taxiStands);
					filteredTaxi.addAll(addressList);
					addressList = filteredTaxi;
				}
			}

			return null;
		}

		@Override
		protected void onSuccess(Void data) {
			// Skips touching the views when the task was cancelled.
			if (isCancelled()) return;

			SimpleAddressAdapter simpleAddressAdapter =
					new SimpleAddressAdapter(getActivity(), addressList);
			listView.setAdapter(simpleAddressAdapter);
		}

	}

}
