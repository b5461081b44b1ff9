/*
 * Shows the user's stored addresses in a list (favorites, recents or a combined list) and returns
 * the tapped one to the hosting activity as its result. newInstance packs the list type and up to
 * two addresses to hide into arguments. onCreateView reads them, wires the list and starts the
 * matching loader, which fills items and the adapter asynchronously. A tap reads items at the
 * tapped position, so items must be loaded before a selection. If the chosen address has no known
 * state, fillState reverse-geocodes it, saves the state back to the database and then finishes.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.view.adapter.AddressSelectAdapter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

public class UserAddressSelectFragment extends Fragment {
    public static final String ARG_LIST_TYPE = "ARG_LIST_TYPE";
    /**
     * List types that choose which loader runs; only the combined type applies the addresses to
     * evict.
     */
    public static final int LIST_TYPE_RECENT = 0;
    public static final int LIST_TYPE_FAVORITE = 1;
    public static final int LIST_TYPE_FAVORITE_AND_RECENT = 2;
    /**
     * Argument keys for up to two addresses whose coordinates are filtered out of the combined
     * list; an absent key leaves the matching field null.
     */
    public static final String ARG_ADDRESS_TO_EVICT_1 = "ARG_ADDRESS_TO_EVICT_1";
    public static final String ARG_ADDRESS_TO_EVICT_2 = "ARG_ADDRESS_TO_EVICT_2";
    private static final String TAG = "UserAddressSelectFragment";
    private int listType;
    private ListView listView;
    /**
     * Rows currently bound to the list, indexed by click position; null until a loader succeeds.
     */
    private List<TaxifoneAddress> items;
    private Address addressToEvict1;
    private Address addressToEvict2;

    /**
     * Null evict addresses are not stored, so getParcelable later returns null for them.
     */
    static public UserAddressSelectFragment newInstance(int listType, Address addressToEvict1, Address addressToEvict2) {
        UserAddressSelectFragment f = new UserAddressSelectFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, listType);
        if (addressToEvict1 != null) {
            args.putParcelable(ARG_ADDRESS_TO_EVICT_1, addressToEvict1);
        }
        if (addressToEvict2 != null) {
            args.putParcelable(ARG_ADDRESS_TO_EVICT_2, addressToEvict2);
        }
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Falls back to LIST_TYPE_RECENT when the argument is missing.
        this.listType = getArguments().getInt(ARG_LIST_TYPE, LIST_TYPE_RECENT);
        this.addressToEvict1 = getArguments().getParcelable(ARG_ADDRESS_TO_EVICT_1);
        this.addressToEvict2 = getArguments().getParcelable(ARG_ADDRESS_TO_EVICT_2);
        View view = inflater.inflate(R.layout.address_select_fragment, container, false);
        this.listView = view.findViewById(R.id.listView);
        this.listView.setOnItemClickListener((a, v, position, id) -> {
            onItemSelect(a, v, position, id);
        });

        TextView emptyText = view.findViewById(R.id.emptyTextView);
        if (listType == LIST_TYPE_FAVORITE) {
            emptyText.setText(R.string.no_favorites);
        } else if (listType == LIST_TYPE_RECENT) {
            emptyText.setText(R.string.no_recent);
        } else if (listType == LIST_TYPE_FAVORITE_AND_RECENT) {
            emptyText.setText(R.string.no_favorite_or_recent);
        }
        // Starts hidden; setEmptyView then lets the ListView show it while the adapter is null or
        // has no rows.
        emptyText.setVisibility(View.GONE);
        this.listView.setEmptyView(emptyText);

        loadData();

        return view;
    }

    private void onItemSelect(AdapterView<?> a, View v, int position, long id) {
        // Stores the current time in milliseconds under a preference key before handling the
        // choice.
        PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());
        TaxifoneAddress taxifoneAddress = this.items.get(position);
        Address address = AddressService.toAndroidAddress(taxifoneAddress);
        // Only favorites copy extra data; recents and the combined list pass the address through
        // unchanged.
        if (this.listType == LIST_TYPE_FAVORITE) {
            onSelectFavorite(address, taxifoneAddress);
        } else if (this.listType == LIST_TYPE_RECENT) {
            onSelectRecent(address, taxifoneAddress);
        }

        // An address whose admin area is a recognised state is returned at once; otherwise the
        // state is looked up first.
        if (BrazilUtils.stateExists(address.getAdminArea())) {
            finish(address);
        } else {
            fillState(taxifoneAddress, address);
        }
    }

    private void onSelectRecent(Address address, TaxifoneAddress taxifoneAddress) {
        //do nothing
    }

    /**
     * Copies the stored name and reference onto the Android Address so they travel with the
     * result.
     */
    private void onSelectFavorite(Address address, TaxifoneAddress taxifoneAddress) {
        AddressService.setFavoriteName(address, taxifoneAddress.getName());
        AddressService.setFavoriteReference(address, taxifoneAddress.getReference());
    }

    private void loadData() {
        if (listType == LIST_TYPE_FAVORITE) {
            loadFavorites();
        } else if (listType == LIST_TYPE_RECENT) {
            loadRecent();
        } else if (listType == LIST_TYPE_FAVORITE_AND_RECENT) {
            loadFavoritesAndRecent();
        }
    }

    private void loadFavorites() {
        TaxifoneAddressService service = new TaxifoneAddressService();
        // Runs the database Maybe on IO schedulers; an error or an empty Maybe leaves items and
        // the adapter as they were.
        service.findAllFavorite()
                .compose(AppSchedulers.maybeIO())
                .doOnSuccess(items -> {
                    this.items = items;
                    AddressSelectAdapter adapter = new AddressSelectAdapter(getActivity(), R.layout.address_select_row, items, false);
                    this.listView.setAdapter(adapter);
                })
                .onErrorComplete()
                .subscribe();
    }

    private void loadRecent() {
        TaxifoneAddressService service = new TaxifoneAddressService();
        service.findAllRecent()
                .compose(AppSchedulers.maybeIO())
                .doOnSuccess(items -> {
                    this.items = items;
                    AddressSelectAdapter adapter = new AddressSelectAdapter(getActivity(), R.layout.address_select_row, items, false);
                    this.listView.setAdapter(adapter);
                })
                .onErrorComplete()
                .subscribe();
    }

    private void loadFavoritesAndRecent() {
        TaxifoneAddressService service = new TaxifoneAddressService();
        // Fetches favorites and recents with arguments 3 and 5, then drops rows whose coordinates
        // match either evict address. For example, with only the first evict address set, latLng2
        // is null and only matches of latLng1 are removed.
        service.findFavoritesAndRecent(3, 5)
                .compose(AppSchedulers.singleIO())
                .doOnSuccess(items -> {

                    if (this.addressToEvict1 != null || this.addressToEvict2 != null) {
                        LatLng latLng1 = AddressService.addressToLatLng(this.addressToEvict1, null);
                        LatLng latLng2 = AddressService.addressToLatLng(this.addressToEvict2, null);
                        this.items = Stream.of(items).filter(it -> {
                            return ((latLng1 == null) || !AddressService.isSameLatLng(it.getLatLng(), latLng1)) &&
                                    ((latLng2 == null) || !AddressService.isSameLatLng(it.getLatLng(), latLng2));
                        }).collect(Collectors.toList());
                    } else {
                        this.items = items;
                    }
                    // The combined list uses its own row layout and passes true to the adapter,
                    // unlike the single-type lists.
                    AddressSelectAdapter adapter = new AddressSelectAdapter(getActivity(), R.layout.address_favorite_and_recent_select_row, this.items, true);
                    this.listView.setAdapter(adapter);
                    FragmentActivity activity = getActivity();
                    // Tells the search activity which rows were shown, after filtering.
                    if (activity instanceof AddressSearchActivity) {
                        ((AddressSearchActivity) activity).onDidSearchRecent(this.items);
                    }
                })
                .toMaybe()
                .onErrorComplete()
                .subscribe();
    }

    /**
     * Returns the address as RESULT_OK under EXTRA_OUT_ADDRESS and closes the hosting activity, so
     * the fragment must still be attached.
     */
    private void finish(Address address) {
        Intent it = new Intent();
        it.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
        getActivity().setResult(Activity.RESULT_OK, it);
        getActivity().finish();
    }

    /**
     * Runs a reverse geocode on a background thread behind a progress dialog, takes the state from
     * the first match and normalises it.
     */
    private void fillState(TaxifoneAddress taxifoneAddress, Address address) {
        new ProgressDialogAsyncTask<Void>(getActivity(), getString(R.string.loading)) {

            @Override
            protected Void doInBackground() {
                TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(UserAddressSelectFragment.this.getActivity());
                List<Address> listAddress = geocoder.findFromLocation(address.getLatitude(), address.getLongitude());
                Address foundAddress = ((listAddress != null) && !listAddress.isEmpty()) ? listAddress.get(0) : null;
                address.setAdminArea(foundAddress.getAdminArea());
                AddressService.normalizeState(address);

                // Copies the state into the stored row and writes it to the database; the update
                // runs on its own IO scheduler and is not awaited before returning.
                taxifoneAddress.setStateCode(address.getAdminArea());

                MainDB.getInstance().taxifoneAddressDao()
                        .update(taxifoneAddress)
                        .compose(AppSchedulers.completableIO())
                        .subscribe();

                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                // Finishing only after the background step means the returned address carries the
                // filled admin area.
                UserAddressSelectFragment.this.finish(address);
            }

            @Override
            protected void onError() {
                // On failure a short toast appears and the activity stays open.
                Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

}
