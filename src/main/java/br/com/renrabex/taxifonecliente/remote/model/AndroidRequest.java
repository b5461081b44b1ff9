package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the requests sent to the app server: getParams gives a new mutable map that each
 * request fills with its own query parameters.
 */
public class AndroidRequest implements Serializable {

    public Map<String, Object> getParams() {
        return new LinkedHashMap<>();
    }
}
