/*
 * Lists partners with their name, their city and, when one is present, a phone number. The row
 * layout is fixed to partner_list_row, both in the constructor and when a new row is inflated, and
 * recycled rows are reused.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class PartnerAdapter extends ArrayAdapter<Partner> {

	private List<Partner> items;

	public PartnerAdapter(Context context, List<Partner> items) {
		super(context, R.layout.partner_list_row, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.partner_list_row, null);
		}

		// garantindo a permanencia do objeto Partner
		final Partner partner = items.get(position);

		TextView titleTextView = v.findViewById(R.id.titleTextView);
		titleTextView.setText(partner.getName());

		TextView detailTextView = v.findViewById(R.id.detailTextView);
		detailTextView.setText(partner.getCity());

		LinearLayout phoneLayout = v.findViewById(R.id.phoneLayout);
		// A null or empty phone hides the whole phone block with GONE so it takes no space; the
		// VISIBLE branch is needed because a recycled row may have been hidden for an earlier
		// partner without a phone.
		if (StringUtils.isNullOrEmpty(partner.getPhone())) {
			phoneLayout.setVisibility(View.GONE);
		} else {
			phoneLayout.setVisibility(View.VISIBLE);
			TextView phoneTextView = v.findViewById(R.id.phoneTextView);
			phoneTextView.setText(partner.getPhone());
		}

		return v;
	}

}
