package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.widget.Filter;

import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceStructuredFormatting;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Place suggestions from the legacy Play services Places API (Places.GeoDataApi) through the
 * given GoogleApiClient, within bounds. The suggestions are held as GooglePlacePrediction, so the
 * search fragment reads them as it reads the web service adapter's.
 */
public class OriginalPlaceAutocompleteAdapter extends GooglePlaceAutocompleteAdapter {

    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;
    private List<GooglePlacePrediction> mResultList = new ArrayList<>();

    public OriginalPlaceAutocompleteAdapter(Activity activity, GoogleApiClient googleApiClient,
                                            LatLngBounds bounds, AutocompleteFilter filter) {
        super(activity, null, null, null, null);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public GooglePlacePrediction getItem(int position) {
        return position < mResultList.size() ? mResultList.get(position) : null;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread, so waiting for the result is fine.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<GooglePlacePrediction> filterData = constraint == null || constraint.length() == 0
                        ? new ArrayList<>() : getAutocomplete(constraint);
                results.values = filterData;
                results.count = filterData.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (List<GooglePlacePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<GooglePlacePrediction> getAutocomplete(CharSequence constraint) {
        List<GooglePlacePrediction> predictions = new ArrayList<>();
        AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(
                mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter).await(60, TimeUnit.SECONDS);
        if (buffer.getStatus().isSuccess()) {
            for (AutocompletePrediction prediction : buffer) {
                predictions.add(new GooglePlacePrediction(prediction.getPlaceId(),
                        String.valueOf(prediction.getFullText(null)),
                        new GooglePlaceStructuredFormatting(String.valueOf(prediction.getPrimaryText(null)),
                                String.valueOf(prediction.getSecondaryText(null)))));
            }
        }
        buffer.release();
        return predictions;
    }
}
