package com.google.android.gms.location.places;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the legacy Play services Places API's GeoDataApi (served in no version). It does
 * the lookups through the Google Places web service (autocomplete and details on
 * maps.googleapis.com), with the key of the app's manifest meta-data
 * com.google.android.geo.API_KEY, as the library's own key setting. A client that is not
 * connected gets an API_NOT_CONNECTED status.
 */
public class GeoDataApi {

    private static final String PLACE_URL = "https://maps.googleapis.com/maps/api/place/";

    GeoDataApi() {
    }

    /**
     * The filter argument is ignored here, while the Places API narrows the suggestions by it.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new WebResult<>(client, () -> {
            Uri.Builder url = Uri.parse(PLACE_URL + "autocomplete/json").buildUpon()
                    .appendQueryParameter("input", query);
            if (bounds != null) {
                LatLng center = bounds.getCenter();
                float[] radius = new float[1];
                Location.distanceBetween(center.latitude, center.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude, radius);
                url.appendQueryParameter("location", String.format(Locale.ENGLISH, "%f,%f",
                        center.latitude, center.longitude));
                url.appendQueryParameter("radius", String.valueOf((int) radius[0]));
            }
            JSONObject reply = get(client.getContext(), url);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            JSONArray array = reply.optJSONArray("predictions");
            for (int i = 0; array != null && i < array.length(); i++) {
                predictions.add(new WebPrediction(array.getJSONObject(i)));
            }
            return new AutocompletePredictionBuffer(status(reply), predictions);
        }, status -> new AutocompletePredictionBuffer(status, Collections.emptyList()));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new WebResult<>(client, () -> {
            List<Place> places = new ArrayList<>();
            Status status = new Status(CommonStatusCodes.SUCCESS);
            for (String placeId : placeIds) {
                JSONObject reply = get(client.getContext(), Uri.parse(PLACE_URL + "details/json")
                        .buildUpon().appendQueryParameter("placeid", placeId));
                status = status(reply);
                if (!status.isSuccess()) {
                    break;
                }
                places.add(new WebPlace(placeId, reply.getJSONObject("result")));
            }
            return new PlaceBuffer(status, places);
        }, status -> new PlaceBuffer(status, Collections.emptyList()));
    }

    private static Status status(JSONObject reply) {
        String status = reply.optString("status");
        return "OK".equals(status) || "ZERO_RESULTS".equals(status)
                ? new Status(CommonStatusCodes.SUCCESS, status)
                : new Status(CommonStatusCodes.ERROR, status);
    }

    private static JSONObject get(Context context, Uri.Builder url) throws Exception {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        if (info.metaData != null && info.metaData.getString("com.google.android.geo.API_KEY") != null) {
            url.appendQueryParameter("key", info.metaData.getString("com.google.android.geo.API_KEY"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    interface Failure<R> {
        R withStatus(Status status);
    }

    /**
     * Runs the lookup when awaited, or on a thread of its own with the callback on the client's
     * looper.
     */
    static class WebResult<R extends Result> extends PendingResult<R> {
        private final GoogleApiClient client;
        private final Callable<R> lookup;
        private final Failure<R> failure;
        private volatile boolean canceled;

        WebResult(GoogleApiClient client, Callable<R> lookup, Failure<R> failure) {
            this.client = client;
            this.lookup = lookup;
            this.failure = failure;
        }

        @Override
        public R await() {
            if (!client.isConnected()) {
                return failure.withStatus(Status.RESULT_API_NOT_CONNECTED);
            }
            try {
                return lookup.call();
            } catch (Exception e) {
                return failure.withStatus(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString()));
            }
        }

        /**
         * Ignores the time and unit and waits for the whole lookup, while Play services gives a
         * result with a timeout status once the time has passed.
         */
        @Override
        public R await(long time, TimeUnit unit) {
            return await();
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            Handler handler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                R result = await();
                handler.post(() -> {
                    if (!canceled) {
                        callback.onResult(result);
                    }
                });
            }).start();
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }

    /**
     * The items of a result, with its status.
     */
    public static class ListBuffer<T> extends AbstractDataBuffer<T> implements Result {
        private final Status status;
        private final List<T> items;

        ListBuffer(Status status, List<T> items) {
            super(null);
            this.status = status;
            this.items = items;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T get(int position) {
            return items.get(position);
        }

        /**
         * Does nothing here, while Play services buffers free their data on release, after which
         * their items must not be read.
         */
        @Override
        public void release() {
        }
    }

    static class WebPrediction implements AutocompletePrediction {
        private final String placeId;
        private final String fullText;
        private final String primaryText;
        private final String secondaryText;

        WebPrediction(JSONObject prediction) {
            JSONObject formatting = prediction.optJSONObject("structured_formatting");
            placeId = prediction.optString("place_id");
            fullText = prediction.optString("description");
            primaryText = formatting == null ? fullText : formatting.optString("main_text");
            secondaryText = formatting == null ? "" : formatting.optString("secondary_text");
        }

        @Override
        public CharSequence getFullText(CharacterStyle characterStyle) {
            return fullText;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle characterStyle) {
            return primaryText;
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle characterStyle) {
            return secondaryText;
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        @Override
        public List<Integer> getPlaceTypes() {
            // Always empty here, while the Places API gives the place types of the suggestion.
            return Collections.emptyList();
        }

        @Override
        public AutocompletePrediction freeze() {
            // Returns this same object, while the Places API gives an immutable copy that is safe
            // to keep.
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    static class WebPlace implements Place {
        private final String id;
        private final String name;
        private final String address;
        private final LatLng latLng;

        WebPlace(String id, JSONObject result) throws Exception {
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            this.id = id;
            this.name = result.optString("name");
            this.address = result.optString("formatted_address");
            this.latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public Place freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
