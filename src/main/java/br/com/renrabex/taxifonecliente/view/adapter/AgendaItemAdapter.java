/*
 * Lists agenda items. Each row shows a status line above the item's full address, using the layout
 * id given to the constructor and reusing recycled rows.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;

import java.util.List;

public class AgendaItemAdapter extends ArrayAdapter<AgendaItem> {
   
   private int textViewResourceId;
   private List<AgendaItem> items;
   
   public AgendaItemAdapter(Context context, int textViewResourceId, List<AgendaItem> items) {
      super(context, textViewResourceId, items);
      this.items = items;
      this.textViewResourceId = textViewResourceId;
   }
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      
      View v = convertView;
      
      if (v == null) {
         LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
         // A new row is inflated only when there is none to recycle; both texts are set on every
         // call, so reused rows never show stale data.
         v = vi.inflate(textViewResourceId, null);
      }
      // garantindo a permanencia do objeto AgendaItem
      final AgendaItem agendaItem = items.get(position);
      
      TextView statusCodeTextView = v.findViewById(R.id.text_status_code);
      
      // The status line is the status code alone, or the code followed by the formatted schedule
      // date when a date is set; for example, code "A" with a date becomes "A - " plus the
      // formatted date.
      String statusCode = agendaItem.getStatusCode();
      
      if(agendaItem.getScheduleDate() != null){
         statusCode += " - " + agendaItem.getScheduleDateFormated();
      }
      
      statusCodeTextView.setText(statusCode);
      
      TextView detailTextView = v.findViewById(R.id.text_address);
      detailTextView.setText(agendaItem.getFullAddress());
      
      return v;
   }

}
