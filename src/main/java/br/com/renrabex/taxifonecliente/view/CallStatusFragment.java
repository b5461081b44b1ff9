/*
 * A main-thread Handler drives the polling. onStart marks the screen as tracking and runs
 * updateCallStatus; each reply that leaves the ride in progress schedules the same Runnable again
 * in CALL_STATUS_INTERVAL, and onStop removes it. Network calls go through request(), which runs
 * them on an AsyncTask and drops the reply once the fragment is detached. code and lastStatus are
 * filled from replies. The cancel, destination-change and rating actions send their own requests
 * with that code and then run updateCallStatus again while tracking, so buttons and markers follow
 * the server.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.Coordinate;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Callable;

/**
 * The ride in progress: polls callStatus and shows the ride's state on the map. Without a code the
 * server answers with the user's ride in progress, whose code is then kept. Cancel and destination
 * change are offered while the ride allows them, and the rating is asked when the status asks.
 */
public class CallStatusFragment extends Fragment {

    private static final String TAG = LogUtil.getTag(CallStatusFragment.class);

    /**
     * In milliseconds, for postDelayed: ten seconds between polls.
     */
    private static final long CALL_STATUS_INTERVAL = 10000;
    /**
     * Lets onActivityResult tell the destination search's reply apart from any other.
     */
    private static final int REQUEST_CODE_CHANGE_DESTINATION = 0;

    private CallStatusMapManager mapManager;

    private TextView statusTextView;
    private TextView messageTextView;
    private TextView driverTextView;
    private TextView carTextView;
    private TextView companyTextView;
    private TextView phoneTextView;
    private TextView destinationTextView;
    private TextView priceTextView;
    private Button changeDestinationButton;
    private Button cancelButton;

    /**
     * The handler is on the main looper, so a delayed poll runs on the UI thread like the rest of
     * the screen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and drop a pending poll.
     */
    private final Runnable updateCallStatusTask = this::updateCallStatus;
    /**
     * True between onStart and onStop. Replies that arrive while it is false neither update the
     * screen nor schedule another poll.
     */
    private boolean isTracking;

