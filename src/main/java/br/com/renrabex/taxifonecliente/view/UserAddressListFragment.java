/*
 * A fragment listing the stored addresses of one type, favorite or recent, read through a local
 * DAO. The user can tick rows and, after a yes/no confirmation, delete all ticked rows at once;
 * favorite lists also offer an add button that opens another activity. loadData is the single
 * refresh path: it hides both buttons, shows a loading label, queries by type, then rebuilds the
 * adapter and clears the selection. It runs when the view is created, after a successful delete
 * and after a successful add. The row click handler and the asynchronous callbacks share the items
 * and selectedItems lists.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.FavoriteAddActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.view.adapter.UserAddressAdapter;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class UserAddressListFragment extends Fragment {

    private static final String TAG = UserAddressListFragment.class.getSimpleName();
    private static final String ARG_ADDRESS_TYPE = "ARG_ADDRESS_TYPE";
    private static final int REQUEST_CODE_ADD_FAVORITE = 0;

    private ListView listView;
    private TextView emptyTextView;
    private TextView loadingTextView;
    private Button deleteButton;
    private Button addButton;
    private TaxifoneAddressDao dao;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private List<TaxifoneAddress> items;
    private List<TaxifoneAddress> selectedItems;
    private String addressType;

    /**
     * Keeps the type in the fragment arguments, so it is still available when the system
     * re-creates the fragment.
     */
    public static UserAddressListFragment newInstance(String addressType) {
        UserAddressListFragment fragment = new UserAddressListFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS_TYPE, addressType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_address_list, container, false);

        selectedItems = new ArrayList<>();
        dao = MainDB.getInstance().taxifoneAddressDao();
        // Needs arguments from newInstance; a missing type would make the equals calls below
        // throw.
        addressType = getArguments().getString(ARG_ADDRESS_TYPE);
        emptyTextView = rootView.findViewById(R.id.emptyTextView);
        // A type other than these two keeps the layout's default empty text.
        if (addressType.equals(TaxifoneAddress.TYPE_FAVORITE)) {
            emptyTextView.setText(getResources().getString(R.string.no_favorites));
        } else if (addressType.equals(TaxifoneAddress.TYPE_RECENT)) {
            emptyTextView.setText(getResources().getString(R.string.no_recent));
        }
        emptyTextView.setVisibility(View.GONE);

        loadingTextView = rootView.findViewById(R.id.loadingTextView);
        loadingTextView.setText(getResources().getString(R.string.loading_data));
        listView = rootView.findViewById(R.id.addressList);
        listView.setEmptyView(emptyTextView);
        listView.setOnItemClickListener((parent, view, position, id) ->
                UserAddressListFragment.this.onItemSelect(parent, view, position, id));

        deleteButton = rootView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(v -> deleteAddressConfirm(v));
        deleteButton.setVisibility(View.GONE);
        addButton = rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> addAddress(v));
        addButton.setVisibility(View.GONE);

        loadData();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        compositeDisposable.dispose();
    }

    private void onItemSelect(AdapterView<?> parent, View view, int position, long id) {
        // Ignored until the first load has set items, so clicks during loading do nothing.
        if (position >= 0 && items != null) {
            TaxifoneAddress address = items.get(position);
            if (address != null) {
                // The row's check box is toggled here; selectedItems, not the adapter, holds the
                // selection, and remove matches by equals.
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                checkBox.setChecked(!checkBox.isChecked());
                if (checkBox.isChecked()) {
                    selectedItems.add(address);
                } else {
                    selectedItems.remove(address);
                }
                // Delete is enabled only while at least one row is ticked: ticking two rows gives
                // size 2 and enables it, unticking both gives 0 and disables it.
                if (selectedItems.size() > 0) {
                    deleteButton.setEnabled(true);
                } else {
                    deleteButton.setEnabled(false);
                }
            }
        }
    }

    private void addAddress(View view) {
        Intent intent = new Intent(getActivity(), FavoriteAddActivity.class);
        // The request code lets onActivityResult tell this result apart.
        startActivityForResult(intent, REQUEST_CODE_ADD_FAVORITE);
    }

    private void deleteAddressConfirm(View view) {
        // The dialog cannot be dismissed by tapping outside; only Yes deletes, and No leaves the
        // selection as it is.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.item_remove_confirmation))
                .setPositiveButton(getResources().getString(R.string.yes),
                        (dialog, which) -> deleteAddresses())
                .setNegativeButton(getResources().getString(R.string.no), null)
                .show();
    }

    private void deleteAddresses() {
        // Sends every ticked address to the DAO in one call.
        dao.delete(selectedItems.toArray(new TaxifoneAddress[0]))
                .compose(AppSchedulers.completableIO())
                .doOnComplete(() -> {
                    // After deletion the ticks are dropped and the list is reloaded, so the
                    // removed rows disappear.
                    selectedItems = new ArrayList<>();
                    deleteButton.setEnabled(false);
                    loadData();
                })
                .doOnError(e -> {
                    Toast.makeText(getContext(), "Erro ao remover endereço.", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "unexpected error", e);
                })
                .onErrorComplete()
                .subscribe();
    }

    private void loadData() {
        // Hidden again because setEmptyView shows the empty view whenever the adapter is null or
        // empty, including before the first load.
        emptyTextView.setVisibility(View.GONE);
        loadingTextView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        dao.findAllByType(addressType)
                .compose(AppSchedulers.maybeIO())
                .doOnSuccess(items -> {
                    loadingTextView.setVisibility(View.GONE);

                    this.items = items;
                    // Rebuilding the adapter clears all checkboxes, and so the selection.
                    selectedItems = new ArrayList<>();
                    deleteButton.setEnabled(false);
                    UserAddressAdapter adapter = new UserAddressAdapter(getActivity(), R.layout.user_address_check_row, items);
                    listView.setAdapter(adapter);

                    // Only favorite lists allow adding addresses.
                    if (addressType.equals(TaxifoneAddress.TYPE_FAVORITE)) {
                        addButton.setVisibility(View.VISIBLE);
                    }

                    // An empty or null result shows the empty text and keeps Delete hidden, since
                    // there is nothing to tick.
                    if (items == null || items.isEmpty()) {
                        emptyTextView.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                })
                .onErrorComplete()
                .subscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the add screen reported success for a favorite list; a cancelled add
        // leaves the list unchanged.
        if (requestCode == REQUEST_CODE_ADD_FAVORITE && addressType.equals(TaxifoneAddress.TYPE_FAVORITE) &&
                resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }
}
