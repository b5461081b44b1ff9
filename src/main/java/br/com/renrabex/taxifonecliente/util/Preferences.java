/*
 * Static getters and setters read and write app settings under fixed keys through
 * PreferencesUtils, with plain values stored as strings, ints or booleans and other objects passed
 * to getObject and setObject. The nested classes group related keys: service holds the server host
 * list, port and current host, user holds login data, and paypal holds payment data. In service,
 * three static in-memory override fields take precedence over the stored host values, but only
 * while hostsStringOverride is non-empty. getFavoriteAddressList parses its key itself with Gson,
 * so it relies on setFavoriteAddressList having stored the list in a form Gson can read as an
 * array.
 */
package br.com.renrabex.taxifonecliente.util;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.FacebookLoginData;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.valueobject.PaypalIpagUserData;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preferences {

    /**
     * These strings are the storage keys themselves, so changing one makes any value already saved
     * under the old key unreachable through these accessors.
     */
    public static final String
            SERVERS_BY_LOCATION_LAST_CITY_AND_STATE = "SERVERS_BY_LOCATION_LAST_CITY_AND_STATE",
            CALL_TAXI_LINK_DATA = "CALL_TAXI_LINK_DATA",
            LAST_PAYMENT_TYPE_COMPANY = "LAST_PAYMENT_TYPE_COMPANY",
            LAST_PAYMENT_TYPE_PARTICULAR = "LAST_PAYMENT_TYPE_PARTICULAR",
            LAST_ROUTE_PAYMENT_TYPE_COMPANY = "LAST_ROUTE_PAYMENT_TYPE_COMPANY",
            LAST_ROUTE_PAYMENT_TYPE_PARTICULAR = "LAST_ROUTE_PAYMENT_TYPE_PARTICULAR",
            LAST_PAYMENT_CREDIT_CARD = "LAST_PAYMENT_CREDIT_CARD",
            LAST_PAYMENT_CREDIT_CARD_OPTION = "LAST_PAYMENT_CREDIT_CARD_OPTION";

    private static final String
            FORCE_CONFIG_UPDATE = "configTracker.forceConfigUpdate",
            FAVORITE_ADDRESS_LIST = "FAVORITE_ADDRESS_LIST",
            FAVORITE_REGISTER_AGAIN_SHOWN = "FAVORITE_REGISTER_AGAIN_SHOWN";

    public static final String LAST_COMPLETE_CONFIG_UPDATE_TIME = "LAST_COMPLETE_CONFIG_UPDATE_TIME";

    private static final String LAST_ORIGIN_LATLNG = "LAST_ORIGIN_LATLNG";

    private static final String FAVORITE_PREF_MIGRATED = "FAVORITE_PREF_MIGRATED";

    /**
     * The configuration is kept under the literal key "config" rather than a named constant; the
     * setter below must use the same literal for the two to match.
     */
    public static ConfigResponse getConfigResponse() {
        return PreferencesUtils.getObject("config", ConfigResponse.class);
    }

    public static void setConfigResponse(ConfigResponse response) {
        PreferencesUtils.setObject("config", response);
    }

    public static boolean getForceConfigUpdate() {
        return PreferencesUtils.getBoolean(FORCE_CONFIG_UPDATE);
    }

    public static void setForceConfigUpdate(boolean value) {
        PreferencesUtils.setBoolean(FORCE_CONFIG_UPDATE, value);
    }

    private static final String NOTIFICATION_ID = "NOTIFICATION_ID_PREFS_KEY";

    /**
     * Reads the stored counter, adds one, saves the new value and returns it, so each call gives a
     * new id; for example, a stored value of 4 returns 5 and leaves 5 stored.
     */
    public static int nextNotificationId() {
        int value = PreferencesUtils.getInt(NOTIFICATION_ID) + 1;
        PreferencesUtils.setInt(NOTIFICATION_ID, value);
        return value;
    }

    public static String getServersByLocationLastCityAndState () {
        return PreferencesUtils.getString(SERVERS_BY_LOCATION_LAST_CITY_AND_STATE);
    }

    public static void setServersByLocationLastCityAndState (String value ){
        // Uses the RemovingIfNull variant, as the other string setters here do, except
        // setLastPaymentCreditCardOption.
        PreferencesUtils.setStringRemovingIfNull(SERVERS_BY_LOCATION_LAST_CITY_AND_STATE, value);
    }

    public static String getCallTaxiLinkData() {
        return PreferencesUtils.getString(CALL_TAXI_LINK_DATA);
    }

    public static void setCallTaxiLinkData(String value ){
        PreferencesUtils.setStringRemovingIfNull(CALL_TAXI_LINK_DATA, value);
    }

    public static String getLastPaymentTypeCompany () {
        return PreferencesUtils.getString(LAST_PAYMENT_TYPE_COMPANY);
    }

    public static void setLastPaymentTypeCompany(String value) {
        PreferencesUtils.setStringRemovingIfNull(LAST_PAYMENT_TYPE_COMPANY, value);
    }

    public static String getLastPaymentTypeParticular() {
        return PreferencesUtils.getString(LAST_PAYMENT_TYPE_PARTICULAR);
    }

    public static void setLastPaymentTypeParticular(String value) {
        PreferencesUtils.setStringRemovingIfNull(LAST_PAYMENT_TYPE_PARTICULAR, value);
    }

    /**
     * The company and particular route choices are kept under separate keys, so each can be
     * restored on its own.
     */
    public static RoutePriceValue getLastRoutePaymentTypeCompany () {
        return PreferencesUtils.getObject(LAST_ROUTE_PAYMENT_TYPE_COMPANY, RoutePriceValue.class);
    }

    public static void setLastRoutePaymentTypeCompany (RoutePriceValue value) {
        PreferencesUtils.setObject(LAST_ROUTE_PAYMENT_TYPE_COMPANY, value);
    }

    public static RoutePriceValue getLastRoutePaymentTypeParticular () {
        return PreferencesUtils.getObject(LAST_ROUTE_PAYMENT_TYPE_PARTICULAR, RoutePriceValue.class);
    }

    public static void setLastRoutePaymentTypeParticular (RoutePriceValue value) {
        PreferencesUtils.setObject(LAST_ROUTE_PAYMENT_TYPE_PARTICULAR, value);
    }

    public static CreditCardValues getLastPaymentCreditCard () {
        return PreferencesUtils.getObject(LAST_PAYMENT_CREDIT_CARD, CreditCardValues.class);
    }

    public static void setLastPaymentCreditCard (CreditCardValues creditCardValues) {
        PreferencesUtils.setObject(LAST_PAYMENT_CREDIT_CARD, creditCardValues);
    }

    public static String getLastPaymentCreditCardOption () {
        return PreferencesUtils.getString(LAST_PAYMENT_CREDIT_CARD_OPTION);
    }

    public static void setLastPaymentCreditCardOption (String value) {
        // Goes through plain setString, unlike the other string setters in this class, which use
        // setStringRemovingIfNull.
        PreferencesUtils.setString(LAST_PAYMENT_CREDIT_CARD_OPTION, value);
    }

    public static List<TaxifoneAddress> getFavoriteAddressList () {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TaxifoneAddress objects rather than generic maps.
        Type type = new TypeToken<ArrayList<TaxifoneAddress>>(){}.getType();

        // The "[]" default makes a missing key parse to an empty list instead of null.
        return new Gson().fromJson(PreferencesUtils.getString(FAVORITE_ADDRESS_LIST, "[]"), type);
    }

    public static void setFavoriteAddressList (List<TaxifoneAddress> list) {
        // A null or empty list is replaced by a new empty ArrayList before saving, so setObject is
        // never given null here.
        PreferencesUtils.setObject(FAVORITE_ADDRESS_LIST, (LangUtil.isNullOrEmpty(list) ? new ArrayList<>() : list));
    }

    public static boolean getFavoriteRegisterAgainShown () {
        return PreferencesUtils.getBoolean(FAVORITE_REGISTER_AGAIN_SHOWN);
    }

    public static void setFavoriteRegisterAgainShown (boolean value) {
        PreferencesUtils.setBoolean(FAVORITE_REGISTER_AGAIN_SHOWN, value);
    }

    public static boolean getFavoritePrefMigrated () {
        return PreferencesUtils.getBoolean(FAVORITE_PREF_MIGRATED);
    }

    public static void setFavoritePrefMigrated (boolean value) {
        PreferencesUtils.setBoolean(FAVORITE_PREF_MIGRATED, value);
    }

    public static LatLng getLastOriginLatLng () {
        return PreferencesUtils.getObject(LAST_ORIGIN_LATLNG, LatLng.class);
    }

    public static void setLastOriginLatlng (LatLng latLng) {
        PreferencesUtils.setObject(LAST_ORIGIN_LATLNG, latLng);
    }

    /**
     * While hasHostsOverride is true, every getter here except getServiceAddressList and
     * getHostsLastUpdateAppVersion returns the override fields, and setHostsCurrentHost writes to
     * memory instead of storage.
     */
    public static class service {

        public static final String SERVICE_ADDRESS_PREFS_KEY = "taxifoneService.address";
        public static final String HOSTS_PREFS_KEY = "taxifoneService.hosts";
        public static final String HOSTS_CURRENT_PREFS_KEY = "taxifoneService.hosts.current";
        public static final String HOSTS_PORT_PREFS_KEY = "taxifoneService.hosts.port";
        public static final String HOSTS_APP_VERSION_PREFS_KEY = "taxifoneService.hosts.appVersion";

        /**
         * Returned by getHostsPort only when no port is stored and no override is active.
         */
        public static final String HOSTS_DEFAULT_PORT = "8887";

        /**
         * These three fields live only in static memory and are never written to storage; setting
         * hostsStringOverride to null or empty switches all of them off.
         */
        private static String hostsStringOverride;
        private static String hostsPortOverride;
        private static String hostsCurrentHostOverride;

        public static String getHostsString() {
            // Passes null as the default, so an unset host list yields null.
            return hasHostsOverride() ? hostsStringOverride : PreferencesUtils.getString(HOSTS_PREFS_KEY, null);
        }

        /**
         * Removes all whitespace and splits on commas, so "a.com, b.com" gives ["a.com", "b.com"];
         * the result of Arrays.asList is fixed-size, and a null or empty host string gives a new
         * empty list.
         */
        public static List<String> getHostsList() {
            if (StringUtils.isNullOrEmpty(getHostsString())) {
                return new ArrayList<>();
            }

            return Arrays.asList(getHostsString().replaceAll("\\s", "").split(","));
        }

        public static void setHostsString(String value) {
            // Always writes to storage, so while an override is active the new value is not seen
            // by getHostsString.
            PreferencesUtils.setString(HOSTS_PREFS_KEY, value);
        }

        /**
         * When the stored or overridden current host is null or empty, the first entry of
         * getHostsList is used instead; if that list is also empty, the null or empty value is
         * returned as is.
         */
        public static String getHostsCurrentHost() {
            String host = hasHostsOverride() ? hostsCurrentHostOverride : PreferencesUtils.getString(HOSTS_CURRENT_PREFS_KEY, null);

            if (StringUtils.isNullOrEmpty(host)) {
                List<String> hosts = getHostsList();

                if (!hosts.isEmpty()) {
                    host = hosts.get(0);
                }
            }

            return host;
        }

        public static void setHostsCurrentHost(String host) {
            // While overriding, the chosen host goes to memory only, so the stored current host is
            // left unchanged.
            if (hasHostsOverride()) {
                hostsCurrentHostOverride = host;
            } else {
                PreferencesUtils.setString(HOSTS_CURRENT_PREFS_KEY, host);
            }

        }

        public static String getHostsPort() {
            // With an override active, this returns hostsPortOverride even if it is null, without
            // the default port.
            return hasHostsOverride() ? hostsPortOverride : PreferencesUtils.getString(HOSTS_PORT_PREFS_KEY, HOSTS_DEFAULT_PORT);
        }

        /**
         * Unlike getHostsList, this only trims each entry, and a missing key gives a one-element
         * list holding the empty string, since "".split(",") yields [""].
         */
        public static List<String> getServiceAddressList() {
            return Stream.of(PreferencesUtils.getString(SERVICE_ADDRESS_PREFS_KEY, "").split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
        }

        public static void setHostsPort(String value) {
            PreferencesUtils.setString(HOSTS_PORT_PREFS_KEY, value);
        }

        public static String getHostsLastUpdateAppVersion() {
            // No setter for this key is in this class.
            return PreferencesUtils.getString(HOSTS_APP_VERSION_PREFS_KEY, null);
        }

        public static void setHostsStringOverride(String hostsStringOverride) {
            service.hostsStringOverride = hostsStringOverride;
        }

        public static void setHostsPortOverride(String hostsPortOverride) {
            service.hostsPortOverride = hostsPortOverride;
        }

        public static void setHostsCurrentHostOverride(String hostsCurrentHostOverride) {
            service.hostsCurrentHostOverride = hostsCurrentHostOverride;
        }

        public static boolean hasHostsOverride() {
            return !StringUtils.isNullOrEmpty(hostsStringOverride);
        }

    }

    /**
     * Login data saved by the setters here goes through setObjectRemovingIfNull, so passing null
     * is a valid way to clear an entry.
     */
    public static class user {

        public static final String LOGIN_RESPONSE = "USER_LOGIN_RESPONSE";
        public static final String LOGIN_DONE_ONCE = "LOGIN_DONE_ONCE";
        public static final String FACEBOOK_LOGIN_DATA = "FACEBOOK_LOGIN_DATA";

        public static LoginResponse getLoginResponse() {
            return PreferencesUtils.getObject(LOGIN_RESPONSE, LoginResponse.class);
        }

        public static void setLoginResponse(LoginResponse response) {
            PreferencesUtils.setObjectRemovingIfNull(LOGIN_RESPONSE, response);
        }

        public static LoginRequest getLoginRequest() {
            // The request is stored under the literal key "account", which the setter below must
            // match.
            return PreferencesUtils.getObject("account", LoginRequest.class);
        }

        public static void setLoginRequest(LoginRequest request) {
            PreferencesUtils.setObjectRemovingIfNull("account", request);
        }

        public static FacebookLoginData getFacebookLoginData(){
            return PreferencesUtils.getObject(FACEBOOK_LOGIN_DATA, FacebookLoginData.class);
        }

        public static void setFacebookLoginData(FacebookLoginData loginData){
            PreferencesUtils.setObjectRemovingIfNull(FACEBOOK_LOGIN_DATA, loginData);
        }

        public static boolean getLoginDoneOnce() {
            return PreferencesUtils.getBoolean(LOGIN_DONE_ONCE);
        }

        public static void setLoginDoneOnce(boolean value) {
            PreferencesUtils.setBoolean(LOGIN_DONE_ONCE, value);
        }

    }

    /**
     * The ids and user data for the payment flows, each under its own key.
     */
    public static class paypal {

        public static final String PAYPAL_BILLING_AGREEMENT_ID = "PAYPAL_BILLING_AGREEMENT_ID";
        public static final String PAYPAL_USER_CPF = "PAYPAL_USER_CPF";

        public static final String PAYPAL_PLUS_USER_DATA = "PAYPAL_PLUS_USER_DATA";

        public static final String PAYPAL_IPAG_USER_DATA = "PAYPAL_IPAG_USER_DATA";

        public static final String PAYPAL_DEVICE_DATA = "PAYPAL_DEVICE_DATA";

        public static String getPaypalBillingAgreementId () {
            return PreferencesUtils.getString(PAYPAL_BILLING_AGREEMENT_ID);
        }

        public static void setPaypalBillingAgreementId (String value) {
            PreferencesUtils.setStringRemovingIfNull(PAYPAL_BILLING_AGREEMENT_ID, value);
        }

        public static String getPaypalUserCpf () {
            return PreferencesUtils.getString(PAYPAL_USER_CPF);
        }

        public static void setPaypalUserCpf (String value) {
            PreferencesUtils.setStringRemovingIfNull(PAYPAL_USER_CPF, value);
        }

        public static PaypalPlusUserData getPaypalPlusUserData() {
            return PreferencesUtils.getObject(PAYPAL_PLUS_USER_DATA, PaypalPlusUserData.class);
        }

        public static void setPaypalPlusUserData(PaypalPlusUserData paypalPlusUserData) {
            PreferencesUtils.setObjectRemovingIfNull(PAYPAL_PLUS_USER_DATA, paypalPlusUserData);
        }

        public static PaypalIpagUserData getPaypalIpagUserData() {
            return PreferencesUtils.getObject(PAYPAL_IPAG_USER_DATA, PaypalIpagUserData.class);
        }

        public static void setPaypalIpagUserData(PaypalIpagUserData paypalIpagUserData) {
            PreferencesUtils.setObjectRemovingIfNull(PAYPAL_IPAG_USER_DATA, paypalIpagUserData);
        }

        public static String getPaypalDeviceData () {
            // Defaults to an empty string when nothing is stored, then drops every double quote;
            // the value is saved with setObjectRemovingIfNull but read with getString, so this
            // also removes any quotes the object write puts around the text.
            return PreferencesUtils.getString(PAYPAL_DEVICE_DATA, "").replaceAll("\"", "");
        }

        public static void setPaypalDeviceData(String paypalDeviceData) {
            // Quotes are stripped before saving, and null is passed through so the RemovingIfNull
            // call receives it unchanged.
            PreferencesUtils.setObjectRemovingIfNull(
                PAYPAL_DEVICE_DATA,
                paypalDeviceData != null ? paypalDeviceData.replaceAll("\"", "") : paypalDeviceData
            );
        }

    }

}
