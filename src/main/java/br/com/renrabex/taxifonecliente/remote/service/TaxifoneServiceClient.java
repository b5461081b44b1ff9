/*
 * Wraps one TaxifoneServiceRequest and a language code and turns each server function into a typed
 * call. Every call builds a parameter map and passes it to send, which adds lang and rejects a
 * null reply. The reply then goes to read, which parses XML with Simple's Persister, or for route
 * to Gson. Exceptions from these steps reach the callers of the blocking methods, while the
 * handler-taking methods wrap the same blocking work in async, which runs it on a new thread and
 * posts the outcome to the main looper. Instances are made only through create.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.DriverPictureResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.GetUserResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.OriginNonStandardResponse;
import br.com.renrabex.taxifonecliente.remote.model.PaypalPlusTokenResponse;
import br.com.renrabex.taxifonecliente.remote.model.RadarResponse;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.ServersByLocationResponse;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.simpleframework.xml.core.Persister;

/**
 * The app server's functions. Each sends GET /function?params through TaxifoneServiceRequest and
 * reads the XML reply (root &lt;response&gt;) into its model; route answers JSON. The methods that
 * return a value throw on failure; those that take a handler run off the main thread and report
 * to the handler on the main thread.
 */
public class TaxifoneServiceClient {

    /**
     * Both fields are final and set once in the constructor; the client keeps no other state
     * between calls.
     */
    private final TaxifoneServiceRequest request;
    /**
     * May be null, in which case send adds no lang parameter.
     */
    private final String language;

    private TaxifoneServiceClient(TaxifoneServiceRequest request, String language) {
        this.request = request;
        this.language = language;
    }

    /**
     * In debug builds the request goes through FakeTaxifoneServiceRequest, which logs each reply.
     */
    public static TaxifoneServiceClient create(String companyCode, int timeout, String language, String version,
                                               Context context, Boolean debug) {
        // Boolean.TRUE.equals treats a null debug flag as false, so null selects the plain request
        // instead of failing on unboxing.
        TaxifoneServiceRequest request = Boolean.TRUE.equals(debug)
                ? new FakeTaxifoneServiceRequest(companyCode, timeout, context, version)
                : new TaxifoneServiceRequest(companyCode, timeout, context, version);
        return new TaxifoneServiceClient(request, language);
    }

    private String send(String function, Map<String, Object> params) {
        // Adds lang only when the caller did not set it, so an explicit lang wins; the caller's
        // map is changed in place.
        if (language != null && !params.containsKey("lang")) {
            params.put("lang", language);
        }
        String reply = request.requestUrl(function, params);
        // A null reply from requestUrl becomes an IllegalStateException naming the function, so
        // nothing parses null and async passes that message to onFailure.
        if (reply == null) {
            throw new IllegalStateException("sem resposta: " + function);
        }
        return reply;
    }

    private <T> T read(Class<T> type, String function, Map<String, Object> params) {
        String reply = send(function, params);
        try {
            // Uses a new Persister on each call; any parse failure is rethrown with the function
            // name and the raw reply in its message, and the original exception kept as the cause.
            return new Persister().read(type, reply);
        } catch (Exception e) {
            throw new IllegalStateException("resposta inválida de " + function + ": " + reply, e);
        }
    }

    private static void async(final Callable<?> call, final OriginalServiceResultHandler handler) {
        // Built before the thread starts and tied to the main looper, so both callbacks run on the
        // main thread whichever thread called async.
        final Handler main = new Handler(Looper.getMainLooper());
        // Uses one plain thread per call, with no pooling and no way to cancel; it posts onSucess
        // with the result or onFailure with the message.
        new Thread(() -> {
            try {
                final Object result = call.call();
                main.post(() -> handler.onSucess(result));
            } catch (final Exception e) {
                Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar o serviço", e);
                // Only the message reaches the handler, and it can be null for an exception
                // created without one; the stack trace goes only to the log.
                main.post(() -> handler.onFailure(e.getMessage()));
            }
        }).start();
    }

