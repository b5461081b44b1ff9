/*
 * Lets the user look up a street address from street, number and city, and returns the chosen
 * match to the caller. onCreate fills the fields from an optional Address extra and builds a
 * geocoder around an optional base LatLng. The search button joins the non-empty fields into one
 * query and starts EasyGeoCodeTask. That task retries the geocoder in the background, stores the
 * matches in the shared addressList field and shows them through LocationSearchResultAdapter.
 * Tapping a row finishes with RESULT_OK and the selected Address under the "address" extra.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeocodeActivity extends TaxifoneListActivity {
	/**
	 * Keys set by the caller: a LatLng given to the geocoder as its base location, and an Address
	 * used only to fill in the form.
	 */
	public static String EXTRA_IN_BASE_LATLNG = "EXTRA_IN_BASE_LATLNG";
	public static String EXTRA_IN_BASE_ADDRESS = "EXTRA_IN_BASE_ADDRESS";
	private Toolbar toolbar;
	private EditText mLocationSearchEditText;
	private Context mContext;
	private TaxifoneGeocoder geocoder;
	private List<Address> addressList;
	private ProgressBar progressBar;
	private EditText numberEditText;
	private EditText cityEditText;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.easy_geo_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;

		Address address;
		String name = "";
		String number = "";
		String city = "";

		// The assignment inside the condition keeps an extra that is present but null from being
		// dereferenced. Missing parts of the address become empty strings.
		if (getIntent().hasExtra(EXTRA_IN_BASE_ADDRESS) && (address = getIntent().getParcelableExtra(EXTRA_IN_BASE_ADDRESS)) != null) {
			name = StringUtils.stringOrBlank(address.getThoroughfare());
			number = StringUtils.stringOrBlank(address.getSubThoroughfare());
			city = StringUtils.stringOrBlank(address.getSubAdminArea());
		}

		LatLng baseLocation = null;

		if (getIntent().hasExtra(EXTRA_IN_BASE_LATLNG)) {
			baseLocation = getIntent().getParcelableExtra(EXTRA_IN_BASE_LATLNG);
		}

		geocoder = TaxifoneGeocoder.create(baseLocation, this);
		mLocationSearchEditText = findViewById(R.id.location_search_edit_text);
		mLocationSearchEditText.setText(name);

		numberEditText = findViewById(R.id.numberEditText);
		numberEditText.setText(number);

		cityEditText = findViewById(R.id.cityEditText);
		cityEditText.setText(city);

		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				List<CharSequence> input = new ArrayList<CharSequence>();

				if (!mLocationSearchEditText.getText().toString().isEmpty()) {
					input.add(mLocationSearchEditText.getText().toString());
				}

				if (!numberEditText.getText().toString().isEmpty()) {
					input.add(numberEditText.getText().toString());
				}

				if (!cityEditText.getText().toString().isEmpty()) {
					input.add(cityEditText.getText().toString());
				}

				// Example: street "Rua A", an empty number and city "X" give "Rua A, X". When all
				// three are empty the query is empty and no task starts.
				String query = TextUtils.join(", ", input);

				if (!query.isEmpty()) {
					new EasyGeoCodeTask().execute(query);
				}
			}
		});

		progressBar = findViewById(R.id.progressBar);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// addressList is null until a search has finished with results, and again while a
				// new search clears it.
				if (position < 0) return;
				if (addressList == null) return;

				// Stores the current time in milliseconds under this preferences key before
				// returning the selection.
				PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());
				// Positions map straight onto addressList, because the same list backs the
				// adapter.
				Address address = addressList.get(position);
				Intent intent = new Intent();
				intent.putExtra("address", address);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void ToastIt(String stringToShow) {
		Toast.makeText(mContext, stringToShow, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs one geocoder search off the UI thread while the progress bar is shown. It writes its
	 * matches into the activity's addressList field, which the item click listener also reads.
	 */
	private class EasyGeoCodeTask extends AsyncTask<String, Void, Boolean> {
		private LocationSearchResultAdapter locationResultAdapter;
		/**
		 * RESPONSE_LIMIT bounds the retries. SEARCH_RESULTS is the most matches asked of the
		 * geocoder on each attempt.
		 */
		private final Integer RESPONSE_LIMIT = 3;
		private final Integer SEARCH_RESULTS = 30;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... address) {
			int count = 0;
			// Cleared first, so a failed search leaves no old list for the click listener to index
			// into.
			addressList = null;

			// retries the lookup until a non-empty result or the attempt limit is reached
			while (addressList == null && count <= RESPONSE_LIMIT) {
				// An empty result is turned into null so the loop goes on. Trace: attempts run
				// with count 0, 1, 2 and 3. On the fourth, count equals RESPONSE_LIMIT and the
				// method returns whether that attempt found anything, so there are at most four
				// lookups. A hit on an earlier attempt ends the loop and returns true.
				addressList = geocoder.findFromLocationNameAndSort(address[0], SEARCH_RESULTS);
				if (addressList.isEmpty())
					addressList = null;
				if (count == RESPONSE_LIMIT)
					return addressList != null;
				count++;
			}

			return true;
		}

		protected void onPostExecute(Boolean noError) {
			try {
				// When noError is false, the && stops before reading addressList, which is then
				// null. Any exception while building the adapter is dropped, and the list view
				// keeps its previous adapter.
				if (noError && !addressList.isEmpty()) {
					locationResultAdapter = new LocationSearchResultAdapter(addressList);
					getListView().setAdapter(locationResultAdapter);
				}
			} catch (Exception e) {
			} finally {
				// In finally, so the progress bar is hidden after every search.
				progressBar.setVisibility(View.GONE);
			}

		}


	}

	/**
	 * Holder kept in each row's tag, so the name TextView is looked up once per inflated row.
	 */
	private class LocationAddressResultViewWrapper {

		View base;
		TextView locationName = null;

		LocationAddressResultViewWrapper(View base) {
			this.base = base;
		}

		TextView getName() {

			// Finds the view on first use and caches it.
			if (locationName == null) {
				locationName = base.findViewById(R.id.easy_geo_location_name_text_view);
			}

			return locationName;
		}

	}

	private class LocationSearchResultAdapter extends ArrayAdapter<Address> {

		LocationSearchResultAdapter(List<Address> addressList) {
			super(mContext, R.layout.easy_geo_location_row, addressList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LocationAddressResultViewWrapper wrapper = null;
			Address item = getItem(position);

			View row = convertView;

			// Recycled rows already carry a wrapper in their tag; only new rows are inflated.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.easy_geo_location_row, parent, false);
				wrapper = new LocationAddressResultViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (LocationAddressResultViewWrapper) row.getTag();
			}

			// Shows the first two address lines joined by ", ". A missing line becomes an empty
			// string, so an address whose only line is "Rua A, 10" shows "Rua A, 10, ".
			String locationName = TextUtils.join(", ", new String[] { item.getAddressLine(0) == null ? "" : item.getAddressLine(0), item.getAddressLine(1) == null ? "" : item.getAddressLine(1) });

			wrapper.getName().setText(locationName);
			return row;
		}

	}

}
