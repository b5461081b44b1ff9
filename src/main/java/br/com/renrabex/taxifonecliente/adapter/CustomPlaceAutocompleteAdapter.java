/*
 * Feeds an autocomplete dropdown with Google Places AutocompletePrediction results for the typed
 * text near a point and radius. The Filter runs the search in performFiltering, which Android runs
 * on a worker thread. It builds a new GooglePlaceService from the autocomplete key list in the
 * stored config. publishResults then swaps in the new list on the UI thread, and getView shows
 * each prediction's primary and secondary text with matched characters in bold.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.GooglePlaceService;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class CustomPlaceAutocompleteAdapter extends AddressPlaceSearchAdapter<AutocompletePrediction> {

    private static final String TAG = "CustomPlaceAutocompleteAdapter";

    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Replaced whole by publishResults; it is never cleared, only swapped for a non-empty result.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    Context mContext;
    Activity mActivity;
    private Integer radiusInMeters;
    private LatLng latLng;
    private AutocompleteFilter mPlaceFilter;

    public CustomPlaceAutocompleteAdapter(Activity activity, LatLng latLng, Integer radiusInMeters, AutocompleteFilter filter) {
        super(activity, R.layout.place_list_item, R.id.text1);

        mContext = activity.getApplicationContext();
        mActivity = activity;
        this.latLng = latLng;
        this.radiusInMeters = radiusInMeters;
        this.mPlaceFilter = filter;
        this.mResultList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // A position past the end yields null instead of throwing.
        return mResultList != null && position < mResultList.size() ? mResultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view inflates place_list_item and fills text1 from the item's toString; both
        // text views are overwritten right after.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);

        TextView textView1 = row.findViewById(R.id.text1);
        // Subtitle
        TextView textView2 = row.findViewById(R.id.text2);

        // Bold the matched characters
        textView1.setText(item.getPrimaryText(STYLE_BOLD));
        textView2.setText(item.getSecondaryText(STYLE_BOLD));

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();
                // A null constraint, as when the text is cleared, skips the network call and
                // yields an empty list with count 0.
                if (constraint != null) {
                    filterData = getAutocomplete(constraint);
                }

                results.values = filterData;
                // A null returned by the search is reported as a count of 0.
                if (filterData != null) {
                    results.count = filterData.size();
                } else {
                    results.count = 0;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Empty results keep the previous list and only invalidate, so getCount still
                // reports the old size.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Choosing a prediction turns it into empty text, so the view does not insert the
                // suggestion's text on its own.
                if (resultValue instanceof AutocompletePrediction) {
                    return "";
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    /**
     * The config is read again and a new service is built on every keystroke-triggered search.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        ConfigResponse configResponse = Preferences.getConfigResponse();
        return new GooglePlaceService(configResponse.getPlaceAutocompleteKeyList())
                .autocompleteSearch(constraint.toString(), this.latLng, this.radiusInMeters);
    }
}