    /**
     * Starts a new ordered map with the four identity keys, or an empty one when account is null;
     * callers then add their function's own keys to it.
     */
    private static Map<String, Object> account(LoginRequest account) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (account != null) {
            params.put("companyid", account.getCompanyid());
            params.put("re", account.getRe());
            params.put("mobile", account.getMobile());
            params.put("email", account.getEmail());
        }
        return params;
    }

    private static void putAddress(Map<String, Object> params, String prefix, Address address) {
        // A null address adds no keys at all, so an optional destination is simply absent from the
        // request.
        if (address == null) {
            return;
        }
        // Keys are the prefix plus a name: the prefix "dest_" yields dest_lat, dest_lng,
        // dest_address, dest_number, dest_district, dest_city and dest_state.
        params.put(prefix + "lat", address.getLatitude());
        params.put(prefix + "lng", address.getLongitude());
        params.put(prefix + "address", address.getThoroughfare());
        params.put(prefix + "number", address.getSubThoroughfare());
        params.put(prefix + "district", address.getSubLocality());
        // City uses the sub-admin area when present and falls back to the locality; if both are
        // missing, null is put.
        params.put(prefix + "city", address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getLocality());
        params.put(prefix + "state", address.getAdminArea());
    }

    /**
     * Blocks until the reply is parsed; config below runs the same work on a worker thread.
     */
    public ConfigResponse configSync(ConfigRequest configRequest) {
        return read(ConfigResponse.class, "config", configRequest.getParams());
    }

    public void config(ConfigRequest configRequest, OriginalServiceResultHandler handler) {
        async(() -> configSync(configRequest), handler);
    }

    public LoginResponse loginSync(LoginRequest loginRequest) {
        return read(LoginResponse.class, "login", loginRequest.getParams());
    }

    public void login(LoginRequest loginRequest, OriginalServiceResultHandler handler) {
        async(() -> loginSync(loginRequest), handler);
    }

    public CheckAuthResponse checkAuthSync(CheckAuthRequest checkAuthRequest) {
        return read(CheckAuthResponse.class, "checkAuth", checkAuthRequest.getParams());
    }

    /**
     * The reply holds only a status and an error, so success is read through isStatusSuccess.
     */
    public GenericResponse setPasswordSync(SetPasswordRequest setPasswordRequest) {
        return read(GenericResponse.class, "setPassword", setPasswordRequest.getParams());
    }

    /**
     * Only the mobile number, plus lang, is sent; no account keys are added.
     */
    public GetUserResponse getUser(String mobile) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        return read(GetUserResponse.class, "getUser", params);
    }

    /**
     * Status "1" when a user is registered with this Facebook id.
     */
    public GenericResponse getFacebookUser(String facebookUserId) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("fcbkid", facebookUserId);
        return read(GenericResponse.class, "getFacebookUser", params);
    }

    /**
     * Tells the server that the user typed the PIN it sent.
     */
    public GenericResponse pinValidated(String email, String password) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("email", email);
        params.put("password", password);
        return read(GenericResponse.class, "pinValidated", params);
    }

    public CheckCorporateRegistryResponse checkCorporateRegistrySync(CheckCorporateRegistryRequest checkRequest) {
        return read(CheckCorporateRegistryResponse.class, "checkCorporateRegistry", checkRequest.getParams());
    }

    public CurrentStatusResponse currentStatus(CurrentStatusRequest currentStatusRequest) {
        return read(CurrentStatusResponse.class, "currentStatus", currentStatusRequest.getParams());
    }

    public void history(TaxiAgendaRequest agendaRequest, OriginalServiceResultHandler handler) {
        // history and agenda differ only in the function name; both parse into TaxiAgendaResponse.
        async(() -> read(TaxiAgendaResponse.class, "history", agendaRequest.getParams()), handler);
    }

    public void agenda(TaxiAgendaRequest agendaRequest, OriginalServiceResultHandler handler) {
        async(() -> read(TaxiAgendaResponse.class, "agenda", agendaRequest.getParams()), handler);
    }

    public void cancel(TaxiCancelRequest cancelRequest, OriginalServiceResultHandler handler) {
        // The handler receives the TaxiCancelResponse as an Object and must cast it; a status
        // other than "1" still arrives through onSucess, not onFailure.
        async(() -> read(TaxiCancelResponse.class, "cancel", cancelRequest.getParams()), handler);
    }

    /**
     * One ride by its code (parameter "code").
     */
    public AgendaItem rideStatus(GenericRequest query) {
        // query should carry code through put; its whole getParams map, base parameters included,
        // is sent with lang added.
        return read(AgendaItem.class, "status", query.getParams());
    }

    /**
     * Orders a taxi from origin to destination (may be null). Status 3 asks the question in the
     * reply first; calling again with forceCall sends the order anyway.
     */
    public CallTaxiResponse call(CallTaxiRequest callRequest, Address origin, Address destination,
                                 LoginRequest loginRequest, boolean forceCall) {
        // Order matters because later puts overwrite earlier ones: callRequest's keys replace
        // account keys of the same name, and the address keys replace both.
        Map<String, Object> params = account(loginRequest);
        // loginRequest is dereferenced here directly, so unlike account() this method needs a
        // non-null login.
        params.put("name", loginRequest.getName());
        params.putAll(callRequest.getParams());
        putAddress(params, "", origin);
        putAddress(params, "dest_", destination);
        // Without forceCall the key is left out, not sent as "0".
        if (forceCall) {
            params.put("force_call", "1");
        }
        return read(CallTaxiResponse.class, "call", params);
    }

    public TaxiStatusResponse callStatus(String code, LoginRequest loginRequest) {
        // Builds the same parameters as driverPicture, account keys plus code; the two differ only
        // in function and reply type.
        Map<String, Object> params = account(loginRequest);
        params.put("code", code);
        return read(TaxiStatusResponse.class, "callStatus", params);
    }

    public GenericResponse rating(RatingRequest ratingRequest) {
        return read(GenericResponse.class, "rating", ratingRequest.getParams());
    }

    /**
     * Changes the destination of a ride in progress; the reply's error tells why it was refused.
     */
    public GenericResponse changeDestination(String code, Address destination, LoginRequest loginRequest) {
        Map<String, Object> params = account(loginRequest);
        params.put("code", code);
        // A null destination sends only the account keys and the code, with no dest_ keys.
        putAddress(params, "dest_", destination);
        return read(GenericResponse.class, "changeDestination", params);
    }

    public DriverPictureResponse driverPicture(String code, LoginRequest loginRequest) {
        Map<String, Object> params = account(loginRequest);
        params.put("code", code);
        return read(DriverPictureResponse.class, "driverPicture", params);
    }

    /**
     * The fare table that applies at the origin's city.
     */
    public ValorBandeiradaResponse fareTable(Address origin, LoginRequest loginRequest) {
        Map<String, Object> params = account(loginRequest);
        // Sends the account keys plus the unprefixed origin keys; with a null origin only the
        // account keys go.
        putAddress(params, "", origin);
        return read(ValorBandeiradaResponse.class, "fareTable", params);
    }

    public OriginNonStandardResponse originNonStandard(Address origin, LoginRequest loginRequest) {
        Map<String, Object> params = account(loginRequest);
        putAddress(params, "", origin);
        return read(OriginNonStandardResponse.class, "originNonStandard", params);
    }

    /**
     * Free taxis within radius metres of the point, at most max of them.
     */
    public RadarResponse radar(double lat, double lng, int radius, int max) {
        // No account keys are sent, only the point, radius and max, boxed into the map.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("radius", radius);
        params.put("max", max);
        return read(RadarResponse.class, "radar", params);
    }

    /**
     * Distance, time and each car type's prices for the ride (a JSON reply). Distance and time
     * may be given when the app computed them already; the destination may be null.
     */
    public RouteData route(Address origin, LatLng destination, Date date, String carType, Double distanceInKm,
                           Integer timeInMinutes, LoginRequest loginRequest) {
        Map<String, Object> params = account(loginRequest);
        putAddress(params, "", origin);
        if (destination != null) {
            // The LatLng fields are put directly, so the destination has coordinates only and no
            // address text, unlike the origin.
            params.put("dest_lat", destination.latitude);
            params.put("dest_lng", destination.longitude);
        }
        // Gives twelve digits with no separators: year, month, day, 24-hour hour and minute;
        // Locale.US keeps the digits ASCII whatever the device locale.
        params.put("date", new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(date));
        params.put("car_type", carType);
        // km and min are put even when they are null.
        params.put("km", distanceInKm);
        params.put("min", timeInMinutes);
        // Skips read and Persister; a malformed JSON reply surfaces as Gson's own exception rather
        // than the IllegalStateException used for XML.
        return new Gson().fromJson(send("route", params), RouteData.class);
    }

    public ServersByLocationResponse serversByLocation(double lat, double lng, LoginRequest loginRequest) {
        // Takes raw coordinates, not an Address, so no street or city keys are sent.
        Map<String, Object> params = account(loginRequest);
        params.put("lat", lat);
        params.put("lng", lng);
        return read(ServersByLocationResponse.class, "serversByLocation", params);
    }

    /**
     * Reports a failed call to an outside service (geocoding, places, directions...).
     */
    public GenericResponse serviceError(String service, String key, String status, String detail) {
        // No account keys; the four texts are sent as given, nulls included.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("service", service);
        params.put("key", key);
        params.put("status", status);
        params.put("detail", detail);
        return read(GenericResponse.class, "serviceError", params);
    }

    public PaypalPlusTokenResponse getPaypalPlusAccessToken() {
        // A fresh mutable map is needed because send may put lang into it, and an immutable empty
        // map would reject that put.
        return read(PaypalPlusTokenResponse.class, "getpaypalplustoken", new LinkedHashMap<>());
    }

    public GenericResponse executePaypalPayment(String email, String password, String paymentId, String payerId,
                                                String value, String rememberedCards, String mode) {
        // No account map is used here: the user is identified by email and password, and value and
        // mode go as text.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("payment_id", paymentId);
        params.put("payer_id", payerId);
        params.put("value", value);
        params.put("remembered_cards", rememberedCards);
        params.put("mode", mode);
        // Success means status "1"; an error reply returns normally, and the caller must check it.
        return read(GenericResponse.class, "executePaypalPayment", params);
    }
}
