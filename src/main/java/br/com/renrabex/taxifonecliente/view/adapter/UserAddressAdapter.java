/*
 * Lists the user's TaxifoneAddress entries as title and subtitle rows, using the layout id given
 * to the constructor and reusing recycled rows. Favorite addresses take their texts from the
 * compute methods, and all other types use the plain getters.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

import java.util.List;

public class UserAddressAdapter extends ArrayAdapter<TaxifoneAddress> {
   
   private int textViewResourceId;
   private List<TaxifoneAddress> items;
   
   public UserAddressAdapter(Context context, int textViewResourceId, List<TaxifoneAddress> items) {
      super(context, textViewResourceId, items);
      this.items = items;
      this.textViewResourceId = textViewResourceId;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      
      View v = convertView;
      
      if (v == null) {
         LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A new row is inflated only when the list offers none to recycle; both text views are
         // overwritten on every call.
         v = vi.inflate(textViewResourceId, null);
      }
      TextView titleTextView = v.findViewById(R.id.titleTextView);
      
      TextView detailTextView = v.findViewById(R.id.detailTextView);
      
      // garantindo a permanencia do objeto TaxifoneAddress
      final TaxifoneAddress address = items.get(position);
      
      // verifica se o endereço é um Favorito (user)
      if (TaxifoneAddress.TYPE_FAVORITE.equals(address.getType())) {
         // For favorites both lines come from computePlaceName and computePlaceSubtitle. Every
         // other type, including a null type (equals(null) is false), falls to getPlaceName and
         // getPlaceSubtitle.
         titleTextView.setText(address.computePlaceName());
         detailTextView.setText(address.computePlaceSubtitle());
      } else {
         titleTextView.setText(address.getPlaceName());
         detailTextView.setText(address.getPlaceSubtitle());
      }
      
      return v;
   }
   
}
