/*
 * Generic ArrayAdapter base that also declares Filterable, so place-search adapters with any
 * result type R share one declared type.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

public abstract class AddressPlaceSearchAdapter<R> extends ArrayAdapter<R> implements Filterable {
    public AddressPlaceSearchAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }
}
