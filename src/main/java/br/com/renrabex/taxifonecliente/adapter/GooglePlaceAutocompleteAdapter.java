/*
 * Feeds an autocomplete dropdown with GooglePlacePrediction results from GooglePlacePlainService
 * for the typed text near a point and radius. It passes the API key and session token given at
 * construction on every search. The Filter searches in performFiltering on a worker thread, and
 * publishResults swaps in a non-empty result on the UI thread. getView renders each prediction's
 * structured main text as HTML and shows the secondary text only when it is present.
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
import br.com.renrabex.taxifonecliente.service.GooglePlacePlainService;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceStructuredFormatting;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GooglePlaceAutocompleteAdapter extends AddressPlaceSearchAdapter<GooglePlacePrediction> {

    private static final String TAG = "GooglePlaceAutocompleteAdapter";

    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Replaced whole by publishResults, and only with a non-empty result; an empty search leaves
     * it as it was.
     */
    private List<GooglePlacePrediction> mResultList;
    Context mContext;
    Activity mActivity;
    private final Integer radiusInMeters;
    private final LatLng latLng;
    /**
     * The same token goes with every search this adapter makes, so one adapter instance spans one
     * search session.
     */
    private final String sessionToken;
    private final String key;


    public GooglePlaceAutocompleteAdapter(Activity activity, LatLng latLng,
                                          Integer radiusInMeters, String key, String sessionToken) {
        super(activity, R.layout.place_list_item, R.id.text1);

        mContext = activity.getApplicationContext();
        mActivity = activity;
        this.latLng = latLng;
        this.radiusInMeters = radiusInMeters;
        this.sessionToken = sessionToken;
        this.key = key;
        mResultList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public GooglePlacePrediction getItem(int position) {
        // A position past the end yields null instead of throwing.
        return mResultList != null && position < mResultList.size() ? mResultList.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view inflates place_list_item and sets text1 from toString; that text is
        // replaced below.
        View row = super.getView(position, convertView, parent);
        GooglePlaceStructuredFormatting structuredFormatting = getItem(position).getStructuredFormatting();

        TextView textView1 = row.findViewById(R.id.text1);
        // The main text is parsed as HTML, so any markup in it renders as styling.
        textView1.setText(Html.fromHtml(structuredFormatting.getMainText()));

        TextView textView2 = row.findViewById(R.id.text2);
        // Unlike the other place adapters, an empty secondary text hides the second line entirely,
        // so the row shrinks to one line.
        if (!StringUtils.isNullOrEmpty(structuredFormatting.getSecondaryText())) {
            textView2.setText(structuredFormatting.getSecondaryText());
            textView2.setVisibility(View.VISIBLE);
        } else {
            textView2.setText("");
            textView2.setVisibility(View.GONE);
        }

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<GooglePlacePrediction> filterData = new ArrayList<>();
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
                // On no results the old list stays and the view is only invalidated, so getCount
                // keeps the previous size.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<GooglePlacePrediction>) results.values;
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
     * A new service is built for each search from the stored key and session token.
     */
    private List<GooglePlacePrediction> getAutocomplete(CharSequence constraint) {
        return new GooglePlacePlainService(this.key, sessionToken)
                .search(constraint.toString(), this.latLng, this.radiusInMeters);
    }
}
