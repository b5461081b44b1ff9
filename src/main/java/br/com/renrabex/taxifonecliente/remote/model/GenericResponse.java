/*
 * Maps the status and error elements that replies share; other reply types extend it to add their
 * own elements.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply with a status ("1" = success) and an error text.
 */
@Root(name = "response", strict = false)
public class GenericResponse implements Serializable {

    public static final String STATUS_SUCCESS = "1";

    @Element(required = false)
    private String status;

    @Element(required = false)
    private String error;

    /**
     * A missing status element leaves status null, and null gives false here, as does any value
     * other than "1".
     */
    public boolean isStatusSuccess() {
        return STATUS_SUCCESS.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
