/*
 * Feeds an autocomplete dropdown with HereAutoSuggestResultItem suggestions from
 * HerePlaceAutosuggestService for the typed text near a point and radius. The service is built
 * from the HERE geocode key list in the stored config, which is loaded on the first search and
 * then kept. The Filter searches in performFiltering on a worker thread, and publishResults swaps
 * in a non-empty result on the UI thread. getView renders each item's title, and its normalized
 * vicinity when one exists, as HTML.
 */
package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.HerePlaceAutosuggestService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class HerePlaceAutocompleteAdapter extends AddressPlaceSearchAdapter<HereAutoSuggestResultItem> {

    private static final String TAG = "HerePlaceAutocompleteAdapter";

    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Loaded lazily by getConfig on the first search and reused afterwards, so later config
     * changes do not reach this adapter.
     */
    private ConfigResponse config;
    /**
     * Replaced whole by publishResults, and only with a non-empty result.
     */
    private List<HereAutoSuggestResultItem> mResultList;
    Context mContext;
    Activity mActivity;
    private LatLng latLng;
    private Integer radiusInMeters;

    public HerePlaceAutocompleteAdapter(Activity activity, LatLng latLng, Integer radiusInMeters) {
        super(activity, R.layout.place_list_item, R.id.text1);

        mContext = activity.getApplicationContext();
        mActivity = activity;
        this.latLng = latLng;
        this.radiusInMeters = radiusInMeters;
        this.mResultList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public HereAutoSuggestResultItem getItem(int position) {
        // A position past the end yields null instead of throwing.
        return mResultList != null && position < mResultList.size() ? mResultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view inflates place_list_item and sets text1 from toString; that text is
        // replaced below.
        View row = super.getView(position, convertView, parent);
        HereAutoSuggestResultItem item = getItem(position);

        TextView textView1 = row.findViewById(R.id.text1);
        textView1.setText(Html.fromHtml(item.getTitle()));

        TextView textView2 = row.findViewById(R.id.text2);
        // The presence check uses the raw vicinity, but the normalized vicinity is what gets
        // shown. When it is absent the second line stays in place with empty text rather than
        // being hidden.
        if (!StringUtils.isNullOrEmpty(item.getVicinity())) {
            textView2.setText(Html.fromHtml(item.getVicinityNormalized()));
        } else {
            textView2.setText("");
        }

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<HereAutoSuggestResultItem> filterData = new ArrayList<>();
                // A null constraint skips the service call and yields an empty list with count 0.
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
                // On no results the previous list stays and the view is only invalidated, so
                // getCount keeps the old size.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<HereAutoSuggestResultItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // An AutocompletePrediction becomes empty text; any other value uses the default
                // conversion.
                if (resultValue instanceof AutocompletePrediction) {
                    return "";
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    /**
     * A new service is built for each search, reading the key list from the cached config.
     */
    private List<HereAutoSuggestResultItem> getAutocomplete(CharSequence constraint) {
        return new HerePlaceAutosuggestService(getConfig().getGeocodeKeyHereList())
                .search(constraint.toString(), this.latLng, this.radiusInMeters);
    }

    /**
     * The config is fetched from Preferences only while the field is null, and the first non-null
     * result is kept.
     */
    private ConfigResponse getConfig() {
        if (this.config == null) {
            this.config = Preferences.getConfigResponse();
        }
        return this.config;
    }
}