    /**
     * Null until a reply carries a code. It is sent with callStatus, cancel, changeDestination and
     * rating.
     */
    private String code;
    /**
     * The latest successful status. Its coordinates seed the destination search.
     */
    private TaxiStatusResponse lastStatus;
    /**
     * Kept so a second rating dialog never opens over one that is still showing.
     */
    private AlertDialog ratingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_status_fragment, container, false);

        statusTextView = view.findViewById(R.id.statusTextView);
        messageTextView = view.findViewById(R.id.messageTextView);
        driverTextView = view.findViewById(R.id.driverTextView);
        carTextView = view.findViewById(R.id.carTextView);
        companyTextView = view.findViewById(R.id.companyTextView);
        phoneTextView = view.findViewById(R.id.phoneTextView);
        destinationTextView = view.findViewById(R.id.destinationTextView);
        priceTextView = view.findViewById(R.id.priceTextView);
        changeDestinationButton = view.findViewById(R.id.changeDestinationButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(v -> confirmCancel());
        changeDestinationButton.setOnClickListener(v -> showDestinationSearch());
        statusTextView.setText(R.string.ride_status_open);
        // canCancel and canChangeDestination are false for null, so both buttons stay hidden until
        // the first status arrives.
        showButtons(null);

        // A separate status map type, when configured, replaces the general one.
        ConfigResponse config = Preferences.getConfigResponse();
        String mapType = StringUtils.isNullOrEmpty(config.getMapTypeStatus()) ? config.getMapType() : config.getMapTypeStatus();
        // A null map type is passed as "".
        mapManager = CallStatusMapManager.create(this, mapType == null ? "" : mapType);
        mapManager.onCreateView();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapManager.onStart();
        // Set before the first poll, or its reply would be dropped by the isTracking check.
        isTracking = true;
        updateCallStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        isTracking = false;
        // Drops only a poll still waiting in the handler. A request already running still returns,
        // but its callback stops at !isTracking.
        handler.removeCallbacks(updateCallStatusTask);
    }

    /**
     * While the ride is open, on its way or in progress the screen keeps asking for its status; a
     * failed request is tried again. Once it is to be rated, closed, finished or cancelled, it
     * stops.
     */
    public static boolean isRideInProgress(String rideStatus) {
        // Null counts as in progress. A failed, unauthorized or status-less reply therefore keeps
        // polling rather than ending it.
        return rideStatus == null
                || TaxiStatusResponse.RIDE_STATUS_OPEN.equals(rideStatus)
                || TaxiStatusResponse.RIDE_STATUS_FORWARDED.equals(rideStatus)
                || TaxiStatusResponse.RIDE_STATUS_STARTED.equals(rideStatus);
    }

    /**
     * A ride can be cancelled until the passenger boards.
     */
    public static boolean canCancel(String rideStatus) {
        return TaxiStatusResponse.RIDE_STATUS_OPEN.equals(rideStatus)
                || TaxiStatusResponse.RIDE_STATUS_FORWARDED.equals(rideStatus);
    }

    public static boolean canChangeDestination(String rideStatus) {
        // Unlike isRideInProgress, this requires a status, so the button stays hidden before the
        // first reply and when a reply carries no status.
        return rideStatus != null && isRideInProgress(rideStatus);
    }

    /**
     * The status line: the server's label when it sends one, otherwise the app's text for the
     * status.
     */
    public static int getRideStatusText(String rideStatus) {
        // Finished, rate and close share one text. Any other status, null included, falls through
        // to "open".
        if (TaxiStatusResponse.RIDE_STATUS_FORWARDED.equals(rideStatus)) {
            return R.string.ride_status_forwarded;
        } else if (TaxiStatusResponse.RIDE_STATUS_STARTED.equals(rideStatus)) {
            return R.string.ride_status_started;
        } else if (TaxiStatusResponse.RIDE_STATUS_FINISHED.equals(rideStatus)
                || TaxiStatusResponse.RIDE_STATUS_RATE.equals(rideStatus)
                || TaxiStatusResponse.RIDE_STATUS_CLOSE.equals(rideStatus)) {
            return R.string.ride_status_finished;
        } else if (TaxiStatusResponse.RIDE_STATUS_CANCELED.equals(rideStatus)) {
            return R.string.ride_canceled;
        }
        return R.string.ride_status_open;
    }

    private void updateCallStatus() {
        // Clears a delayed poll that is still waiting. A refresh started by cancel, destination
        // change or rating then does not leave a second poll scheduled.
        handler.removeCallbacks(updateCallStatusTask);
        LoginRequest account = Preferences.user.getLoginRequest();
        // Copied into a local so the background call sends the code as it was when the request
        // started.
        String rideCode = code;
        request(() -> TaxifoneServiceClientFactory.create().callStatus(rideCode, account), response -> {
            if (!isTracking) {
                return;
            }
            String rideStatus = null;
            // Only a success reply is shown. A failure without a code means there is no ride at
            // all and ends polling. A null reply, an authentication error or a failure once the
            // code is known leave rideStatus null, which retries.
            if (response != null && !response.isStatusFail() && !response.isStatusAuthenticationError()) {
                showStatus(response);
                rideStatus = response.getRideStatus();
            } else if (response != null && response.isStatusFail() && code == null) {
                // No ride in progress: nothing to follow.
                statusTextView.setText(R.string.ride_status_none);
                return;
            }

            // For example, forwarded posts the next poll in 10 s. Rate opens the dialog with no
            // further poll until a rating is sent. Close finishes the activity. Finished or
            // canceled stop polling and leave the screen as it is.
            if (isRideInProgress(rideStatus)) {
                handler.postDelayed(updateCallStatusTask, CALL_STATUS_INTERVAL);
            } else if (TaxiStatusResponse.RIDE_STATUS_RATE.equals(rideStatus)) {
                showRatingDialog();
            } else if (TaxiStatusResponse.RIDE_STATUS_CLOSE.equals(rideStatus)) {
                // getActivity() is non-null here, because request() delivers only while the
                // fragment is added.
                getActivity().finish();
            }
        });
    }

    private void showStatus(TaxiStatusResponse response) {
        lastStatus = response;
        // A reply without a code keeps the earlier one, so the first code received fixes the ride
        // followed from then on.
        if (!StringUtils.isNullOrEmpty(response.getCode())) {
            code = response.getCode();
        }
        String rideStatus = response.getRideStatus();

        statusTextView.setText(StringUtils.isNullOrEmpty(response.getLabelStatus())
                ? getString(getRideStatusText(rideStatus)) : response.getLabelStatus());
        if (!StringUtils.isNullOrEmpty(response.getTitle())) {
            getActivity().setTitle(response.getTitle());
        }
        // join skips empty parts. For example, obs "" and msgClient "Wait" give "Wait", and two
        // empty parts give "", which show hides.
        show(messageTextView, join("\n", response.getObs(), response.getMsgClient()));
        show(driverTextView, StringUtils.isNullOrEmpty(response.getNomeMotorista()) ? null
                : getString(R.string.ride_driver, response.getNomeMotorista()));
        show(carTextView, join(" - ", response.getModel(), response.getPrefix()));
        show(companyTextView, join(" - ", response.getNomeCooperativa(), response.getCoop()));
        show(phoneTextView, join(" / ", response.getPhoneMotorista(), response.getPhoneCooperativa(), response.getPhone()));
        show(destinationTextView, StringUtils.isNullOrEmpty(response.getDestination()) ? null
                : getString(R.string.ride_destination, response.getDestination()));
        // The price line appears only when a total exists. The gross and discount values go into
        // the format exactly as received.
        show(priceTextView, StringUtils.isNullOrEmpty(response.getPriceTotal()) ? null
                : getString(R.string.ride_price, response.getPriceGross(), response.getPriceDiscount(), response.getPriceTotal()));
        showButtons(rideStatus);

        // The passenger rides in the taxi once the ride starts.
        Coordinate passenger = response.getPassengerCoordinate();
        if (passenger != null && !TaxiStatusResponse.RIDE_STATUS_STARTED.equals(rideStatus)) {
            mapManager.showPassenger(toLatLng(passenger));
        } else {
            mapManager.hidePassenger();
        }
        Coordinate taxi = response.getTaxiCoordinate();
        // The taxi marker also shows for a null status, since isRideInProgress accepts it.
        if (taxi != null && isRideInProgress(rideStatus)) {
            mapManager.showTaxi(toLatLng(taxi), response.getPrefix());
        } else {
            mapManager.hideTaxi();
        }
        Coordinate destination = response.getDestinationCoordinate();
        if (destination != null) {
            mapManager.showDestination(toLatLng(destination));
        }
        // Runs after every marker is placed or hidden, so the camera takes in what is currently
        // shown.
        mapManager.fitContent();
    }

    private void showButtons(String rideStatus) {
        cancelButton.setVisibility(canCancel(rideStatus) ? View.VISIBLE : View.GONE);
        changeDestinationButton.setVisibility(canChangeDestination(rideStatus) ? View.VISIBLE : View.GONE);
    }

    private void confirmCancel() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ride_cancel_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> cancelRide())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void cancelRide() {
        LoginRequest account = Preferences.user.getLoginRequest();
        TaxiCancelRequest cancelRequest = new TaxiCancelRequest();
        // Built from the signed-in account plus the code learned from the polls.
        cancelRequest.setCompanyId(account.getCompanyid());
        cancelRequest.setRe(account.getRe());
        cancelRequest.setName(account.getName());
        cancelRequest.setCode(code);
        TaxifoneServiceClientFactory.create().cancel(cancelRequest, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object result) {
                TaxiCancelResponse response = (TaxiCancelResponse) result;
                // A refusal shows the server's error. Either way the status is polled again, so
                // the buttons follow what the server now says.
                if (!response.isStatusSuccess()) {
                    toast(response.getError());
                }
                if (isTracking) {
                    updateCallStatus();
                }
            }

            @Override
            public void onFailure(String error) {
                if (isAdded()) { // the reply may come after the screen is gone, as request()'s do
                    toast(getString(R.string.ride_request_failed));
                }
            }
        });
    }

    private void showDestinationSearch() {
        Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
        // lastStatus is set here, because this button becomes visible only through showStatus,
        // which stores lastStatus first. The search starts at the destination, or at the passenger
        // when there is no destination, or at no point when both are missing.
        Coordinate base = lastStatus.getDestinationCoordinate() != null ? lastStatus.getDestinationCoordinate()
                : lastStatus.getPassengerCoordinate();
        if (base != null) {
            intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, toLatLng(base));
        }
        startActivityForResult(intent, REQUEST_CODE_CHANGE_DESTINATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed reply from the destination search with data goes on. Back or a
        // cancelled search changes nothing.
        if (requestCode != REQUEST_CODE_CHANGE_DESTINATION || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Address destination = data.getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
        LoginRequest account = Preferences.user.getLoginRequest();
        String rideCode = code;
        request(() -> TaxifoneServiceClientFactory.create().changeDestination(rideCode, destination, account), response -> {
            // Null means the call threw inside request().
            if (response == null) {
                toast(getString(R.string.ride_request_failed));
                return;
            }
            toast(response.isStatusSuccess() ? getString(R.string.destination_changed) : response.getError());
            if (isTracking) {
                updateCallStatus();
            }
        });
    }

    /**
     * Sent rates the ride; "not now" tells the server so and leaves the screen.
     */
    private void showRatingDialog() {
        // Polling stops at rate, but a failed send reopens the dialog, so this guard prevents two
        // dialogs from stacking.
        if (ratingDialog != null && ratingDialog.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_dialog, null);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        EditText obsEditText = view.findViewById(R.id.obsEditText);
        // Not cancelable, so back or a tap outside cannot dismiss it without an answer. The (int)
        // cast truncates the rating, so 3.5 stars is sent as "3".
        ratingDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rating_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.rating_send, (dialog, which) ->
                        sendRating(String.valueOf((int) ratingBar.getRating()), obsEditText.getText().toString(), false))
                .setNegativeButton(R.string.rating_not_now, (dialog, which) -> sendRating(null, null, true))
                .show();
    }

    private void sendRating(String rating, String obs, boolean wontRateNow) {
        LoginRequest account = Preferences.user.getLoginRequest();
        RatingRequest ratingRequest = new RatingRequest(account.getCompanyid(), account.getRe(), account.getMobile(),
                code, rating, obs);
        if (wontRateNow) {
            ratingRequest.setWontRateNow(true);
        }
        request(() -> TaxifoneServiceClientFactory.create().rating(ratingRequest), response -> {
            // "Not now" leaves the screen whatever the reply, failures included. A failed send
            // shows a toast and reopens the dialog. A successful send polls again to get the next
            // status.
            if (wontRateNow) {
                getActivity().finish();
            } else if (response == null || !response.isStatusSuccess()) {
                toast(response == null ? getString(R.string.ride_request_failed) : response.getError());
                showRatingDialog();
            } else if (isTracking) {
                updateCallStatus();
            }
        });
    }

    interface OnResponse<T> {
        void execute(T response);
    }

    /**
     * Runs the call off the main thread and hands its answer, or null when it failed, to the
     * screen while it is still shown.
     */
    private <T> void request(Callable<T> call, OnResponse<T> onResponse) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread. Any
        // exception becomes null, which every caller treats as failure.
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... voids) {
                try {
                    return call.call();
                } catch (Exception e) {
                    Log.e(TAG, "erro ao acompanhar corrida", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T response) {
                // Replies for a detached fragment are dropped, so callbacks can use getActivity()
                // and getString() without checking.
                if (isAdded()) {
                    onResponse.execute(response);
                }
            }
        }.execute();
    }

    private void toast(String message) {
        // A missing or whitespace-only message, such as an empty server error, shows no toast.
        if (isAdded() && !StringUtils.isNullOrEmpty(message)) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    private static void show(TextView textView, String text) {
        textView.setText(text);
        // Empty text also hides the view, so the layout closes up around it.
        textView.setVisibility(StringUtils.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!StringUtils.isNullOrEmpty(part)) {
                // The separator goes only between parts that are present: ("9999", null, "3333")
                // with " / " gives "9999 / 3333".
                text.append(text.length() > 0 ? separator : "").append(part);
            }
        }
        return text.toString();
    }

    private static LatLng toLatLng(Coordinate coordinate) {
        return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }
}
