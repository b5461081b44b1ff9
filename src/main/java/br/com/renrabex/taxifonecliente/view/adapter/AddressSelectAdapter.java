/*
 * Shows each TaxifoneAddress as a list row with a title from its place name and a detail line from
 * its subtitle. When icons are enabled, it also shows an icon that depends on the address type.
 * Rows come from the layout id passed to the constructor, and recycled rows are reused, so each
 * getView call sets every field of the row again.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

import java.util.List;

public class AddressSelectAdapter extends ArrayAdapter<TaxifoneAddress> {

	/**
	 * When false, getView never looks up iconImageView, so layouts without that view work in both
	 * modes.
	 */
	private boolean showIcons;
	private int textViewResourceId;
	private List<TaxifoneAddress> items;

	public AddressSelectAdapter(Context context, int textViewResourceId, List<TaxifoneAddress> items, boolean showIcons) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		this.showIcons = showIcons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only a fresh row is inflated; a recycled row still holds the previous address's text
			// and icon until it is overwritten below.
			v = vi.inflate(textViewResourceId, null);
		}

		// garantindo a permanencia do objeto TaxifoneAddress
		final TaxifoneAddress address = items.get(position);

		if (showIcons) {
			ImageView iconImageView = v.findViewById(R.id.iconImageView);
			// A layout without the icon view just skips the icon block.
			if (iconImageView != null) {
				if (TaxifoneAddress.TYPE_FAVORITE.equals(address.getType())) {
					iconImageView.setImageResource(R.drawable.ic_favorite_48px);
					iconImageView.setVisibility(View.VISIBLE);
				} else if (TaxifoneAddress.TYPE_RECENT.equals(address.getType())) {
					iconImageView.setImageResource(R.drawable.ic_watch_later_48px);
					iconImageView.setVisibility(View.VISIBLE);
				} else {
					// Any other type, including a null type, uses INVISIBLE rather than GONE, so
					// the icon's space is kept and titles stay aligned with rows that have icons.
					iconImageView.setVisibility(View.INVISIBLE);
				}
			}
		}

		TextView titleTextView = v.findViewById(R.id.titleTextView);
		titleTextView.setText(address.getPlaceName());

		TextView detailTextView = v.findViewById(R.id.detailTextView);
		detailTextView.setText(address.getPlaceSubtitle());

		return v;
	}

}
