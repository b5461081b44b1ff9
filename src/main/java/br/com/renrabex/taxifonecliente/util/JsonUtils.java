/*
 * Reads fields from org.json objects without throwing, and substitutes a default when the key is
 * missing or the read fails.
 */
package br.com.renrabex.taxifonecliente.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    public static String getString(JSONObject jsonObject, String name, String defaultValue) {
        String string = null;
        try {
            // Any exception here, including one from a null jsonObject, leaves string null, so the
            // default is returned.
            string = jsonObject.getString(name);
        } catch (Exception e) {
            // Trata o erro para retornar o valor padrão
        }

        return LangUtil.valueOrElse(string, defaultValue);
    }

    public static String getString(JSONObject jsonObject, String name) {
        return getString(jsonObject, name, null);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String name) {
        JSONArray array = null;

        try {
            array = jsonObject.getJSONArray(name);
        } catch (Exception e) {
            // Trata o erro para retornar o valor padrão
        }

        // A missing or non-array field gives a fresh empty JSONArray, so callers can iterate
        // without a null check.
        return LangUtil.valueOrElse(array, new JSONArray());
    }

}
