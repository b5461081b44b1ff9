/*
 * Holds preference keys and flags for the account, PIN and favorites, plus helpers that record the
 * current sub-locality and read a cached address list stored under PREF_AERORODO. The save methods
 * set both the static bairro and its preference. getAddressFromSharedPreference compares against
 * that saved locality and the saved week number to decide whether the cached list is still valid.
 */
package br.com.renrabex.taxifonecliente.local;

import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {
    /**
     * Config Preferences
     */
    public static final String PREF_CONFIG = "config";
    public static final String PREF_PIN = "pin";
    public static final int STATUS_PIN_NOT_CHECKED = 1;
    public static final int STATUS_PIN_CHECKED = 2;
    public static final String PREF_ACCOUNT = "account";
    public static final String PREF_ACCOUNT_STATUS = "account_status";
    public static final String PREF_ACCOUNT_TYPE = "account_type";
    public static final String PREF_FAVORITES = "favorites";
    public static final boolean AutoFitText = true;
    public static final int ACCOUNT_COMPANY = 1;
    public static final int ACCOUNT_PERSONAL = 2;
    /**
     * Mutable static flag shared across the whole process.
     */
    public static boolean resetCompany = false;

    //aerorodo
    public static final String PREF_AERORODO = "aerorodo";
    public static final String PREF_AERORODO_WEEKNUMBER = "aerorodo_weeknumber";
    public static final String PREF_AERORODO_LOCALITY = "aerorodo_locality";
    public static final boolean salvarAeroportoERodoviariaPorSemana = true;
    /**
     * Last saved sub-locality, updated by both save methods; null until one succeeds.
     */
    public static String bairro;
    public static final String VERSION = "201";

    /**
     * Last Login Preferences
     */
    public static final String PREF_LOGIN_RESPONSE = "login_response";

    public static void saveAtualLocationBairro(List<Address> address) {
        try {
            Gson gson = new Gson();
            // Gson serialises Address by its field names, so the sub-locality is read from the
            // private field mSubLocality, and only the first address counts. An empty list, or a
            // null sub-locality that Gson omits, throws JSONException, which is logged and leaves
            // bairro unchanged.
            JSONArray addressesJson = new JSONArray(gson.toJson(address));
            Log.i("getBairro", addressesJson.toString());
            bairro = addressesJson.getJSONObject(0).getString("mSubLocality");
            PreferencesUtils.setString(PREF_AERORODO_LOCALITY, bairro);
        } catch (JSONException je) {
            Log.e("getbairro", je.toString());
        }
    }

    public static void saveAtualLocationBairro(Address address) {
        try {
            Gson gson = new Gson();
            JSONObject addressJson = new JSONObject(gson.toJson(address));
            Log.i("getBairro", addressJson.toString());
            // Works like the list version, but for a single address.
            bairro = addressJson.getString("mSubLocality");
            PreferencesUtils.setString(PREF_AERORODO_LOCALITY, bairro);
        } catch (JSONException je) {
            Log.e("getbairro", je.toString());
        }
    }

    public static List<Address> getAddressFromSharedPreference(String bairro) {
        try {
            Calendar c = Calendar.getInstance();
            int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
            int savedWeekOfYear = PreferencesUtils.getInt(PREF_AERORODO_WEEKNUMBER);


            // The cache is valid only within the same week-of-year and for the same sub-locality;
            // for example, saved week 12 with current week 13 returns null.
            if (weekOfYear == savedWeekOfYear
                    && bairro.equals(PreferencesUtils.getString(PREF_AERORODO_LOCALITY))) {
                Type listType = new TypeToken<ArrayList<Address>>(){}.getType();
                return new Gson().fromJson(PreferencesUtils.getString(PREF_AERORODO), listType);
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, such as a null bairro or unparsable JSON, yields null just like a stale
            // cache.
            return null;
        }
    }
}
