/*
 * Lists saved credit cards. Each row shows the card alias as its title and a summary line built
 * from the card network and its last digits, inflating the layout id passed to the constructor.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;

import java.util.List;

public class CreditCardAdapter extends ArrayAdapter<CreditCardValues> {
	
	private int textViewResourceId;
	private List<CreditCardValues> items;
	
	public CreditCardAdapter(Context context, int textViewResourceId, List<CreditCardValues> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only a new row is inflated; recycled rows are reused and have both texts replaced
			// below.
			v = vi.inflate(textViewResourceId, null);
		}
		
		// garantindo a permanencia do objeto CreditCard
		final CreditCardValues creditCard = items.get(position);
		
		TextView titleTextView = v.findViewById(R.id.titleTextView);
		titleTextView.setText(creditCard.getAlias());
				
		TextView detailTextView = v.findViewById(R.id.descriptionTextView);
		
		// The ccard_summary resource is a format pattern that receives the network as its first
		// argument and the last digits as its second, so its placeholders must follow that order.
		detailTextView.setText(String.format(getContext().getResources().getString(R.string.ccard_summary), creditCard.getNetwork(), creditCard.lastNumberDigits()));
		
		return v;
	}
	
}
