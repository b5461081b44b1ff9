/*
 * Shows Address rows with the feature name as the title and a detail line joined from the street
 * and the house number. When there is no feature name, the joined detail is used as the title
 * instead. Recycled rows are reused, and the detail line is hidden when it is empty.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TitleDetailAddressAdapter extends ArrayAdapter<Address> {

	private List<Address> items;

	public TitleDetailAddressAdapter(Context context, List<Address> items) {
		super(context, R.layout.title_detail_list_row, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.title_detail_list_row, null);
		}

		// garantindo a permanencia do objeto Address
		final Address address = items.get(position);

		String title = address.getFeatureName();

		// Only non-empty parts are added, so the join has no stray separators: street "Rua A" with
		// number "10" gives "Rua A, 10", the street alone gives "Rua A", and neither part gives an
		// empty string.
		List<String> addressParts = new ArrayList<String>();

		if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
			addressParts.add(address.getThoroughfare());
		}
		if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
			addressParts.add(address.getSubThoroughfare());
		}

		String detail = TextUtils.join(", ", addressParts);

		TextView titleTextView = v.findViewById(R.id.titleTextView);
		TextView detailTextView = v.findViewById(R.id.detailTextView);

		// Without a feature name the detail text becomes the title; the detail line below is still
		// set to the same text, so the row shows it twice.
		if (StringUtils.isNullOrEmpty(title)) {
			titleTextView.setText(detail);
		} else {
			titleTextView.setText(title);
		}

		// On an empty detail the old text is only hidden, not cleared; it becomes visible again
		// only after the else branch has overwritten it.
		if (StringUtils.isNullOrEmpty(detail)) {
			detailTextView.setVisibility(View.GONE);
		} else {
			detailTextView.setText(detail);
			detailTextView.setVisibility(View.VISIBLE);
		}

		return v;
	}

}
