/*
 * Lists stored credit cards, with a checkbox on each row, and lets the user add or delete them.
 * Cards come from CreditCardRepository and are reloaded on every onResume, so returning from the
 * add screen shows new cards. Row taps flip the checkbox and keep selectedItems in step with it;
 * the delete button is enabled only while that list is non-empty. A confirmed delete removes each
 * selected card from the repository and then reloads. The add button shows only when there are no
 * cards, and the delete button only when there are some.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.view.adapter.CreditCardAdapter;

import java.util.ArrayList;
import java.util.List;

public class CreditCardListFragment extends Fragment {

	/**
	 * Tracks the cards ticked in the current adapter; it is reset each time getData rebuilds the
	 * rows, since the new rows start unchecked.
	 */
	private List<CreditCardValues> selectedItems;
	private List<CreditCardValues> list;
	private CreditCardRepository repository;

	private ListView listView; 
	private Button addButton;
	private Button deleteButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.credit_card_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		selectedItems = new ArrayList<CreditCardValues>();
		// Created before setUpLayout; onResume's getData relies on it.
		repository = new CreditCardRepository();

		setUpLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		getData();
	}

	private void setUpLayout() {
		addButton = getActivity().findViewById(R.id.addButton);
		deleteButton = getActivity().findViewById(R.id.deleteButton);
		deleteButton.setEnabled(false);

		listView = getActivity().findViewById(R.id.addressList);
		// The checkbox is flipped by hand on each tap, and selectedItems is the only record of
		// which cards are picked, e.g. ticking two cards gives size 2 and enables delete,
		// unticking both disables it again.
		listView.setOnItemClickListener((parent, v, pos, id) -> {
			if (pos >= 0 && list != null) {
				CreditCardValues item = list.get(pos);
				if (item != null) {
					CheckBox checkBox = v.findViewById(R.id.checkbox);
					boolean checked = !checkBox.isChecked();
					checkBox.setChecked(checked);
					if (checkBox.isChecked()) {
						selectedItems.add(item);
					}
					else {
						// remove drops the first entry equal to this card.
						selectedItems.remove(item);
					}

					if (selectedItems.size() > 0) {
						deleteButton.setEnabled(true);
					}
					else {
						deleteButton.setEnabled(false);
					}
				}
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreditCardListActivity activity = (CreditCardListActivity)getActivity();
				activity.addCreditCard();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(R.string.item_remove_confirmation));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Each selected card is removed from the repository one at a time before
						// the list reloads.
						for (CreditCardValues item : selectedItems) {
							repository.remove(item);
						}

						// getData reloads the cards, rebuilds the rows unchecked and clears the
						// selection, so delete starts disabled again.
						getData();
						selectedItems = new ArrayList<CreditCardValues>();
						deleteButton.setEnabled(false);
					}
				});

				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
				builder.create().show();
			}
		});
	}

	private void getData() {
		list = repository.list();
		CreditCardAdapter adapter = new CreditCardAdapter(getActivity(),R.layout.credit_card_list_check_row, list);
		listView.setAdapter(adapter);
		// The rows come back unchecked, and so does the selection.
		selectedItems = new ArrayList<CreditCardValues>();

		// With no cards only the add button shows; otherwise only delete shows, disabled until a
		// row is ticked.
		if (list.isEmpty()) {
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		}
		else {
			addButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(false);
		}
	}
}
