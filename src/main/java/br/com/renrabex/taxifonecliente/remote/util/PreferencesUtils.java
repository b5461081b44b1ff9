/*
 * Static wrapper over the default SharedPreferences that needs initialize before use. Until then
 * every read returns its default or null, and every write is skipped without error. Writes use
 * commit, so they are synchronous. Objects are stored as Gson JSON, or read from serialized
 * strings through SerializationUtils.
 */
package br.com.renrabex.taxifonecliente.remote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import br.com.renrabex.taxifonecliente.util.SerializationUtils;

public class PreferencesUtils {

    private static SharedPreferences prefs;

    private PreferencesUtils() {
    }

    public static void initialize(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * A missing key reads as an empty string once initialized, but as null before initialize, so
     * callers can tell the two states apart.
     */
    public static String getString(String key) {

        if (prefs != null)
            return prefs.getString(key, "");

        return null;
    }

    public static String getString(String key, String defaultValue) {

        if (prefs != null)
            return prefs.getString(key, defaultValue);

        return defaultValue;
    }

    public static boolean contains(String key) {

        return prefs != null && prefs.contains(key);
    }

    /**
     * Goes through getString, so a missing key passes an empty string, or null before initialize,
     * to SerializationUtils.fromString.
     */
    public static Object readSerialized(String key) throws IOException, ClassNotFoundException {

        return SerializationUtils.fromString(getString(key));
    }

    public static void setString(String key, String value) {

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(key, value);

        // commit writes synchronously on the calling thread, unlike apply.
        edit.commit();
    }

    /**
     * A null value deletes the key instead of storing it, so later reads return their defaults.
     */
    public static void setStringRemovingIfNull(String key, String value) {

        if (value == null) {
            remove(key);

        } else {
            setString(key, value);
        }
    }

    public static void remove(String key) {

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(key);

        edit.commit();
    }

    public static int getInt(String key) {

        if (prefs != null)
            return prefs.getInt(key, 0);

        return 0;
    }

    public static void setInt(String key, int value) {

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt(key, value);

        edit.commit();
    }

    public static void setBoolean(String key, boolean value) {

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean(key, value);

        edit.commit();
    }

    public static boolean getBoolean(String key) {

        if (prefs == null) {
            return false;
        }

        return prefs.getBoolean(key, false);
    }

    /**
     * Reads the flag as a string entry, not a boolean one. A missing key and an uninitialized
     * prefs both give true, while any text other than "true", compared case-insensitively, gives
     * false.
     */
    public static boolean getBooleanDefaultTrue(String key) {

        if (prefs != null)
            return Boolean.parseBoolean(prefs.getString(key, "true"));

        return true;
    }

    public static long getLong(String key) {

        if (prefs != null)
            return prefs.getLong(key, 0);

        return 0;
    }

    public static void setLong(String key, long value) {

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putLong(key, value);

        edit.commit();
    }

    /**
     * Serializes with Gson; a null obj is stored as the JSON text null rather than removing the
     * key, which setObjectRemovingIfNull does instead.
     */
    public static void setObject(String key, Object obj) {

        String objStr = new Gson().toJson(obj);

        setString(key, objStr);
    }

    public static void setObjectRemovingIfNull(String key, Object obj) {

        if (obj == null) {
            remove(key);

        } else {
            setObject(key, obj);
        }
    }

    /**
     * A missing key yields an empty string, or null before initialize, and Gson turns either into
     * a null result.
     */
    public static <T> T getObject(String key, Class<T> clazz) {

        String str = getString(key);

        return new Gson().fromJson(str, clazz);
    }

    /**
     * Same as above but for generic types, such as a Gson TypeToken type for a List.
     */
    public static <T> T getObject(String key, Type typeOfT) {

        String str = getString(key);

        return new Gson().fromJson(str, typeOfT);
    }
}
