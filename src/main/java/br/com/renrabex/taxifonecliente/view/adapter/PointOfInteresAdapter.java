/*
 * Lists points of interest by name, with an optional description line below. The name and
 * description are read straight from the fields of PointOfInterest, and recycled rows are reused.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class PointOfInteresAdapter extends ArrayAdapter<PointOfInterest> {

	private List<PointOfInterest> items;

	public PointOfInteresAdapter(Context context, List<PointOfInterest> items) {
		super(context, R.layout.title_list_row, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// New rows use address_select_row, which must provide titleTextView and
			// detailTextView.
			v = vi.inflate(R.layout.address_select_row, null);
		}

		// garantindo a permanencia do objeto PointOfInterest
		final PointOfInterest poi = items.get(position);

		TextView titleTextView = v.findViewById(R.id.titleTextView);
		titleTextView.setText(poi.name);
		
		TextView detailTextView = v.findViewById(R.id.detailTextView);
		
		String detail = poi.descr;
		// A null or empty description collapses the detail line. Both branches set the text and
		// the visibility, because a recycled row may carry the state left by a previous item.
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
