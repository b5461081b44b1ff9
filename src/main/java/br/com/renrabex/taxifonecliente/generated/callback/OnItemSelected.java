/*
 * Turns a data-binding item-selected event into a call on a shared Listener, passing the source id
 * given at construction so one listener can tell which bound view fired.
 */
package br.com.renrabex.taxifonecliente.generated.callback;

import android.view.View;
import android.widget.AdapterView;

import androidx.databinding.adapters.AdapterViewBindingAdapter;

public final class OnItemSelected implements AdapterViewBindingAdapter.OnItemSelected {
    final Listener mListener;
    final int mSourceId;

    public OnItemSelected(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onItemSelected(AdapterView view, View view0, int _int, long _long) {
        mListener._internalCallbackOnItemSelected(mSourceId, view, view0, _int, _long);
    }

    public interface Listener {

        void _internalCallbackOnItemSelected(int sourceId, AdapterView view, View view0, int _int, long _long);
    }
}
