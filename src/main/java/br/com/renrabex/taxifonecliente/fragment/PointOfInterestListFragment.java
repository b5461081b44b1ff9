/*
 * Lists the points of interest from the saved config and, when one is tapped, turns it into an
 * address that is returned to the calling activity. The tap starts a background task with a
 * progress dialog. That task reverse-geocodes the point's coordinates and then combines the first
 * geocoded address with the point's own data and the current locale. A valid result is placed in
 * the result intent under AddressSearchActivity.EXTRA_OUT_ADDRESS and the host activity finishes.
 * An invalid result or a failed lookup only shows a toast.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.view.adapter.PointOfInteresAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PointOfInterestListFragment extends Fragment {

	private static final String TAG = PointOfInterestListFragment.class.getSimpleName();

	private ListView listView;

	private List<PointOfInterest> entityList;

	public static PointOfInterestListFragment newInstance() {
		return new PointOfInterestListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.point_of_interest_list_fragment, container, false);

		listView = view.findViewById(R.id.listView);

		listView.setOnItemClickListener((parent, itemView, position, id) -> {
			// The position indexes directly into entityList because the adapter is built from that
			// same list.
			PointOfInterest interest = entityList.get(position);

			ProgressDialogAsyncTask<Address> task = new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {

				@Override
				protected Address doInBackground() {
					// Runs off the main thread, with a geocoder created for the tapped point's own
					// coordinates.
					TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(
							new LatLng(interest.lat, interest.lng), getActivity());
					List<Address> list =  geocoder.findFromLocation(interest.lat, interest.lng);
					// Only the first match is used.
					return list.get(0);
				}

				@Override
				protected void onSuccess(Address address) {

					// Merges the point's data, the current locale and the geocoded address into
					// the address that is returned.
					Address resp = AddressService.createPointOfInterestAddress(interest, LocaleUtil.getCurrent(getContext()), address);

					if (!AddressService.isOriginOrDestinationValid(resp)) {
						Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, resp);
						// RESULT_OK together with the address lets the caller read the selection,
						// and finishing closes this screen.
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				}

				@Override
				protected void onError() {
					Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
				}

			};
			task.execute();

		});

		// Filled after the listener is registered but before the view is returned, so no tap can
		// reach the listener before the list exists.
		entityList = Preferences.getConfigResponse().getPointsItems();
		PointOfInteresAdapter adapter = new PointOfInteresAdapter(getActivity(), entityList);
		listView.setAdapter(adapter);

		return view;
	}
}
