/*
 * Holds free-form parameters in insertion order and merges them into the map returned by the base
 * class's getParams.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request whose parameters are put one by one.
 */
public class GenericRequest extends AndroidRequest {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // A key put here replaces a base entry with the same key.
        params.putAll(values);
        return params;
    }
}
