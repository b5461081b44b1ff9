/*
 * Turns Android Address results into title and detail rows, choosing which address parts to show
 * from the fields that are filled. All formatting is delegated to AddressService, and the detail
 * line is hidden when it comes out empty.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class SimpleAddressAdapter extends ArrayAdapter<Address> {

	private List<Address> items;

	public SimpleAddressAdapter(Context context, List<Address> items) {
		super(context, R.layout.address_select_row, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.address_select_row, null);
		}

		// garantindo a permanencia do objeto Address
		final Address address = items.get(position);

		String title;
		String detail;
		
		// There are three cases, checked in order. A feature name becomes the title, with street
		// and number as the detail. Otherwise, a street together with a non-empty "description"
		// extra uses the street as the title and AddressService's description as the detail.
		// Anything else uses street and number as the title and the address formatted without the
		// street as the detail.
		if (!StringUtils.isNullOrEmpty(address.getFeatureName())) {
			title = address.getFeatureName();
			detail = AddressService.formatStreetAndNumber(address);
		} else if (!StringUtils.isNullOrEmpty(address.getThoroughfare())
				&& (address.getExtras() != null && !StringUtils.isNullOrEmpty(address.getExtras().getString("description")))) {
			title = address.getThoroughfare();
			detail = AddressService.getAddressDescription(address);
		} else {
			title = AddressService.formatStreetAndNumber(address);
			detail = AddressService.formatWithoutStreet(address);
		}

		TextView titleTextView = v.findViewById(R.id.titleTextView);
		titleTextView.setText(title);
		
		TextView detailTextView = v.findViewById(R.id.detailTextView);
		
		// An empty detail is cleared and set to GONE; the else branch restores visibility for
		// recycled rows.
		if(StringUtils.isNullOrEmpty(detail)){
			detailTextView.setText("");
			detailTextView.setVisibility(View.GONE);
		}
		else {
			detailTextView.setText(detail);
			detailTextView.setVisibility(View.VISIBLE);
		}

		return v;
	}

}
